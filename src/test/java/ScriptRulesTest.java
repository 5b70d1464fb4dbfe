import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The script rules the chapter rests on: ScriptInterpreter's expressions, if/else chains and
 * switch, run on the game's script memory.
 */
public class ScriptRulesTest {
	/** Free 16-bit cells of the script memory (9999's constants fill it from address 0). */
	private static final int A = 1900, B = 1902, C = 1904, D = 1906;
	private ScriptInterpreter interp;

	@Before
	public void start() {
		Host.start();
		interp = ScriptInterpreter.instance;
		interp.setValue(A, 6);
		interp.setValue(B, 4);
	}

	/** A method as a script file holds it: flags 19, init -1, start 0, end 5, fail -1, reset register 12, tag 7. */
	private static MethodCode method(int[] code) {
		// Shorts go high byte first: init and fail 0xFF 0xFF are -1, end 0 5 is 5, and a 300-byte
		// code would give length bytes 1 and 44.
		int[] head = {19, 0xFF, 0xFF, 0, 0, 0, 5, 0xFF, 0xFF, 12, 0, 7, code.length >> 8, code.length & 0xFF};
		ByteReader reader = new ByteReader();
		reader.buffer = new byte[head.length + code.length];
		for (int i = 0; i < reader.buffer.length; ++i) {
			// The (byte) cast turns 0xFF into -1; the code follows the header directly.
			reader.buffer[i] = (byte) (i < head.length ? head[i] : code[i - head.length]);
		}
		reader.size = reader.buffer.length;
		MethodCode m = new MethodCode();
		m.readHeader(reader);
		return m;
	}

	/** Runs a method's code (a block, one spare byte after it) to its end. */
	private void run(int[] code) {
		interp.currentMethod = method(code);
		// Set before the step so the check after it shows the step itself cleared it.
		interp.suspended = true;
		interp.runStep();
		assertEquals(false, interp.suspended);
	}

	/** "06 len" and the items: 00 addr (push), 01 op. */
	private static int[] expr(int[] items) {
		int[] e = new int[items.length + 3];
		e[0] = 6;
		// e[1], the length's high byte, is left 0, so an expression holds at most 255 item bytes.
		e[2] = items.length;
		System.arraycopy(items, 0, e, 3, items.length);
		return e;
	}

	/** target = value (an assignment expression statement). */
	private static int[] set(int target, int value) {
		// Operator 20 is the assignment; D, 1906 = 0x772, pushes as 0 7 0x72.
		return expr(new int[] {0, target >> 8, target & 0xFF, 0, value >> 8, value & 0xFF, 1, 20});
	}

	private static int[] cat(int[][] parts) {
		int n = 0;
		for (int i = 0; i < parts.length; ++i) {
			n += parts[i].length;
		}
		int[] out = new int[n];
		n = 0;
		for (int i = 0; i < parts.length; ++i) {
			System.arraycopy(parts[i], 0, out, n, parts[i].length);
			n += parts[i].length;
		}
		return out;
	}

	@Test
	public void expressionsAreComputedInPostfix() {
		// C = A * B - A % B  (24 - 2);  D = A > B && !(A == B)
		run(cat(new int[][] {{4},
			expr(new int[] {0, 7, 0x70, 0, 7, 0x6C, 0, 7, 0x6E, 1, 3, 0, 7, 0x6C, 0, 7, 0x6E, 1, 7, 1, 6, 1, 20}),
			expr(new int[] {0, 7, 0x72, 0, 7, 0x6C, 0, 7, 0x6E, 1, 9, 0, 7, 0x6C, 0, 7, 0x6E, 1, 8, 1, 2, 1, 14, 1, 20}),
			{5, 0}}));
		// Postfix: A B op 3 is 24, A B op 7 is 2, and op 6 takes the second from the first, giving
		// 22.
		assertEquals(22, interp.getValue(C));
		// 6 > 4 is 1; 6 == 4 is 0 and its negation 1; both together give 1.
		assertEquals(1, interp.getValue(D));
	}

	@Test
	public void ifTakesTheFirstTrueBranchOfAChain() {
		int[] less = expr(new int[] {0, 7, 0x6C, 0, 7, 0x6E, 1, 11});
		int[] equal = expr(new int[] {0, 7, 0x6C, 0, 7, 0x6E, 1, 8});
		int[] greater = expr(new int[] {0, 7, 0x6C, 0, 7, 0x6E, 1, 9});
		// if (A < B) D = A; else if (A == B) D = B; else D = C; then C = B
		interp.setValue(C, 9);
		// A < B and A == B both fail, so the else sets D to C's 9; C = B runs after the chain
		// either way.
		run(cat(new int[][] {{4, 0}, less, set(D, A), {1, 0}, equal, set(D, B), {1}, set(D, C), set(C, B), {5, 0}}));
		assertEquals(9, interp.getValue(D));
		assertEquals(4, interp.getValue(C));
		// if (A > B) { D = B } else D = A: the else branch is passed over
		run(cat(new int[][] {{4, 0}, greater, {4}, set(D, B), {5, 1}, set(D, A), {5, 0}}));
		// A > B holds, so D is B's 4; the else's D = A never ran.
		assertEquals(4, interp.getValue(D));
	}

	@Test
	public void switchRunsTheMatchingCaseOrTheDefault() {
		// switch (A) { case B: D = B; case A: D = A; default: D = C }
		int[] cases = cat(new int[][] {{0x11, 7, 0x6E}, set(D, B), {0x11, 7, 0x6C}, set(D, A), {0x12}, set(D, C), {5}});
		// The case operands 7 0x6E and 7 0x6C are B and A, so a switch on A (6) matches the second
		// case.
		run(cat(new int[][] {{4, 0x0B}, expr(new int[] {0, 7, 0x6C}), {4}, cases, set(C, A), {5, 0}}));
		// D is A's 6, from that case.
		assertEquals(6, interp.getValue(D));
		assertEquals(6, interp.getValue(C));
		interp.setValue(C, 1);
		// C (1) matches neither 4 nor 6, so the default sets D = C = 1.
		run(cat(new int[][] {{4, 0x0B}, expr(new int[] {0, 7, 0x70}), {4}, cases, {5, 0}}));
		assertEquals(1, interp.getValue(D));
	}

	/** A local is addressed as a negative 16-bit operand (0xFFFF the first); it is read and stored. */
	@Test
	public void assignmentToALocalStoresIt() {
		// One local, 3; local0 + A gives 3 + 6 = 9.
		interp.localVars = new int[] { 3 };
		// local0 = local0 + A
		run(cat(new int[][] {{4}, expr(new int[] {0, 0xFF, 0xFF, 0, 0xFF, 0xFF, 0, 7, 0x6C, 1, 5, 1, 20}), {5, 0}}));
		assertEquals(9, interp.localVars[0]);
	}

	/** A string that runs to the end of the script's data, with no zero after it, is read whole. */
	@Test
	public void stringAtTheEndOfTheData() {
		// Reading starts at index 2, past the first string's zero.
		assertEquals("4500", SeededRandomUtil.readString(new byte[] {'1', 0, '4', '5', '0', '0'}, 2).text);
	}
}
