/**
 * Parses one sprite resource into flat int tables and draws from them. The constructor reads, in
 * order, a parts table of image codes, a five-value bounds record per frame, a table of
 * variable-length sequence records located through sequenceIndex, and a table of variable-length
 * animation records located through frameStart. drawSequence walks a sequence's entries and calls
 * drawFrame for each; drawFrame loads the frame's image into its shared GameCanvas.images slot
 * when that slot is empty and copies a source rectangle, flipped or mirrored as the part code
 * asks. The read methods decode the same records into Box, AnimationStep and Animation objects,
 * and release drops the tables and empties the image slots, after which no other method can be
 * called.
 */
public final class SpriteSheet {
    public int spriteId;
    public int mode;
    /**
     * Raw part codes as unsigned 16-bit values: the top two bits are flip flags and the low 14
     * bits an image id.
     */
    private int[] partCodes;
    /**
     * One entry per part code, holding the GameCanvas.images slot and the mirrored flag derived
     * from that code.
     */
    private IndexPair[] parts;
    /**
     * Five ints per frame (source x, source y, width, height, part index), so frame f starts at f
     * * 5.
     */
    private int[] frameTable;
    /**
     * Concatenated sequence records: four values read by readBox, a count with three values per
     * entry (x offset, y offset, frame), then three groups, each a count with four values per
     * entry.
     */
    private int[] sequenceData;
    /**
     * Concatenated animation records: a key, a step count, then per step x, y, a frame value, one
     * skipped value, a repeat value, a command count and four values per command.
     */
    int[] frameData;
    private int[] sequenceIndex;
    /**
     * Start offset of each animation record in frameData; frameCount holds its length.
     */
    int[] frameStart;
    int frameCount;
    /** Number of AnimatedSprites that use this sheet through their cache. */
    int refCount;


    /**
     * Reads the four tables in stream order; each count decides how many values follow, so the
     * reads must keep the resource's exact order.
     */
    SpriteSheet(int spriteId) {
        this.spriteId = spriteId;
        this.mode = 0;


        ByteReader reader = new ByteReader();
        reader.loadResource(this.spriteId);
        // Two header bytes come before the part count.
        reader.skip(2);

        // Read part definitions (drawing parts table)
        byte partTotal = reader.readByte();
        // partTotal is a signed byte, so a stored count above 127 is negative and these
        // allocations throw NegativeArraySizeException.
        this.partCodes = new int[partTotal];
        this.parts = new IndexPair[partTotal];

        for (int i = 0; i < partTotal; i++) {
            short code = reader.readShort();
            // readShort's result is held in a signed short, so adding 65536 restores the unsigned
            // code; e.g. -30718 becomes 34818 (0x8802).
            this.partCodes[i] = (code < 0) ? (code + 65536) : code;

            int flipBits;
            int id;
            // Continuing the example: 0x8802 & 0xC000 is 0x8000, so the flip branch runs and id is
            // 0x0802, which is 2050.
            if ((flipBits = this.partCodes[i] & 0xC000) != 0) {
                id = this.partCodes[i] & 0x3FFF;
            } else {
                id = this.partCodes[i];
            }

            this.parts[i] = new IndexPair();
            // 2050 lies in 2000..3999 and is not 2066, so id becomes 50 and the part is marked
            // mirrored; drawFrame repeats this test on every call.
            if (2066 != id && 2000 <= id && id < 4000) {
                id -= 2000;
                this.parts[i].mirrored = 1;
            }

            // The slot is derived from the reduced id, after the flip bits and the 2000 offset
            // have been removed.
            this.parts[i].imageIndex = SeededRandomUtil.mapCodeToIndex(id);
        }

        // Read frame bounds table (5 values per frame)
        short frames = reader.readShort();
        // The frame count is a signed short and each frame takes five ints.
        this.frameTable = new int[frames * 5];
        int i = 0;

        for (int k = 0; k < frames; k++) {
            this.frameTable[i++] = reader.readShort();
            this.frameTable[i++] = reader.readShort();
            this.frameTable[i++] = reader.readShort();
            this.frameTable[i++] = reader.readShort();
            // The fifth value is an unsigned byte used by drawFrame to index partCodes and parts,
            // so part indexes run 0..255.
            this.frameTable[i++] = (short) reader.readUnsignedByte();
        }

        // Read sequence table (flexible-size entries)
        short seqCount = reader.readShort();
        // The total length comes from the resource rather than being summed from the records, so
        // the records must fit it or the writes throw ArrayIndexOutOfBoundsException.
        this.sequenceData = new int[reader.readShort()];
        this.sequenceIndex = new int[seqCount];

        int pos = 0;
        for (int seq = 0; seq < seqCount; seq++) {
            // A first record with 2 draw entries and three empty groups spans 4 + 1 + 6 + 3 = 14
            // ints, so the second record starts at 14.
            this.sequenceIndex[seq] = pos;

            this.sequenceData[pos++] = reader.readShort();
            this.sequenceData[pos++] = reader.readShort();
            this.sequenceData[pos++] = reader.readShort();
            this.sequenceData[pos++] = reader.readShort();

            // Only this count is unsigned; the three group counts below are signed bytes, so a
            // value above 127 is stored as negative and its loop does not run.
            int subCount = reader.readUnsignedByte();
            this.sequenceData[pos++] = (short) subCount;

            for (int k = 0; k < subCount; k++) {
                this.sequenceData[pos++] = reader.readShort();
                this.sequenceData[pos++] = reader.readShort();
                this.sequenceData[pos++] = reader.readShort();
            }

            // Three further groups, each a count followed by four values per entry
            byte countA = reader.readByte();
            this.sequenceData[pos++] = (short) countA;
            for (int k = 0; k < countA; k++) {
                this.sequenceData[pos++] = reader.readShort();
                this.sequenceData[pos++] = reader.readShort();
                this.sequenceData[pos++] = reader.readShort();
                this.sequenceData[pos++] = reader.readShort();
            }

            byte countB = reader.readByte();
            this.sequenceData[pos++] = (short) countB;
            for (int k = 0; k < countB; k++) {
                this.sequenceData[pos++] = reader.readShort();
                this.sequenceData[pos++] = reader.readShort();
                this.sequenceData[pos++] = reader.readShort();
                this.sequenceData[pos++] = reader.readShort();
            }

            byte countC = reader.readByte();
            this.sequenceData[pos++] = (short) countC;
            for (int k = 0; k < countC; k++) {
                this.sequenceData[pos++] = reader.readShort();
                this.sequenceData[pos++] = reader.readShort();
                this.sequenceData[pos++] = reader.readShort();
                this.sequenceData[pos++] = reader.readShort();
            }
        }

        // Read layered frame data (nested variable data)
        int frameTotal = reader.readUnsignedByte();
        // As with sequenceData, the array length comes from the resource; frameTotal is an
        // unsigned byte, so there are at most 255 records.
        this.frameData = new int[reader.readShort()];
        this.frameStart = new int[frameTotal];
        this.frameCount = frameTotal;

        int framePos = 0;
        for (int fr = 0; fr < frameTotal; fr++) {
            this.frameStart[fr] = framePos;

            // The first value of each record is its key, read back by readAnimation.
            this.frameData[framePos++] = reader.readUnsignedByte();


            byte ops = reader.readByte();
            // Step count, read by getEntryCount and readAnimation; it is signed, so a negative
            // value runs no steps.
            this.frameData[framePos++] = ops;
            for (int q = 0; q < ops; q++) {
                this.frameData[framePos++] = reader.readByte();
                this.frameData[framePos++] = reader.readByte();
                // The third step value is a short, later the AnimationStep frameIndex.
                this.frameData[framePos++] = reader.readShort();
                // Stored here but skipped by both readAnimation and readFrame.
                this.frameData[framePos++] = reader.readByte();
                this.frameData[framePos++] = reader.readUnsignedByte();

                // The command count is stored and also used as the loop counter for this step.
                int count = this.frameData[framePos++] = reader.readByte();

                while (count-- > 0) {
                    byte packed = reader.readByte();
                    // Each packed byte holds two 4-bit values, low nibble first; masking after the
                    // shift drops sign extension, so (byte) 0xA3 gives 3, then 10.
                    this.frameData[framePos++] = packed & 0xF;
                    this.frameData[framePos++] = (packed >> 4) & 0xF;
                    this.frameData[framePos++] = reader.readByte();
                    this.frameData[framePos++] = reader.readShort();
                }
            }
        }
    }

    final void release() {
        // Once these are null, every draw and read method dereferences null, so release must be
        // the last call on a sheet.
        this.frameData = null;
        this.frameStart = null;
        this.sequenceData = null;
        this.sequenceIndex = null;
        this.frameTable = null;

        // Each part's slot in the shared GameCanvas.images cache is emptied, so the next drawFrame
        // that maps to that slot loads the image again.
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                int imageId = this.parts[i].imageIndex;

                if (GameCanvas.images[imageId] != null) {
                    GameCanvas.images[imageId] = null;
                }

                this.parts[i].imageIndex = -1;
                this.parts[i] = null;
            }
        }
        this.parts = null;
    }

    public final void drawFrame(int frame, int x, int y) {
        final SpriteSheet sheet = this;
        final DrawParams params;
        int flipBits;
        int id;
        int mirroredX;

        // Frame 3 reads frameTable[15..19]: source x, source y, width, height and part index.
        final int base = frame * 5;
        (params = new DrawParams()).srcX = sheet.frameTable[base];
        params.srcY = sheet.frameTable[base + 1];
        params.width = sheet.frameTable[base + 2];
        params.height = sheet.frameTable[base + 3];
        params.partIndex = sheet.frameTable[base + 4];

        // Flip bits and the reduced id are recomputed from the raw code on each call rather than
        // stored.
        flipBits = sheet.partCodes[params.partIndex] & 0xC000;
        if (0 != (sheet.partCodes[params.partIndex] & 0xC000)) {
            id = sheet.partCodes[params.partIndex] & 0x3FFF;
        } else {
            id = sheet.partCodes[params.partIndex];
        }

        // Ids 2000..3999 other than 2066 refer to a mirrored copy of image (id - 2000)
        if (2066 != id && 2000 <= id && id < 4000) {
            id -= 2000;
            sheet.parts[params.partIndex].mirrored = 1;
        }
        final int imageIndex = sheet.parts[params.partIndex].imageIndex;

        // An image loads only into an empty slot; a hidden id leaves the slot empty, so the method
        // returns below without drawing.
        if (GameCanvas.images[imageIndex] == null) {
            if (UiRenderer.isHiddenImage(id)){
                GameCanvas.images[imageIndex] = null;
            } else if ((id = UiRenderer.mapImageId(id)) == 1100) {
                GameCanvas.images[imageIndex] = UiRenderer.loadTintedImage(new StringBuffer("/img/").append(id).append(".png").toString(), 0);
            } else if (id == 1943 || id == 1944) {
                GameCanvas.images[imageIndex] = UiRenderer.loadTintedImage(new StringBuffer("/img/").append(id).append(".png").toString(), 50);
            } else if (id != 1997 && id != 1999 && id != 4084 && id != 1110) {
                GameCanvas.images[imageIndex] = UiRenderer.loadImage(new StringBuffer(String.valueOf(id)).append(".png").toString());
            } else {
                GameCanvas.images[imageIndex] = UiRenderer.loadTintedImage(new StringBuffer("/img/").append(id).append(".png").toString(), 15);
            }
        }

        if (0 != flipBits && GameCanvas.images[imageIndex] != null) {
            // id is the mapped value only when the image was loaded in this call, and otherwise
            // the reduced id; when id & 0x3FFF is zero, e.g. id 0, flipBits becomes 0x4000
            // whatever the code held.
            if (0 == (id & 0x3FFF)) flipBits = 0x4000;

            // Map the flip bits to a drawing state: 0x4000 -> 3, 0x8000 -> 2, 0xC000 -> 4
            int flipmode = 0;
            switch (flipBits) {
                case 0x4000: flipmode = 3; break;
                case 0x8000: flipmode = 2; break;
                case 0xC000: flipmode = 4; break;
            }

            SpriteCanvas.setState(flipmode, 0);
        }

        // The drawing state above is set only for a present image, so this early return leaves
        // none behind.
        if (GameCanvas.images[imageIndex] == null) return;

        if (sheet.parts[params.partIndex].mirrored == 1) {
            // A mirrored part takes its source from the opposite side of the image: image width
            // 100, srcX 10 and width 20 give source x 70.
            mirroredX = GameCanvas.images[imageIndex].getWidth() - params.srcX - params.width;
            UiRenderer.drawImage(GameCanvas.graphics, x, y, GameCanvas.images[imageIndex], mirroredX, params.srcY, params.width, params.height, 0, 20);
        } else {
            UiRenderer.drawImageFrame(GameCanvas.graphics, x, y, GameCanvas.images[imageIndex], params.srcX, params.srcY, params.width, params.height, 20);
        }

        // Drawing state 0 is restored only when a flip state was set, so unflipped frames leave
        // the current state as it was.
        if (flipBits != 0) SpriteCanvas.setState(0, 0);
    }

    public final void drawSequence(int i, int x, int y) {
        // A negative index draws nothing; an index at or above the sequence count throws
        // ArrayIndexOutOfBoundsException.
        if (i < 0) return;

        // Skips the four readBox values to reach the draw-entry count.
        int pos = sequenceIndex[i] + 4;
        int count = sequenceData[pos++];

        // draw each frame in sequence with offset adjustments
        for (int k = 0; k < count; k++) {
            int frameId = sequenceData[pos + 2];
            int offsetX = sequenceData[pos];
            int offsetY = sequenceData[pos + 1];

            // Offsets are relative to the given point: x 10 with entry offset (-4, 2) draws that
            // frame at (6, y + 2).
            drawFrame(frameId, x + offsetX, y + offsetY);
            pos += 3;
        }
    }

    public final boolean hasNoEntries(int frame) {
        return getEntryCount(frame) == 0;
    }

    public final int getEntryCount(int frame) {
        // This is the step count stored right after the record's key; hasNoEntries is true only
        // for exactly 0, so a negative count does not count as empty.
        return frameData[frameStart[frame] + 1];
    }

    public final Box readPoint(Box point, int frame) {
        // Skips the four box values, the entry count and three ints per entry to reach the first
        // group's count; with 2 entries, pos is sequenceIndex[frame] + 11.
        int pos = sequenceIndex[frame] + 4 + 1 + 3 * sequenceData[sequenceIndex[frame] + 4];
        // Only the first entry of that group is read; a count of 0 or less returns null and leaves
        // point unchanged.
        if (sequenceData[pos] > 0) {
            pos++;
            point.x = sequenceData[pos++];
            point.y = sequenceData[pos++];
            point.width = sequenceData[pos++];
            point.height = sequenceData[pos];
            return point;
        }
        return null;
    }

    final AnimationStep readFrame(int frame) {
        new StringBuffer("애니메이션 프레임 오프셋값 오류 / spr <").append(this.spriteId).append(">, frame<").append(frame).append(">").toString();
        final AnimationStep layout;

        layout = new AnimationStep();
        (layout).offsetX = frameData[frame++];
        layout.offsetY = frameData[frame++];
        layout.frameIndex = frameData[frame++];
        // Skips the stored byte that readAnimation also ignores.
        frame++;
        layout.repeatInfo = frameData[frame++];
        layout.commandCount = frameData[frame++];
        // commandCount came from a signed byte; a negative count makes this allocation throw
        // NegativeArraySizeException.
        layout.commands = new Rect[layout.commandCount];


        for (int k = 0; k < layout.commandCount; k++) {
            layout.commands[k] = new Rect();
            layout.commands[k].left = frameData[frame++];
            layout.commands[k].top = frameData[frame++];
            layout.commands[k].right = frameData[frame++];
            layout.commands[k].bottom = frameData[frame++];
        }
        return layout;
    }

    final Box readBox(int frame) {
        final Box box = new Box();
        // The argument indexes sequences; the result holds the four values that open that sequence
        // record.
        int pos = sequenceIndex[frame];
        box.x = sequenceData[pos++];
        box.y = sequenceData[pos++];
        box.width = sequenceData[pos++];
        box.height = sequenceData[pos];
        return box;
    }

    final Animation readAnimation(int frame) {
        Animation anim;
        (anim = new Animation()).key = frameData[frameStart[frame]];
        anim.stepCount = frameData[frameStart[frame] + 1];
        anim.steps = new AnimationStep[anim.stepCount];
        int pos = frameStart[frame] + 2;

        for (int k = 0; k < anim.stepCount; k++) {
            anim.steps[k] = new AnimationStep();
            anim.steps[k].offsetX = frameData[pos++];
            anim.steps[k].offsetY = frameData[pos++];
            anim.steps[k].frameIndex = frameData[pos++];

            // Skips the byte stored between the frame value and the repeat value.
            pos++;
            anim.steps[k].repeatInfo = frameData[pos++];
            anim.steps[k].commandCount = frameData[pos++];
            anim.steps[k].commands = new Rect[anim.steps[k].commandCount];

            for (int m = 0; m < anim.steps[k].commandCount; m++) {
                anim.steps[k].commands[m] = new Rect();
                anim.steps[k].commands[m].left = frameData[pos++];
                anim.steps[k].commands[m].top = frameData[pos++];
                anim.steps[k].commands[m].right = frameData[pos++];
                anim.steps[k].commands[m].bottom = frameData[pos++];
            }
        }
        return anim;
    }
}
