/**
 * Bytecode interpreter for script files. It keeps one current method frame, a stack of saved
 * frames for nested calls, a register table of addresses into script memory, and a per-call local
 * variable array.
 */
public final class ScriptInterpreter extends Widget {
    /**
     * Number of bytes in the current script's string pool, read from the script resource right
     * after the method headers; readBlock copies exactly this many bytes into stringPool.
     */
    private int stringPoolLength;
    /**
     * Saved Frame objects for interrupted sections and nested calls; pushFrame adds to it and
     * popFrame takes the most recent one back when a section ends.
     */
    ObjectStack stack;
    /**
     * Number of MethodCode entries in the loaded script. loadScript passes it to
     * GameGlobals.clearArray before it reads the new script's count.
     */
    private int methodCount;
    /**
     * Each slot holds an address, not a value: getRegister and setRegister resolve it through
     * getValue and setValue. Opcode 110 fills a slot, so a register may refer to a script memory
     * cell or to a local.
     */
    int[] registers;
    /**
     * Fixed at 40 by the constructor; writeState and readState transfer exactly this many register
     * ints, so the two must agree.
     */
    private int registerCount;
    /**
     * Id of the script resource whose methods are loaded. It starts at -1, so the first loadScript
     * always reads a resource; a later load with the same id reuses the methods already in memory.
     */
    short scriptId;
    /**
     * Index into methods of the running method; it is saved in frames and save data so the same
     * entry can be reloaded.
     */
    private byte methodIndex;
    /**
     * The running method. Its position field is the read cursor that readByte, readInt,
     * readString, advance and skipStatement all move.
     */
    MethodCode currentMethod;
    /**
     * Boundary inside memory: cells at lower addresses go through the short helpers and the rest
     * through the int helpers. reset takes it from the first short of resource 9999.
     */
    private int wideLimit;
    byte[] stringPool;
    /**
     * Nesting count: opcode 4 raises it and opcode 5 lowers it. When it drops back to 0 the
     * current section is over, and step pops a frame.
     */
    private byte blockDepth;
    /**
     * Raised by opcode 78 and cleared by opcode 79; it is persisted with the save state.
     */
    boolean skippable;
    /**
     * Script memory shared by every script. reset loads it, and loadScript never replaces it, so
     * values written by one script stay visible to the next.
     */
    byte[] memory;
    /**
     * True while a wait section (opcode 80) is partly run. runStep then sends each tick to
     * waitFrame instead of running freely.
     */
    boolean waiting;
    private int memoryLength;
    /**
     * True while a script section is running. isFinished returns its negation, frames save it, and
     * popFrame restores it to decide whether to keep running.
     */
    boolean suspended;
    /**
     * Length of localVars. A value of 0 comes with a null array.
     */
    private int localCount;
    /**
     * Set from the header byte after opcode 15 in seekNextBlock; it is saved and restored with
     * each frame.
     */
    private byte mode;
    /**
     * Result register. A return with an expression, opcode 81 and inline commands or calls in
     * evaluate set it; opcode 82 stores it to memory.
     */
    int lastResult;
    /**
     * Counts how many times waitFrame stopped on opcode 122 since the wait began; loadScript
     * zeroes it.
     */
    private int waitCount;
    MethodCode[] methods;
    /**
     * Operand byte counts indexed by opcode, used when skipping or measuring an instruction
     * without running it.
     */
    private byte[] opcodeSizes;
    /**
     * Local variables of the current call, reached through addresses below 0 or at or past the
     * memory length (see getValue). pushFrame keeps the same array object in the frame.
     */
    int[] localVars;
    /**
     * readInt, readString and evaluate go through this static field rather than this, so they act
     * on whatever interpreter it holds.
     */
    static ScriptInterpreter instance;

    static ScriptInterpreter instance() {
        return instance;
    }

    /**
     * Builds the opcode size table, gives the instance an empty frame stack and 40 registers, and
     * lets reset load script memory. No script is loaded until startScript or readState runs.
     */
    public ScriptInterpreter() {
        // Operand size in bytes for each opcode; negative entries mark opcodes without a fixed size.
        byte[] sizes = new byte[151];
        sizes[0] = -2;
        sizes[1] = -2;
        sizes[2] = -9;
        sizes[3] = -3;
        sizes[4] = -2;
        sizes[5] = -2;
        sizes[6] = -2;
        sizes[7] = -2;
        sizes[8] = -2;
        sizes[9] = -2;
        sizes[10] = -2;
        sizes[11] = -2;
        sizes[12] = -2;
        sizes[13] = -2;
        sizes[14] = -2;
        sizes[15] = -1;
        sizes[16] = 12;
        sizes[17] = -2;
        sizes[18] = -1;
        sizes[19] = -9;
        sizes[20] = -9;
        sizes[21] = -9;
        sizes[22] = -9;
        sizes[23] = -9;
        sizes[24] = -9;
        sizes[25] = -9;
        sizes[26] = -9;
        sizes[27] = -9;
        sizes[28] = -9;
        sizes[29] = -9;
        sizes[30] = -9;
        sizes[31] = -9;
        sizes[32] = -9;
        sizes[33] = -9;
        sizes[34] = -9;
        sizes[35] = -9;
        sizes[36] = -9;
        sizes[37] = -9;
        sizes[38] = -9;
        sizes[39] = 4;
        sizes[40] = 10;
        sizes[41] = 2;
        sizes[42] = 4;
        sizes[43] = 6;
        sizes[44] = 4;
        sizes[45] = 4;
        sizes[46] = 4;
        sizes[47] = 6;
        sizes[48] = 4;
        sizes[49] = 6;
        sizes[50] = 8;
        sizes[51] = 2;
        sizes[52] = 4;
        sizes[53] = 6;
        sizes[54] = 6;
        sizes[55] = 2;
        sizes[56] = 2;
        sizes[57] = 12;
        sizes[58] = 6;
        sizes[59] = 4;
        sizes[60] = 2;
        sizes[61] = 2;
        sizes[62] = 2;
        sizes[63] = 2;
        sizes[81] = 2;
        sizes[82] = 2;
        sizes[83] = 2;
        sizes[84] = 2;
        sizes[85] = 2;
        sizes[86] = 4;
        sizes[87] = 2;
        sizes[88] = 4;
        sizes[89] = 2;
        sizes[90] = 4;
        sizes[91] = 2;
        sizes[92] = 4;
        sizes[93] = 5;
        sizes[94] = 2;
        sizes[95] = 2;
        sizes[97] = 6;
        sizes[98] = 8;
        sizes[99] = 2;
        sizes[101] = 12;
        sizes[102] = 6;
        sizes[104] = 20;
        sizes[105] = 2;
        sizes[106] = 2;
        sizes[109] = 12;
        sizes[110] = 4;
        sizes[111] = 8;
        sizes[112] = 12;
        sizes[114] = 6;
        sizes[115] = 6;
        sizes[116] = 4;
        sizes[117] = 4;
        sizes[118] = 2;
        sizes[119] = 2;
        sizes[120] = 4;
        sizes[122] = 2;
        sizes[123] = 10;
        sizes[124] = 6;
        sizes[127] = 6;
        sizes[131] = 2;
        sizes[132] = 2;
        sizes[133] = 6;
        sizes[134] = 6;
        sizes[135] = 4;
        sizes[136] = 4;
        sizes[137] = 2;
        sizes[138] = 2;
        sizes[139] = 2;
        sizes[140] = 4;
        sizes[141] = 4;
        sizes[142] = 2;
        sizes[144] = -1;
        sizes[145] = -1;
        sizes[146] = -1;
        sizes[147] = -1;
        sizes[148] = -1;
        sizes[149] = 2;
        sizes[150] = -1;
        // Entries not assigned above stay 0, so skipStatement steps over only the opcode byte for
        // them; negative entries also leave the cursor right after the opcode.
        this.opcodeSizes = sizes;
        this.enabled = false;
        this.scriptId = -1;
        this.skippable = false;
        this.stack = new ObjectStack();
        this.localVars = null;
        this.localCount = 0;
        this.registerCount = 40;
        this.registers = new int[this.registerCount];
        this.methods = null;
        this.memory = null;
        this.stringPool = null;
        // currentMethod is still null here, so reset only clears the frame stack and loads memory.
        this.reset();
    }

    /**
     * Drops the running method and every saved frame, then reloads script memory from resource
     * 9999, so all memory cells return to their stored initial values. scriptId and methods are
     * kept, so a later loadScript of the same id does not reread that resource.
     */
    final void reset() {
        if (this.currentMethod != null) {
            this.currentMethod.release();
        }

        this.currentMethod = null;

        while (this.stack.size() > 0) {
            Frame frame = (Frame) this.stack.pop();
            frame.localVars = null;
        }

        this.stack.clear();
        ByteReader reader;
        (reader = new ByteReader()).loadResource(9999);
        // The leading short becomes wideLimit, and available() is taken after it, so memory holds
        // only the bytes that follow it.
        this.wideLimit = reader.readShort();
        this.memoryLength = reader.available();
        this.memory = null;
        this.memory = new byte[this.memoryLength];
        reader.readBlock(this.memory, 0, this.memoryLength);
        reader.release();
    }

    /**
     * Saves the whole interpreter. The field order must match readState exactly. It needs a loaded
     * currentMethod, because it writes that method's position.
     */
    final void writeState(ByteWriter writer) {
        super.writeState(writer);
        writer.writeShort(this.scriptId);
        writer.writeByte(this.methodIndex);
        writer.writeBoolean(this.waiting);
        // blockDepth is written as a full int; readState reads an int and narrows it back to a
        // byte.
        writer.writeInt(this.blockDepth);
        writer.writeBoolean(this.suspended);
        writer.writeShort(this.currentMethod.position);
        writer.writeByte((byte) this.localCount);

        int i;
        for (i = 0; i < this.localCount; ++i) {
            writer.writeInt(this.localVars[i]);
        }

        // The frame count is written as a short, and frames go out from index 0 upward, so
        // readState rebuilds them by pushing in the same order.
        writer.writeShort(this.stack.size());

        for (i = 0; i < this.stack.size(); ++i) {
            Frame frame = (Frame) this.stack.get(i);
            // Each saved frame is written as mode, scriptId, entryIndex, position, tag, blockDepth,
            // localCount, localVars and suspended, the same order readState reads them in.
            writer.writeByte(frame.mode);
            writer.writeShort(frame.scriptId);
            writer.writeByte(frame.entryIndex);
            writer.writeShort(frame.position);
            writer.writeShort(frame.tag);
            writer.writeByte(frame.blockDepth);
            writer.writeByte((byte) frame.localCount);

            for (int j = 0; j < frame.localCount; ++j) {
                writer.writeInt(frame.localVars[j]);
            }

            writer.writeBoolean(frame.suspended);
        }

        writer.writeBoolean(this.skippable);

        // Registers hold addresses, so saving the slots is enough; the cell values they point to
        // travel with memory below.
        for (i = 0; i < this.registerCount; ++i) {
            writer.writeInt(this.registers[i]);
        }

        writer.writeByte(this.mode);
        writer.writeInt(this.lastResult);
        // The length comes before the raw bytes, so readState knows how much to copy back into its
        // memory array.
        writer.writeInt(this.memoryLength);
        writer.writeBytes(this.memory, 0, this.memoryLength);
    }

    /**
     * Dereferences the register. For example, if opcode 110 bound slot 6 to address 40,
     * getRegister(6) returns the value stored at 40, not 40 itself.
     */
    final int getRegister(int index) {
        return this.getValue(this.registers[index]);
    }

    /**
     * Writes through the register's address, so the store lands in memory or in a local, whichever
     * that address selects.
     */
    final void setRegister(int index, int value) {
        this.setValue(this.registers[index], value);
    }

    final int getValue(int address) {
        // Negative addresses and addresses past the end of script memory are locals. Address -1
        // maps to slot 0, and address 65536 also maps to slot 0, because an unsigned short read of
        // -1 gives 65535 + 1 - 65536 = 0 after the shift.
        if (address < 0 || this.memory.length <= address) {
            // Addresses outside script memory refer to local variables
            if (this.memory.length <= address) {
                // A 16-bit operand at or past the memory length is read as a negative number:
                // 65535 becomes -1 and reaches slot 0, and 65534 becomes -2 and reaches slot 1.
                address -= 65536;
            }

            return this.localVars[-address - 1];
        } else {
            // Cells below wideLimit are read as shorts and the rest as ints, so a script's address
            // alone decides the width of the cell.
            return address < this.wideLimit ? SeededRandomUtil.readShort(this.memory, address) : SeededRandomUtil.readInt(this.memory, address);
        }
    }

    /**
     * Mirrors getValue: an address at or past the memory length is shifted down by 65536 first,
     * and the result is negative, so it indexes localVars.
     */
    final void setValue(int address, int value) {
        // As in getValue, negative addresses and addresses past the memory length are locals.
        if (this.memory.length <= address) {
            address -= 65536;
        }
        if (address < 0) {
            this.localVars[-address - 1] = value;
        } else if (address < this.wideLimit) {
            // The value is cast to short, so only its low 16 bits survive; for example, 70000 is
            // stored as 4464.
            SeededRandomUtil.writeShort(this.memory, address, (short) value);
        } else {
            SeededRandomUtil.writeInt(this.memory, address, value);
        }

    }

    /**
     * Returns true when no section is running, that is, when suspended is false.
     */
    final boolean isFinished() {
        if (this.suspended) {
            return false;
        } else {
            return true;
        }
    }

    final boolean update() {
        return false;
    }

    /**
     * Moves the cursor only when the result stays below codeLength. For example, with codeLength
     * 50 and position 48, advance(2) does nothing. Negative deltas, used to un-read one byte, are
     * never refused.
     */
    final void advance(int delta) {
        MethodCode frame = this.currentMethod;
        if (frame.position + delta < frame.codeLength) {
            frame.position += delta;
        }

    }

    /**
     * Returns the byte at the cursor as 0 to 255 and then steps past it; unlike advance, it does
     * not check codeLength.
     */
    final int readByte() {
        MethodCode frame;
        int value = (frame = this.currentMethod).peekUnsignedByte();
        ++frame.position;
        return value;
    }

    /**
     * Operands are addresses, not literals. The two-byte operand is resolved with getValue, so a
     * script that names a constant must store it in a memory cell.
     */
    final int readInt() {
        MethodCode frame = this.currentMethod;
        return instance.getValue(frame.readUnsignedShort());
    }

    /**
     * The two-byte operand is an offset into stringPool. An empty string is returned as it is; any
     * other string is looked up as a text id.
     */
    final TextBuilder readString() {
        MethodCode frame;
        int offset = (frame = this.currentMethod).readUnsignedShort();
        TextBuilder text;
        if ((text = SeededRandomUtil.readString(instance.stringPool, offset)).text.length() <= 0) {
            return text;
        } else {
            // Non-empty strings hold the number of a text entry
            int textId = Integer.parseInt(text.text);
            String resolved = GameCanvas.getText(textId);
            return new TextBuilder(resolved);
        }
    }

    /**
     * Moves the cursor past one whole statement without running it, recursing into compound forms.
     * Case 0 skips a condition and then one statement for each following opcode 1. Case 4 skips
     * statements until the matching 5. Case 6 jumps over an expression by its stored byte length.
     * Case 11 skips a selector and a body. Case 17 skips a two-byte label and its statement. Every
     * other opcode skips its table size.
     */
    final void skipStatement() {
        int op;
        switch (op = this.readByte()) {
            case 0:
                this.skipStatement();

                do {
                    this.skipStatement();
                } while (this.readByte() == 1);

                // The byte just read was not 1, so it belongs to the next statement and is
                // un-read.
                this.advance(-1);
                break;
            case 1:
            case 18:
                this.skipStatement();
                break;
            case 4:
                while (true) {
                    if (5 == this.currentMethod.peekUnsignedByte()) {
                        this.readByte();
                        return;
                    }

                    this.skipStatement();
                }
            case 6:
                this.advance(this.currentMethod.readUnsignedShort());
                break;
            case 11:
                this.skipStatement();
                this.skipStatement();
                break;
            case 17:
                this.advance(2);
                this.skipStatement();
                break;
            default:
                int size;
                if ((size = this.getOpcodeSize(op)) >= 0) {
                    this.advance(size);
                }
        }

    }

    /**
     * Clears every saved frame, loads the script entry, and opens the screen chosen by the
     * method's flags. If the method has an init section, it runs that section, honoring only
     * opcode 3 (load the map given by the operand's value) until opcode 5. It then marks a section
     * as running and moves to the start section's first block.
     */
    final void startScript(int id, int entry) {
        this.blockDepth = 0;

        while (this.stack.size() > 0) {
            Frame frame = (Frame) this.stack.pop();
            frame.localVars = null;
        }

        this.stack.clear();
        this.resetFrame();
        this.loadScript(id, entry);
        this.openScreen();
        if (this.currentMethod.info.initOffset != -1) {
            this.currentMethod.seek(this.currentMethod.info.initOffset);
            // Steps over the byte that opens the init section; the loop below then reads opcodes
            // one byte at a time, and any opcode other than 3 is consumed alone.
            this.readByte();

            int op;
            do {
                switch (op = this.readByte()) {
                    case 3:
                        Gamestate.instance.loadMap(this.readInt());
                        break;
                    default:
                }
            } while (op != 5);
        }

        // Set before seeking, so a start section is marked running even when the seek fails and
        // seekNextBlock is skipped.
        this.suspended = true;
        if (this.currentMethod.seek(this.currentMethod.info.startOffset)) {
            this.seekNextBlock();
        }

    }

    /**
     * This is a plain array lookup, so op must be below 151, the table length.
     */
    private int getOpcodeSize(int op) {
        return this.opcodeSizes[op];
    }

    /**
     * Jumps to the method's end section and marks it running, as startScript does for the start
     * section.
     */
    final void handleEnd() {
        this.suspended = true;
        if (this.currentMethod.seek(this.currentMethod.info.endOffset)) {
            this.seekNextBlock();
        }

    }

    private void resetFrame() {
        if (this.currentMethod != null) {
            this.getRegister(this.currentMethod.info.resetRegister);
        }

    }

    /**
     * Runs the section at offset, or does nothing when offset is -1. If a section is already
     * running, it is saved on the frame stack with depth restarted at 0; the closing 5 of the new
     * section then pops back to the interrupted one. It returns true in both cases.
     */
    final boolean dispatch(short offset) {
        if (offset == -1) {
            return true;
        } else {
            if (this.suspended) {
                this.pushFrame();
                this.blockDepth = 0;
            }

            this.suspended = true;
            this.currentMethod.seek(offset);
            this.seekNextBlock();
            return true;
        }
    }

    /**
     * Operand layout after the call opcode: a two-byte script id, a one-byte entry, a one-byte
     * start offset (so 0 to 255), a one-byte argument count, then one two-byte address per
     * argument. Arguments are resolved in the caller's context before pushFrame, so the saved
     * position is just past the whole instruction. The result counts the bytes after the first;
     * for example, 3 arguments give 5 + 6 = 11.
     */
    private int callScript() {
        // Steps over the call opcode itself, which step only peeked and evaluate has already
        // counted.
        this.advance(1);
        int id = this.currentMethod.readUnsignedShort();
        int entry = this.readByte();
        int offset = this.readByte();
        int argCount;
        int[] args;
        if ((argCount = this.readByte()) > 0) {
            args = new int[argCount];
        } else {
            args = null;
        }

        for (int i = 0; i < argCount; ++i) {
            args[i] = this.readInt();
        }

        this.pushFrame();
        this.loadScript(id, entry);
        this.currentMethod.seek(offset);
        this.localCount = argCount;
        this.localVars = args;
        this.blockDepth = 0;
        this.seekNextBlock();
        return 5 + (argCount << 1);
    }

    /**
     * Saves what popFrame needs to resume the current section. Nothing is saved when no method is
     * loaded, so there is then nothing to return to.
     */
    private void pushFrame() {
        if (this.currentMethod == null) {
            return;
        }

        Frame frame;
        (frame = new Frame()).mode = this.mode;
        frame.scriptId = this.scriptId;
        frame.entryIndex = this.methodIndex;
        frame.position = this.currentMethod.position;
        frame.blockDepth = this.blockDepth;
        frame.localCount = this.localCount;
        frame.localVars = this.localVars;
        frame.tag = this.currentMethod.info.tag;
        frame.suspended = this.suspended;
        this.stack.push(frame);
    }

    /**
     * Same entry sequence as callScript, but the arguments come from the caller as
     * already-evaluated values, and the new section is marked running.
     */
    final void startScriptRun(short id, int entry, int offset, int[] args, int argCount) {
        this.pushFrame();
        this.loadScript(id, entry);
        this.currentMethod.seek(offset);
        this.localCount = argCount;
        this.localVars = args;
        this.blockDepth = 0;
        this.suspended = true;
        this.seekNextBlock();
    }

    /**
     * With no saved frame, ends all script activity and returns false so runStep stops. Otherwise
     * it reloads the saved script, which reads the resource only when the id differs, and restores
     * cursor, depth, mode and locals. It returns the restored running flag, so the loop continues
     * only if the resumed section was running.
     */
    private boolean popFrame() {
        if (this.stack.isEmpty()) {
            this.suspended = false;
            this.blockDepth = 0;
            return false;
        } else {
            Frame frame = (Frame) this.stack.pop();
            this.loadScript(frame.scriptId, frame.entryIndex);
            this.currentMethod.seek(frame.position);
            // Must follow loadScript, which zeroes blockDepth; doing this first would lose the
            // saved depth.
            this.blockDepth = frame.blockDepth;
            this.mode = frame.mode;
            this.localCount = frame.localCount;
            this.localVars = null;
            this.localVars = frame.localVars;
            this.suspended = frame.suspended;
            return this.suspended;
        }
    }

    /**
     * Discards bytes until a block opener or a mode header. A 4 is un-read so that step counts it
     * into blockDepth. For a 15, the next byte becomes mode, and if the byte after that is 0, one
     * more byte is consumed before execution resumes.
     */
    final void seekNextBlock() {
        while (true) {
            switch (this.readByte()) {
                case 4:
                    this.advance(-1);
                    return;
                case 15:
                    this.mode = (byte) this.readByte();
                    if ((byte) this.readByte() == 0) {
                        this.readByte();
                    }

                    return;
                default:
            }
        }
    }

    /**
     * Makes entry the current method of script id. It first cancels any pending wait. If the id
     * changed, it reads the resource: a one-byte method count, one header per method, a short
     * string pool length, and the pool bytes.
     */
    private void loadScript(int id, int entry) {
        System.out.println(new StringBuffer("Script.load() _s scriptID : ").append(id).toString());
        this.waiting = false;
        this.waitCount = 0;
        if (this.scriptId != id) {
            this.scriptId = (short) id;
            ByteReader reader;
            (reader = new ByteReader()).loadResource(id);
            if (this.methods != null) {
                // Uses the old methodCount, which is why the new count is read only afterwards.
                GameGlobals.clearArray(this.methods, this.methodCount);
                this.methods = null;
                System.gc();
            }

            this.methodCount = reader.readUnsignedByte();
            this.methods = new MethodCode[this.methodCount];

            for (int i = 0; i < this.methodCount; ++i) {
                this.methods[i] = new MethodCode();
                this.methods[i].readHeader(reader);
            }

            this.stringPoolLength = reader.readShort();
            this.stringPool = null;
            if (this.stringPoolLength > 0) {
                this.stringPool = new byte[this.stringPoolLength];
            } else {
                // A one-byte buffer keeps stringPool non-null when the script has no strings.
                this.stringPool = new byte[1];
            }

            reader.readBlock(this.stringPool, 0, this.stringPoolLength);
            reader.release();
        }

        this.blockDepth = 0;
        // Runs for a reused script too, so switching entries within the same script costs no
        // resource read.
        this.methodIndex = (byte) entry;
        this.currentMethod = this.methods[this.methodIndex];
    }

    private void openScreen() {
        Gamestate state = null;
        // Flags 19 to 21 select a screen. Any other value passes null to replace.
        switch (this.currentMethod.flags) {
            case 19:
                state = new ScriptScene();
                break;
            case 20:
                state = new MapScreen();
                break;
            case 21:
                state = new WorldMapScreen();
                break;
            default:
        }

        // startScript and readState call this after the method is loaded, so the screen always
        // follows the new method's flags.
        State.current.replace(state);
    }

    /**
     * Evaluates a postfix expression: opcode 6, a two-byte body length, then tokens until that
     * many bytes are used. For example, the tokens 0 A, 0 B, 1 5 with A holding 7 and B holding 3
     * start with remaining 8: 8-3 gives 5, 5-3 gives 2, 2-2 gives 0. The 5 pops 3 and then 7 and
     * pushes 10, the value returned. The loop body runs at least once.
     */
    private int evaluate() {
        ObjectStack operands = new ObjectStack();
        this.readByte();
        int remaining = this.currentMethod.readUnsignedShort();

        do {
            int op = this.readByte();
            --remaining;
            switch (op) {
                // Keeps the address as well as the value, so a later assignment operator can write
                // back to it.
                case 0: {
                    remaining -= 2;
                    ScriptOperand cell = new ScriptOperand();
                    cell.address = this.currentMethod.readUnsignedShort();
                    cell.value = instance.getValue(cell.address);
                    operands.push(cell);
                    break;
                }
                case 1: {
                    --remaining;
                    int operator = this.readByte();
                    int right = ((ScriptOperand) operands.pop()).value;
                    int result;
                    switch (operator) {
                        case 2:
                            // Operators 2 and 19 are unary and pop only the right value; every
                            // other operator also pops a left value pushed before it.
                            result = right == 0 ? 1 : 0;
                            break;
                        case 19:
                            result = ~right;
                            break;
                        default: {
                            ScriptOperand leftCell = (ScriptOperand) operands.pop();
                            result = leftCell.value;
                            switch (operator) {
                                case 3:
                                    result *= right;
                                    break;
                                case 4:
                                    // A right value of 0 throws ArithmeticException here and for
                                    // operator 7.
                                    result /= right;
                                    break;
                                case 5:
                                    result += right;
                                    break;
                                case 6:
                                    result -= right;
                                    break;
                                case 7:
                                    result %= right;
                                    break;
                                case 8:
                                    result = result == right ? 1 : 0;
                                    break;
                                case 9:
                                    result = result > right ? 1 : 0;
                                    break;
                                case 10:
                                    result = result >= right ? 1 : 0;
                                    break;
                                case 11:
                                    result = result < right ? 1 : 0;
                                    break;
                                case 12:
                                    result = result <= right ? 1 : 0;
                                    break;
                                case 13:
                                    result = result != right ? 1 : 0;
                                    break;
                                case 14:
                                    // Both sides were evaluated before this point, so 14 and 15
                                    // give 0 or 1 without short-circuiting.
                                    result = result != 0 && right != 0 ? 1 : 0;
                                    break;
                                case 15:
                                    result = result == 0 && right == 0 ? 0 : 1;
                                    break;
                                case 16:
                                    result &= right;
                                    break;
                                case 17:
                                    result |= right;
                                    break;
                                case 18:
                                    result ^= right;
                                    break;
                                case 20:
                                    // Assignment: store into the left operand's address
                                    this.setValue(leftCell.address, right);
                                    // The stored value is also the result, so the expression goes
                                    // on with it.
                                    result = right;
                                    break;
                                // An unknown operator leaves the left value as the result.
                                default:
                                    break;
                            }
                            break;
                        }
                    }

                    ScriptOperand resultCell;
                    (resultCell = new ScriptOperand()).setValue(result);
                    operands.push(resultCell);
                    break;
                }
                case 2: {
                    int command = this.readByte();
                    // Counts the command byte plus its table size of operand bytes, so the body
                    // length stays in step with the cursor.
                    remaining -= this.getOpcodeSize(command) + 1;
                    this.executeExtended(command);
                    ScriptOperand resultCell;
                    (resultCell = new ScriptOperand()).setValue(this.lastResult);
                    operands.push(resultCell);
                    break;
                }
                case 3: {
                    // The extra 1 covers the byte that callScript steps over with advance(1).
                    remaining -= this.callScript() + 1;
                    ScriptOperand resultCell;
                    (resultCell = new ScriptOperand()).setValue(this.lastResult);
                    operands.push(resultCell);
                    break;
                }
                default:
                    break;
            }
        } while (remaining > 0);

        // Only the top value is the result; anything left below it is dropped by dispose.
        int value = ((ScriptOperand) operands.pop()).value;
        operands.dispose();
        return value;
    }

    /**
     * Runs commands 111 and 112 here and passes every other command to Gamestate. Its boolean
     * return becomes step's continue flag. Java evaluates arguments left to right, so operands are
     * read in their byte order.
     */
    private boolean executeExtended(int command) {
        boolean handled;
        switch (command) {
            case 111:
                ShopState.recordOrder(this.readInt(), this.readString(), this.readInt(), this.readString());
                handled = true;
                break;
            case 112:
                // The first operand is a raw two-byte number and is not dereferenced, unlike the
                // four readInt operands after it.
                ShopState.recordOrder(this.currentMethod.readUnsignedShort(), this.readInt(), this.readInt(), this.readInt(), this.readInt(), this.readString());
                handled = true;
                break;
            default:
                handled = Gamestate.instance.processExtendedCommand(command);
        }

        return handled;
    }

    /**
     * Runs a wait section one instruction per call. It stops after an opcode 122, counting the
     * stop, and resumes there on the next call. Once it executes the 5 that closes the section,
     * waiting is cleared. The opcode is peeked before step runs it, so the checks see the
     * instruction just executed.
     */
    private void waitFrame() {
        if (!this.waiting) {
            this.waiting = true;
            this.waitCount = 0;
        }

        int op;
        do {
            op = this.currentMethod.peekUnsignedByte();
            this.step();
            if (op == 122) {
                ++this.waitCount;
                return;
            }
        } while (op != 5);

        this.waiting = false;
    }

    /**
     * While waiting, runs one wait slice and reports false. Otherwise it steps until step returns
     * false: nothing left to resume, a wait started, or a command or action returned false.
     */
    final boolean runStep() {
        if (this.waiting) {
            this.waitFrame();
            return false;
        } else {
            while (this.step()) {
            }

            return true;
        }
    }

    /**
     * Lets a section that a screen has just sought (dispatch) run on at once, as the screen's next
     * tick would; an idle script is left alone.
     */
    final void resume() {
        if (this.suspended) {
            this.runStep();
        }
    }

    /**
     * Executes the instruction at the cursor and returns whether runStep should keep going. It
     * first checks a hook: when the script is 9421 and flowState is 0 or 4, it starts script 9202.
     * That changes instance's scriptId, so the hook cannot fire again on the next step.
     */
    private boolean step() {
        if ((GameGlobals.flowState == 4 || GameGlobals.flowState == 0) && instance.scriptId == 9421) {
            instance.startScript(9202, 0);
            VectorList items = PartyRoster.instance.members;
            PlayerCharacter character = (PlayerCharacter) items.get(0);
            SkillSet stats;
            // The first party member gains 6 levels of skill 17 when it lacks that skill, and 5
            // levels otherwise.
            if ((stats = EquipStatCalculator.getSkills(character)).findSkill(17) == null) {
                stats.addSkillLevels(17, 6);
            } else {
                stats.addSkillLevels(17, 5);
            }

            PartyRoster.instance.addMember(2);
            PartyRoster.instance.addMember(7);
            PartyRoster.instance.addMember(3);
            PartyRoster.instance.addMember(1);
            GameGlobals.flowState = 4;
        }

        int op;
        switch (op = this.currentMethod.peekUnsignedByte()) {
            case 0:
                this.advance(1);

                // A true condition leaves the body next in line to run. A false one skips the
                // body. If an opcode 1 then follows, a following 0 loops to test the else-if
                // condition; any other byte is un-read so that the else body runs. Without a 1,
                // the byte read is un-read.
                while (this.evaluate() == 0) {
                    this.skipStatement();
                    if (this.readByte() == 1) {
                        if (this.readByte() == 0) {
                            continue;
                        }
                    }

                    this.advance(-1);
                    break;
                }
                break;
            case 1:
            case 17:
            case 18:
                // Else markers and case labels met during normal flow are skipped together with
                // the statement they own, so only one branch runs.
                this.skipStatement();
                break;
            case 3:
                this.advance(1);
                // A value is computed only when an expression follows; otherwise lastResult keeps
                // its earlier value.
                if (this.currentMethod.peekUnsignedByte() == 6) {
                    this.lastResult = this.evaluate();
                }

                return this.popFrame();
            case 4:
                this.advance(1);
                ++this.blockDepth;
                break;
            case 5:
                this.advance(1);
                --this.blockDepth;
                // The closing of the outermost block ends the section and returns to the saved
                // frame, if any.
                if (this.blockDepth == 0) {
                    return this.popFrame();
                }
                break;
            case 6:
                this.evaluate();
                break;
            case 11: {
                this.advance(1);
                // After the selector, one byte is consumed and counted as an opened block. Labels
                // are then tried in order. A 5 means nothing matched: it is un-read so that step
                // closes the block. A default label (18) or a 17 whose operand value equals the
                // selector stops the search there, and the statements after it run. For example,
                // with selector 2, a label for 1 is skipped and a label for 2 runs.
                int selector = this.evaluate();
                this.readByte();
                ++this.blockDepth;

                while (true) {
                    int caseOp;
                    if ((caseOp = this.readByte()) == 5) {
                        this.advance(-1);
                        break;
                    }

                    // The || short-circuits, so a default label reads no operand, while a 17 label
                    // always reads its two-byte operand.
                    if (caseOp == 18 || selector == this.readInt()) {
                        break;
                    }

                    this.skipStatement();
                }
                break;
            }
            case 78:
                this.advance(1);
                this.skippable = true;
                // Also zeroes the cell that register 12 points to.
                this.setRegister(12, 0);
                break;
            case 79:
                this.advance(1);
                this.skippable = false;
                break;
            case 80:
                this.advance(1);
                this.waitFrame();
                // Returns false so runStep stops; later ticks continue the section through
                // waitFrame.
                return false;
            case 81: {
                this.advance(1);
                this.lastResult = this.readInt();
                break;
            }
            case 82:
                this.advance(1);
                // The operand is a raw address, so it can name a memory cell or a local.
                this.setValue(this.currentMethod.readUnsignedShort(), this.lastResult);
                break;
            case 90:
            case 92: {
                this.advance(1);
                // Operands are a two-byte target script and a two-byte entry. This is a jump, not
                // a call: startScript clears every saved frame, so there is nothing to return to.
                short target = (short) this.currentMethod.readUnsignedShort();
                short targetEntry = (short) this.currentMethod.readUnsignedShort();
                // For 9446, no resource is loaded. The id is recorded, the current method is
                // flagged 19 so that openScreen builds a ScriptScene, frames are cleared, and
                // false stops the run.
                if (target == 9446) {
                    this.scriptId = target;
                    GameGlobals.flowStep = 0;
                    this.currentMethod.flags = 19;
                    this.blockDepth = 0;

                    while (this.stack.size() > 0) {
                        Frame frame = (Frame) this.stack.pop();
                        frame.localVars = null;
                    }

                    this.stack.clear();
                    this.resetFrame();
                    this.openScreen();
                    GameGlobals.flowState = 1;
                    return false;
                }

                if (target == 9355) {
                    instance.startScript(9421, 0);
                    GameGlobals.flowState = 2;
                    break;
                }

                // Some script ids are redirected to their replacements
                if (target == 9422) {
                    target = 9423;
                } else if (target == 9445) {
                    target = 9443;
                }

                // Any id not caught above, including the remapped ones, is loaded normally.
                this.startScript(target, targetEntry);
                break;
            }
            case 93:
                this.callScript();
                break;
            case 109: {
                this.advance(1);
                // The first operand's value selects the action. Actions 6 and 7 read two values
                // and step over the 6 remaining operand bytes; any other action is narrowed to a
                // byte, so 300 arrives as 44.
                int action = this.readInt();
                switch (action) {
                    case 6: {
                        int first = this.readInt();
                        int second = this.readInt();
                        this.advance(6);
                        Inventory.instance.addItem(first, second);
                        return true;
                    }
                    case 7: {
                        int first = this.readInt();
                        boolean flag = this.readInt() > 0;
                        this.advance(6);
                        PartyRoster.instance.moveBetween(first, flag);
                        return true;
                    }
                    default:
                        return Gamestate.instance.runAction((byte) action);
                }
            }
            case 110: {
                this.advance(1);
                int index = this.readInt();
                int address = this.currentMethod.readUnsignedShort();
                // Binds the register to the raw address. Some indices also seed the cell: index
                // 14, for example, stores 1 when sound is on and 0 when it is off.
                this.registers[index] = address;
                switch (index) {
                    case 6:
                        this.setValue(address, GameCanvas.screenWidth);
                        break;
                    case 7:
                        this.setValue(address, GameCanvas.screenHeight);
                        break;
                    case 8:
                        this.setValue(address, GameCanvas.centerX);
                        break;
                    case 9:
                        this.setValue(address, GameCanvas.centerY);
                        break;
                    case 13:
                        this.setValue(address, 0);
                        break;
                    case 14:
                        this.setValue(address, SaveData.instance.soundOn ? 1 : 0);
                        break;
                    case 15:
                        this.setValue(address, 0);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                this.advance(1);
                // Any opcode not listed above runs through executeExtended, whose result decides
                // whether the loop continues.
                return this.executeExtended(op);
        }

        return true;
    }

    /**
     * Restores what writeState saved, in the same order, then reopens the screen for the restored
     * method.
     */
    final void readState(ByteReader reader) {
        super.readState(reader);
        short id = reader.readShort();
        this.methodIndex = reader.readByte();
        // Must come first: it creates currentMethod, whose position is set below. It also clears
        // waiting, so the saved waiting flag is read after it.
        this.loadScript(id, this.methodIndex);
        this.waiting = reader.readBoolean();
        this.blockDepth = (byte) reader.readInt();
        this.suspended = reader.readBoolean();
        this.currentMethod.position = reader.readShort();
        // Read as a signed byte, so any count of 0 or less leaves localVars null and reads no
        // values.
        this.localCount = reader.readByte();
        if (this.localCount > 0) {
            this.localVars = new int[this.localCount];
        } else {
            this.localVars = null;
        }

        int i;
        for (i = 0; i < this.localCount; ++i) {
            this.localVars[i] = reader.readInt();
        }

        short frameCount = reader.readShort();
        // Frames still on the stack are discarded before the saved frames are pushed back in their
        // saved order.
        this.stack.clearAll();

        for (i = 0; i < frameCount; ++i) {
            Frame frame = new Frame();
            frame.mode = reader.readByte();
            frame.scriptId = reader.readShort();
            frame.entryIndex = reader.readByte();
            frame.position = reader.readShort();
            frame.tag = reader.readShort();
            frame.blockDepth = reader.readByte();
            frame.localCount = reader.readByte();
            // Unlike the top-level locals, a saved frame always gets an array, even when its count
            // is 0.
            frame.localVars = new int[frame.localCount];

            for (int j = 0; j < frame.localCount; ++j) {
                frame.localVars[j] = reader.readInt();
            }

            frame.suspended = reader.readBoolean();
            this.stack.push(frame);
        }

        this.skippable = reader.readBoolean();

        for (i = 0; i < this.registerCount; ++i) {
            this.registers[i] = reader.readInt();
        }

        this.mode = reader.readByte();
        this.lastResult = reader.readInt();
        // The stored length is read back without checking it against the memory array allocated by
        // reset.
        this.memoryLength = reader.readInt();
        // Copies into the array that reset allocated, so the saved length must fit within it.
        reader.readBlock(this.memory, 0, this.memoryLength);
        this.openScreen();
    }
}
