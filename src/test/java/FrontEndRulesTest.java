/*
 * Checks the settings record and a save slot's header against the in-memory record stores, with
 * each test starting at the title menu through FrontEndTest's setup. The first test saves
 * settings, changes every field, loads them back, then zeroes the record's last byte and checks
 * that loading gives other values. The second test starts a second-mode game, saves it, reads the
 * header straight from the slot's store, and checks that a short buffer is refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the front end: the settings record and a save's header written and read back.
 * (The mode lock: FrontEndTest.)
 */
public class FrontEndRulesTest {
	@Before
	public void title() {
		new FrontEndTest().title();
	}

	@Test
	public void settingsRecordIsReadBackAndReplacedByDefaultsWithoutItsEndMark() {
		SaveData.setGameSpeed(2);
		AudioPlayer.instance.volume = 1;
		SaveData.instance.soundOn = false;
		SaveData.instance.slot = 1;
		SaveData.data.clearState = 1;
		SaveData.data.bonusItems[0] = 7;
		SaveData.data.bonusItems[2] = 3;
		SaveData.instance.save();
		// The settings record written for these values is 266 bytes long.
		assertEquals(266, RecordStorage.readSize("G3EP2CFG"));
		// Each field is moved away from its saved value, so the load below must restore every one.
		SaveData.setGameSpeed(4);
		AudioPlayer.instance.volume = 4;
		SaveData.instance.soundOn = true;
		SaveData.instance.slot = 0;
		SaveData.data.clearState = 0;
		SaveData.data.bonusItems[0] = -1;
		SaveData.data.bonusItems[2] = -1;
		SaveData.instance.load();
		assertEquals(2, SaveData.getGameSpeed());
		assertEquals(1, AudioPlayer.instance.volume);
		assertFalse(SaveData.instance.soundOn);
		assertEquals(1, SaveData.instance.slot);
		assertEquals(1, SaveData.data.clearState);
		assertEquals(7, SaveData.data.bonusItems[0]);
		assertEquals(3, SaveData.data.bonusItems[2]);
		RecordStorage in = new RecordStorage();
		in.open("G3EP2CFG", 1);
		byte[] record = new byte[in.size];
		in.readInto(record, 0, record.length);
		// The record is written back with only its final byte zeroed; the next load then yields
		// speed 4, sound on, clear state 0 and bonus -1.
		record[record.length - 1] = 0;
		RecordStorage out = new RecordStorage();
		out.open("G3EP2CFG", 0);
		out.writeFrom(record, 0, record.length);
		out.save();
		SaveData.instance.load();
		assertEquals(4, SaveData.getGameSpeed());
		assertTrue(SaveData.instance.soundOn);
		assertEquals(0, SaveData.data.clearState);
		assertEquals(-1, SaveData.data.bonusItems[0]);
	}

	@Test
	public void saveHeaderHoldsNameModeAndPlayTimeAndShortRecordsAreRefused() {
		SaveData.data.clearState = 1;
		FrontEndTest.newGame(1);
		FrontEndTest.worldMap();
		// Adding 61000 ms shows up in the header as a play time of exactly 61000.
		GameGlobals.elapsedTime += 61000;
		FrontEndTest.save();
		RecordStorage store = new RecordStorage();
		store.open("SLOT1SAV", 1);
		StreamSource source = new StreamSource();
		source.setSource(store);
		ByteReader reader = new ByteReader();
		reader.load(source);
		Slot slot = new Slot();
		GameSession.readHeader(reader, slot);
		assertEquals(ChapterTitleScreen.currentChapterTitle().text, slot.name);
		assertEquals(1, slot.mode);
		assertEquals(61000, slot.playTime);
		// Reset so that later tests find the second mode locked again.
		SaveData.data.clearState = 0;
		ByteReader cut = new ByteReader();
		// A zero-filled buffer of 1411 bytes is too short, and readSave must return false for it.
		cut.buffer = new byte[1411];
		cut.size = cut.buffer.length;
		assertFalse(GameSession.instance.readSave(cut));
	}
}
