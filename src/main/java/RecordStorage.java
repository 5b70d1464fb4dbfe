// A save file kept as the single record of a MIDP record store (javax.microedition.rms).
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * open(name, 1) reads the store's record into memory, to be read with readInto/seek;
 * open(name, 0) starts an empty record that writeFrom fills and save() stores, replacing the
 * old record. save() after reading only ends the use.
 */
public final class RecordStorage {

    private String name;
    private int mode;
    private byte[] data = new byte[0];
    /** Number of bytes held. */
    public int size;
    /** Where the next read starts. */
    public int position;

    /**
     * Mode 0 opens for writing and always succeeds; any other mode reads and fails only when the
     * store is missing or cannot be read. Every call first drops the held bytes.
     */
    public final boolean open(String name, int mode) {
        this.name = name;
        this.mode = mode;
        this.data = new byte[0];
        this.size = 0;
        this.position = 0;
        if (mode == 0) {
            return true;
        }
        // A store with no record reads as zero bytes, so opening it still succeeds.
        byte[] record = readRecord(name);
        if (record == null) {
            return false;
        }
        this.data = record;
        this.size = record.length;
        return true;
    }

    public final int readInto(byte[] buffer, int offset, int length) {
        // Returns -1 at the end of the data, and also when length is 0 or less.
        int count = Math.min(length, this.size - this.position);
        if (count <= 0) {
            return -1;
        }
        System.arraycopy(this.data, this.position, buffer, offset, count);
        this.position += count;
        return count;
    }

    /** Moves the read position: from the start (origin 0), from here (1) or from the end (2). */
    public final void seek(int offset, int origin) {
        int base = origin == 0 ? 0 : origin == 1 ? this.position : this.size;
        // The position is clamped to 0..size; for example, seek(-5, 0) gives 0.
        this.position = Math.max(0, Math.min(this.size, base + offset));
    }

    public final void writeFrom(byte[] buffer, int offset, int length) {
        if (this.size + length > this.data.length) {
            // Capacity at least doubles; for example, 10 held of 10 plus 3 more grows to 20.
            byte[] grown = new byte[Math.max(this.size + length, this.data.length * 2)];
            System.arraycopy(this.data, 0, grown, 0, this.size);
            this.data = grown;
        }
        System.arraycopy(buffer, offset, this.data, this.size, length);
        this.size += length;
    }

    /** Stores what was written (write mode) as the store's only record. */
    public final void save() {
        if (this.mode != 0) {
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // The first record found is overwritten with its id kept, so repeated saves add no
            // records.
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), this.data, 0, this.size);
            } else {
                store.addRecord(this.data, 0, this.size);
            }
            records.destroy();
        } catch (RecordStoreException e) {
        } finally {
            // The store is closed whether or not writing succeeded.
            close(store);
        }
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    /** Byte count of the store's record; 0 or less when there is none. */
    public static int readSize(String name) {
        byte[] record = readRecord(name);
        // -1 means the store is missing or unreadable; 0 means it holds no record.
        return record == null ? -1 : record.length;
    }

    /** Tells whether a store of this name exists. */
    public static boolean storeExists(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no stores at all.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readRecord(String name) {
        if (!storeExists(name)) {
            return null;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            byte[] record = records.hasNextElement() ? records.nextRecord() : null;
            records.destroy();
            return record == null ? new byte[0] : record;
        } catch (RecordStoreException e) {
            return null;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
