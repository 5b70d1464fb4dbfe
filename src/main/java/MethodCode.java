// One method of a script file: its header (screen flags, section offsets, labels) and its code.

/*
 * THE SCRIPT FILE FORMAT, as ScriptInterpreter reads it.
 *
 * Script memory, /res_data/9999 (read once by ScriptInterpreter.reset):
 *   u16 wideLimit, then the memory bytes up to the end of the file. Every operand that names a
 *   value is a u16 ADDRESS into this memory: an address below wideLimit holds a big-endian
 *   16-bit signed value, an address at or above it a big-endian 32-bit value. Constants live in
 *   this memory too (a script says "the value at address A", never a literal). Addresses from
 *   the memory's length up to 0xFFFF name the locals of the running call, 0xFFFF being local 0,
 *   0xFFFE local 1, ... (they can be read; writing one goes to memory, so give locals no
 *   assignments). Registers 0-39 each hold an address (bound by opcode 0x6E) and are read and
 *   written through it (ScriptInterpreter.getRegister/setRegister).
 *
 * Script file, /res_data/<script id> (ByteReader.readUnsignedByte, MethodCode.readHeader), big-endian:
 *   u8  method count n
 *   n methods, each:
 *       u8  flags          screen the method runs on when started by startScript:
 *                          19 ScriptScene (story scene), 20 MapScreen (battle),
 *                          21 WorldMapScreen (world map); any other value keeps no screen
 *       s16 initOffset     init section, or -1 for none
 *       s16 startOffset    start section, or -1 for none
 *       s16 endOffset      end section (run by the world map's town action and when a battle
 *                          is won), or -1 for none
 *       s16 failOffset     defeat section (run when a battle is lost), or -1 for none
 *       u8  resetRegister  register read when the method is left for another script
 *       s16 tag            kept with a saved call frame
 *       u16 codeLength     then codeLength bytes of code; offsets above are into this code.
 *                          A position can never reach codeLength (ScriptInterpreter.advance
 *                          refuses it), so end the code with one spare byte.
 *   u16 pool length, then the string pool: NUL-terminated strings. A string operand is the u16
 *   offset of its string in the pool; an empty string stays empty, any other string is the
 *   decimal number of a text entry (GameCanvas.getText), e.g. "3100".
 *
 * Sections:
 *   init   04, then entries "03 <addr>" (each passes the value at addr to the screen's
 *          loadMap: a map id loads that map), ended by 05. Run at once by startScript.
 *   start, end, fail: a statement block "04 ... 05". Seeking a section moves to its first 04;
 *          the screen then runs it a tick at a time (runStep) until a command yields. Closing the
 *          outermost block (or 03) returns to the calling frame, or ends the script.
 *
 * Statements (first byte):
 *   04 ... 05                 block
 *   06 <u16 len> <items>      expression; len counts the item bytes that follow
 *   00 <expr> <stmt> [01 <stmt>]   if: the first statement runs when expr is non-zero, else
 *                             the one after 01; "01 00 <expr> <stmt> ..." chains an else-if
 *   0B <expr> 04 {11 <addr> <stmt>} [12 <stmt>] 05   switch: runs the statement of the first
 *                             case whose value (at addr) equals expr, else that of the default
 *                             12; one statement per case (use a block for more)
 *   03 [<expr>]               return (an expression after it gives lastResult)
 *   4E ... 4F                 skippable part (the left soft key skips to 4F; register 12, which
 *                             must be bound first, is 0 on entry and 1 when skipped)
 *   50 04 ... 05              wait block: its statements run on, each 7A ending the tick
 *   51 <addr>                 lastResult = value;    52 <addr>  store lastResult at addr
 *   5A|5C <u16 id> <u16 entry>   go to script id, method entry (literals)
 *   5D <u16 id> <u8 entry> <u8 offset> <u8 n> n x <addr>   call: method entry of script id
 *                             from offset, with n arguments as locals; returns here
 *   6D <addr action> + 5 x <addr>   action 6 add item (id, count), 7 party move (id, flag),
 *                             other actions go to the screen's runAction (world map: 3 adds
 *                             the item at the first address to the shop stock, 4 opens the shop)
 *   6E <addr index> <u16 addr>   bind register index to addr (6-9, 13-15 get initial values)
 *   (0F <u8 mode> <u8 b> [u8] is read only while a section is sought: leave it out)
 *   other byte c              command c: 6F, 70 shop orders (ShopState.recordOrder); the rest go to the
 *                             screen's processExtendedCommand (Gamestate and its screens), which
 *                             reads its operands; those that yield (dialogue 61, choice 65,
 *                             wait 7A, ...) let the next tick go on. ScriptInterpreter's
 *                             opcodeSizes gives each command's operand length for skipping.
 * Expression items: 00 <addr> push value; 01 <u8 op> (2 not, 19 complement, 3 *, 4 /, 5 +, 6 -,
 *   7 %, 8 ==, 9 >, 10 >=, 11 <, 12 <=, 13 !=, 14 &&, 15 ||, 16 &, 17 |, 18 ^, 20 assign to the
 *   left item's address); 02 <u8 c> <operands> command c, its lastResult pushed;
 *   03 5D ... call, lastResult pushed. The value is the last item left.
 *
 * Minimal story method (flags 19, init -1, start 0, end -1, fail -1): code
 *   04 61 <addr of -1> <addr of 0> 0000 05 00, pool "3100\0" (one line of dialogue).
 */
final class MethodCode {

	/** A method's section offsets and labels, as read from its header. */
	static final class Info {
		/**
		 * Offsets into code; -1 marks a missing section, and seek then returns false without
		 * moving.
		 */
		short initOffset;
		short startOffset;
		short endOffset;
		short failOffset;
		/**
		 * Read as u8, so always 0-255.
		 */
		int resetRegister;
		short tag;
	}

	/**
	 * 19, 20 or 21 picks the screen startScript runs this method on; any other value picks none.
	 */
	int flags;
	final Info info = new Info();
	short position;
	/**
	 * Always 0-65535, because the u16 length is masked to unsigned when read.
	 */
	int codeLength;
	byte[] code;

	/** Reads the header and code of one method; see the format above. */
	final void readHeader(ByteReader reader) {
		this.flags = reader.readUnsignedByte();
		this.info.initOffset = reader.readShort();
		this.info.startOffset = reader.readShort();
		this.info.endOffset = reader.readShort();
		this.info.failOffset = reader.readShort();
		this.info.resetRegister = reader.readUnsignedByte();
		this.info.tag = reader.readShort();
		// Masking with 0xFFFF reads the length unsigned, so 0x8000 and above give 32768-65535
		// rather than a negative array size.
		this.codeLength = reader.readShort() & 0xFFFF;
		this.code = new byte[this.codeLength];
		// Reads exactly codeLength bytes, leaving the reader at the next method's flags or at the
		// string pool.
		reader.readBlock(this.code, 0, this.codeLength);
		// A freshly read method starts at offset 0; sections are reached only through seek.
		this.position = 0;
	}

	/** Moves to offset; -1 (no such section) leaves the position and gives false. */
	final boolean seek(int offset) {
		// Any negative offset is refused, not only -1; the upper bound is not checked here.
		if (offset < 0) {
			return false;
		}
		this.position = (short) offset;
		return true;
	}

	/** The byte at the position, without moving. */
	final int peekUnsignedByte() {
		// Needs code, so it cannot run after release until readHeader runs again.
		return this.code[this.position] & 0xFF;
	}

	/** A big-endian u16 literal at the position; moves past it. */
	final int readUnsignedShort() {
		// High byte first: bytes 01 2C give 300. Two bytes must remain after position.
		int value = (this.code[this.position] & 0xFF) << 8 | this.code[this.position + 1] & 0xFF;
		// Compound assignment narrows the sum back to short.
		this.position += 2;
		return value;
	}

	final void release() {
		// Drops the code array; peekUnsignedByte and readUnsignedShort throw until readHeader
		// loads code again.
		this.code = null;
	}
}
