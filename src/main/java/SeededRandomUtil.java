/**
 * Bundles integer and byte helpers with one piece of mutable state, a random-number seed. nextInt
 * advances that seed with a linear congruential step, and nextIntInRange builds on it, so each
 * draw through the shared INSTANCE changes what later draws return; calling setSeed first fixes
 * the sequence. The other instance methods measure grid distances between ShortPoint values or
 * sort a VectorList in place with a quicksort whose comparator is picked by a type code. The
 * static helpers encode and decode big-endian numbers in byte arrays, read zero-terminated
 * strings, format durations, pack colours and map sparse codes to dense indices.
 */
public final class SeededRandomUtil {
    /**
     * Generator state written by setSeed and replaced on each nextInt call; after one call it lies
     * in 0..32767 because of the final mask.
     */
    private long seed;
    /**
     * Shared instance, so a seed advanced through it is common to all of its callers.
     */
    static SeededRandomUtil INSTANCE = new SeededRandomUtil();

    /**
     * Setting the same value again replays the same sequence of nextInt results.
     */
    final void setSeed(long value) {
        this.seed = value;
    }

    static int percentOf(int amount, int percentage) {
        // A percentage of zero or below is treated as 1, and the multiply comes before the
        // truncating division, e.g. percentOf(250, 40) = 10000 / 100 = 100.
        int factor = (percentage <= 0) ? 1 : percentage;
        return amount * factor / 100;
    }

    final int sign(int value) {
        // Zero is returned directly because dividing by its absolute value would throw
        // ArithmeticException; any other value divided by its own magnitude gives 1 or -1.
        if (value == 0) return 0;
        return value / absolute(value);
    }

    private static int absolute(int value) {
        return (value > 0) ? value : -value;
    }

    static int wrapInRange(int min, int max, int current, int offset) {
        int result = current + offset;
        // Overshooting max wraps back from min modulo the range width: min 0, max 9, current 8,
        // offset 5 gives 13, then 0 + 13 % 10 = 3.
        if (result > max) {
            return min + (result - min) % (max - min + 1);
        }
        // Undershooting counts back from max by the shortfall: min 0, max 9, current 1, offset -3
        // gives -2, then 9 + 1 - 2 = 8.
        if (result < min) {
            return max + 1 - (min - result);
        }
        return result;
    }

    static int clampRange(int min, int max, int current, int offset) {
        int result = current + offset;
        // Unlike wrapInRange, a result past either bound sticks at that bound, so 8 + 5 with max 9
        // yields 9.
        if (result > max) return max;
        if (result < min) return min;
        return result;
    }

    // Linear congruential step keeping 15 bits of state.
    final int nextInt(int bound) {
        // The multiplier and increment apply to the full long seed, then bits 16 to 30 are kept as
        // the new seed. From seed 0, 2531011 >> 16 is 38, so the seed becomes 38 and nextInt(10)
        // returns 8.
        this.seed = (this.seed * 214013L + 2531011L) >> 16 & 32767L;
        // The seed is never negative, so a positive bound gives 0..bound-1, though nothing above
        // 32767 can come back; a bound of 0 throws ArithmeticException.
        return (int) (this.seed % bound);
    }

    final int nextIntInRange(int min, int max) {
        // The range counts both ends, so nextIntInRange(3, 5) draws nextInt(3) and returns 3, 4 or
        // 5.
        int range = max - min + 1;
        return min + nextInt(range);
    }

    static int applyOperation(int op, int a, int b) {
        // Codes 8 to 11 add, subtract, multiply and divide, 13 returns b, and any other code, 12
        // included, yields 0; code 11 with b of 0 throws ArithmeticException.
        switch (op) {
            case 8: return a + b;
            case 9: return a - b;
            case 10: return a * b;
            case 11: return a / b;
            case 13: return b;
            default: return 0;
        }
    }

    final int distanceBetween(ShortPoint a, ShortPoint b) {
        // Sums the absolute x and y of the vector Vectors.subtractVec returns for a fresh copy of
        // b and a.
        ShortPoint diff = Vectors.subtractVec(new ShortPoint(b.x, b.y), a);
        return absSum(diff);
    }

    final int absSum(ShortPoint vec) {
        return absolute(vec.x) + absolute(vec.y);
    }

    final int weightedDistance(ShortPoint a, ShortPoint b) {
        ShortPoint diff = Vectors.subtractVec(new ShortPoint(b.x, b.y), a);
        int absX = absolute(diff.x);
        int absY = absolute(diff.y);
        int min = GameGlobals.min(absX, absY);
        // With m the value GameGlobals.min gives for the two axis lengths, subtracts about five
        // eighths of m using truncating divisions: axes 8 and 4 give 12 - 2 - 1 + 0 = 9.
        return absX + absY - min / 2 - min / 4 + min / 8;
    }

    static int halve(int value) {
        // -1, 0 and 1 pass through, so a step of one does not turn into 0; others divide by 2
        // toward zero, so 5 gives 2 and -5 gives -2.
        return (-1 <= value && value <= 1) ? value : value / 2;
    }

    // The type selects which comparator applies to the two elements.
    private static int compareElements(Object a, Object b, int type) {
        // Each case casts both arguments to what its comparator takes, so a mismatched element
        // throws ClassCastException; type 3 orders by ascending layer and an unknown type treats
        // every pair as equal.
        switch (type) {
            case 0:
                return Skill.compare((Skill)a, (Skill)b);
            case 1:
                return ItemStack.compareByType((ItemStack)a, (ItemStack)b);
            case 2:
                return PartyRoster.compareById((PlayerCharacter)a, (PlayerCharacter)b);
            case 3:
                return ((Entity)a).layer - ((Entity)b).layer;
            default:
                return 0;
        }
    }

    private void quickSortRange(VectorList list, int start, int end, int type) {
        int sep;
        // The first element is the pivot and its slot becomes a hole: elements are moved into
        // holes rather than swapped, and the pivot fills the last hole.
        while (start < end) {
            Object pivot = list.get(start);
            Object left = pivot;
            Object right = pivot;
            sep = start; int pos = end;
            // The backward scan skips elements not below the pivot and moves the first smaller one
            // into the hole at sep; the forward scan skips elements not above it and moves the
            // first larger one into the hole at pos. left and right are assigned inside the scan
            // conditions so the element that stopped a scan is the one written, and elements equal
            // to the pivot may land on either side.
            while (sep < pos) {
                while (sep < pos && compareElements(pivot, right = list.get(pos), type) <= 0) pos--;
                if (sep != pos) list.setAt(right, sep);
                while (sep < pos && compareElements(left = list.get(sep), pivot, type) <= 0) sep++;
                if (sep != pos) { list.setAt(left, pos); pos--; }
            }
            // Everything left of sep now compares no greater than the pivot and everything right
            // of it no smaller, so the pivot sits in its final place.
            list.setAt(pivot, sep);
            // Only the left part recurses; the right part is taken by the next pass of the loop,
            // so that side adds no call depth.
            if (start < sep - 1) quickSortRange(list, start, sep - 1, type);
            // A right part of zero or one element is already in order, so the loop ends.
            if (end <= sep + 1) break;
            start = sep + 1;
        }
    }

    final boolean sortList(VectorList list, int type) {
        // An empty or single-element list gives start >= end, so the sort loop does not run.
        quickSortRange(list, 0, list.size() - 1, type);
        return list.size() >= 0;
    }

    final boolean ensureSorted(VectorList vec, int type) {
        boolean needsSort = false; int count = vec.size();
        // Lists of zero or one element count as ordered and never reach the sort.
        if (count > 1) {
            Object v = vec.get(0); int i = 1;
            while (true) {
                if (i >= count) { needsSort = false; break; }
                Object v2 = vec.get(i);
                // Adjacent pairs are compared by layer, and the scan stops at the first descending
                // pair, so an ordered list costs one linear pass and no sort.
                if (compareElements(v, v2, 3) > 0) { needsSort = true; break; }
                v = v2; i++;
            }
        }
        // false means nothing was sorted; otherwise the result of sortList comes back.
        if (needsSort) return sortList(vec, 3);
        return false;
    }

    static int magnitude(int value) {
        // Same result as the private absolute helper, reachable from other classes in the package.
        return value < 0 ? -value : value;
    }

    /**
     * Big-endian: the high byte goes first, at data[offset].
     */
    static void writeShort(byte[] data, int offset, short value) {
        // Masking after the shift keeps one byte each; 258 is stored as 1 then 2, and readShort
        // reads it back.
        data[offset] = (byte)(value >> 8 & 255);
        data[offset + 1] = (byte)(value & 255);
    }

    /**
     * Big-endian, four bytes starting at data[offset].
     */
    static void writeInt(byte[] data, int offset, int value) {
        // Inverse of readInt: 0x01020304 is stored as 1, 2, 3, 4; four bytes must fit from offset
        // or an ArrayIndexOutOfBoundsException is thrown.
        data[offset] = (byte)(value >> 24 & 255);
        data[offset + 1] = (byte)(value >> 16 & 255);
        data[offset + 2] = (byte)(value >> 8 & 255);
        data[offset + 3] = (byte)(value & 255);
    }

    /**
     * Big-endian, eight bytes starting at data[offset].
     */
    static void writeLong(byte[] data, int offset, long value) {
        // Inverse of readLong; eight bytes must fit from offset.
        data[offset] = (byte)(value >> 56 & 255L);
        data[offset + 1] = (byte)(value >> 48 & 255L);
        data[offset + 2] = (byte)(value >> 40 & 255L);
        data[offset + 3] = (byte)(value >> 32 & 255L);
        data[offset + 4] = (byte)(value >> 24 & 255L);
        data[offset + 5] = (byte)(value >> 16 & 255L);
        data[offset + 6] = (byte)(value >> 8 & 255L);
        data[offset + 7] = (byte)(value & 255L);
    }

    static int packRgb(int red, int green, int blue) {
        // The channel layout is whatever UiRenderer.packRgb defines.
        return UiRenderer.packRgb(red, green, blue);
    }

    static int packRgbAlt(int red, int green, int blue) {
        // Same delegation as packRgb with the same arguments.
        return UiRenderer.packRgb(red, green, blue);
    }

    static int normalizeColor(int c) {
        // Each 8-bit channel is scaled by 255 / 255, which leaves it unchanged, then repacked, so
        // bits above 23 are dropped: 0xFF112233 becomes 0x112233.
        return (c >> 16 & 255) * 255 / 255 << 16
             | (c >> 8 & 255) * 255 / 255 << 8
             | (c & 255) * 255 / 255;
    }

    static int readUnsignedShort(byte[] data, int i) {
        int value = readShort(data, i);
        return value < 0 ? value + '\uffff' + 1 : value;
    }

    static int readShort(byte[] data, int pos) {
        // The short cast turns the pair into a signed 16-bit value with the first byte high.
        return (short)((data[pos] & 255) << 8 | data[pos + 1] & 255);
    }

    static int readInt(byte[] data, int pos) {
        // Each byte is masked to 0..255 before shifting so its sign bits do not spread; a first
        // byte of 0x80 or more gives a negative int.
        return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16
             | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
    }

    static int extractBits(byte[] array, int index, int shift, int mask) {
        // mask is the field width n, and ~(-1 << n) has the low n bits set. The byte is
        // sign-extended and shifted arithmetically before masking: byte 0xB4 with shift 2 and
        // width 3 gives -76 >> 2 = -19, whose low three bits are 5.
        return (~(-1 << mask)) & array[index] >> shift;
    }

    static int extractSignedBits(byte[] array, int index, int shift, int mask) {
        int base = extractBits(array, index, shift, mask);
        // signMask covers bit n-1 and every bit above; base fits in n bits, so the test is
        // positive exactly when the field's top bit is set, and the OR makes it two's complement:
        // width 3, field 5 becomes -3.
        int signMask = -1 << (mask - 1);
        if ((base & signMask) > 0) base |= signMask;
        return base;
    }

    static int readUnsignedByte(byte[] data, int pos) {
        // Bytes are signed, so -128..-1 are lifted by 256 and 0xFF reads as 255.
        int value = data[pos];
        return value < 0 ? value + 255 + 1 : value;
    }

    static long readLong(byte[] data, int pos) {
        // The two low bytes are combined as ints, which stay positive at that width; from the
        // shift by 24 upward each byte is cast to long first, since an int shift by 24 can turn
        // negative and one by 32 or more wraps its distance.
        return data[pos + 7] & 255 | (data[pos + 6] & 255) << 8
             | (data[pos + 5] & 255) << 16 | (long) (data[pos + 4] & 255) << 24
             | (long) (data[pos + 3] & 255) << 32 | (long) (data[pos + 2] & 255) << 40
             | (long) (data[pos + 1] & 255) << 48 | (long) (data[pos] & 255) << 56;
    }

    /**
     * Reads bytes from pos up to the first zero byte or the end, then trims surrounding whitespace.
     */
    static TextBuilder readString(byte[] data, int pos) {
        TextBuilder text = new TextBuilder();
        // limit starts as the count of bytes from pos to the end, kept when no zero byte follows.
        int bi = pos, limit = data.length - pos;
        for (int i = bi; i < data.length; i++) {
            // limit becomes the count of bytes before the terminator: for " ab" followed by 0,
            // read from pos 0, it is 3.
            if (data[i] == 0) { limit = i - bi; break; }
        }
        // Decoded with the platform default charset and trimmed, so " ab" becomes "ab" with length
        // 2.
        text.text = new String(data, bi, limit).trim();
        text.length = text.text.length();
        return text;
    }

    static String formatTime(int totalSeconds) {
        // Fields are not zero-padded and hours do not wrap at 24: 3725 seconds gives 62 minutes,
        // so "1:2:5".
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        int seconds = totalSeconds % 60;
        StringBuffer sb = new StringBuffer();
        sb.append(hours);
        sb.append(":");
        sb.append(minutes);
        sb.append(":");
        sb.append(seconds);
        return sb.toString();
    }

    public static int mapCodeToIndex(int code) {
        // -1 comes back for any code outside every listed range, such as 16 or 500.
        int index = -1;
        // Ranges are tested in ascending code order, and each branch adds the code's offset within
        // its range to that range's base index, so 31 maps to 18, 402 to 104, 4000 to 439 and
        // 11047 to 658.
        if (code >= 0 && code <= 15) { index = code; }
        else if (code >= 20 && code <= 21) { index = 16 + (code - 20); }
        else if (code >= 31 && code <= 46) { index = 18 + (code - 31); }
        else if (code >= 51 && code <= 54) { index = 34 + (code - 51); }
        else if (code >= 56 && code <= 57) { index = 38 + (code - 56); }
        else if (code >= 59 && code <= 61) { index = 40 + (code - 59); }
        else if (code >= 63 && code <= 64) { index = 43 + (code - 63); }
        else if (code >= 66 && code <= 66) { index = 45 + (code - 66); }
        else if (code >= 71 && code <= 81) { index = 46 + (code - 71); }
        else if (code >= 83 && code <= 84) { index = 57 + (code - 83); }
        else if (code >= 86 && code <= 88) { index = 59 + (code - 86); }
        else if (code >= 91 && code <= 107) { index = 62 + (code - 91); }
        else if (code >= 112 && code <= 114) { index = 79 + (code - 112); }
        else if (code >= 116 && code <= 117) { index = 82 + (code - 116); }
        else if (code >= 119 && code <= 119) { index = 84 + (code - 119); }
        else if (code >= 121 && code <= 121) { index = 85 + (code - 121); }
        else if (code >= 123 && code <= 124) { index = 86 + (code - 123); }
        else if (code >= 126 && code <= 127) { index = 88 + (code - 126); }
        else if (code >= 131 && code <= 134) { index = 90 + (code - 131); }
        else if (code >= 136 && code <= 137) { index = 94 + (code - 136); }
        else if (code >= 139 && code <= 139) { index = 96 + (code - 139); }
        else if (code >= 141 && code <= 144) { index = 97 + (code - 141); }
        else if (code >= 146 && code <= 147) { index = 101 + (code - 146); }
        else if (code >= 401 && code <= 416) { index = 103 + (code - 401); }
        else if (code >= 421 && code <= 425) { index = 119 + (code - 421); }
        else if (code >= 431 && code <= 435) { index = 124 + (code - 431); }
        else if (code >= 451 && code <= 466) { index = 129 + (code - 451); }
        else if (code >= 471 && code <= 473) { index = 145 + (code - 471); }
        else if (code >= 490 && code <= 492) { index = 148 + (code - 490); }
        else if (code >= 700 && code <= 709) { index = 151 + (code - 700); }
        else if (code >= 720 && code <= 728) { index = 161 + (code - 720); }
        else if (code >= 730 && code <= 748) { index = 170 + (code - 730); }
        else if (code >= 760 && code <= 768) { index = 189 + (code - 760); }
        else if (code >= 775 && code <= 776) { index = 198 + (code - 775); }
        else if (code >= 780 && code <= 790) { index = 200 + (code - 780); }
        else if (code >= 800 && code <= 809) { index = 211 + (code - 800); }
        else if (code >= 821 && code <= 827) { index = 221 + (code - 821); }
        else if (code >= 829 && code <= 830) { index = 228 + (code - 829); }
        else if (code >= 833 && code <= 834) { index = 230 + (code - 833); }
        else if (code >= 836 && code <= 837) { index = 232 + (code - 836); }
        else if (code >= 841 && code <= 847) { index = 234 + (code - 841); }
        else if (code >= 849 && code <= 850) { index = 241 + (code - 849); }
        else if (code >= 853 && code <= 854) { index = 243 + (code - 853); }
        else if (code >= 856 && code <= 857) { index = 245 + (code - 856); }
        else if (code >= 1003 && code <= 1004) { index = 247 + (code - 1003); }
        else if (code >= 1021 && code <= 1027) { index = 249 + (code - 1021); }
        else if (code >= 1030 && code <= 1033) { index = 256 + (code - 1030); }
        else if (code >= 1035 && code <= 1043) { index = 260 + (code - 1035); }
        else if (code >= 1100 && code <= 1112) { index = 269 + (code - 1100); }
        else if (code >= 1311 && code <= 1317) { index = 282 + (code - 1311); }
        else if (code >= 1320 && code <= 1329) { index = 289 + (code - 1320); }
        else if (code >= 1336 && code <= 1339) { index = 299 + (code - 1336); }
        else if (code >= 1346 && code <= 1352) { index = 303 + (code - 1346); }
        else if (code >= 1651 && code <= 1660) { index = 310 + (code - 1651); }
        else if (code >= 1669 && code <= 1677) { index = 320 + (code - 1669); }
        else if (code >= 1682 && code <= 1682) { index = 329 + (code - 1682); }
        else if (code >= 1685 && code <= 1685) { index = 330 + (code - 1685); }
        else if (code >= 1690 && code <= 1690) { index = 331 + (code - 1690); }
        else if (code >= 1695 && code <= 1695) { index = 332 + (code - 1695); }
        else if (code >= 1741 && code <= 1745) { index = 333 + (code - 1741); }
        else if (code >= 1761 && code <= 1762) { index = 338 + (code - 1761); }
        else if (code >= 1781 && code <= 1789) { index = 340 + (code - 1781); }
        else if (code >= 1901 && code <= 1911) { index = 349 + (code - 1901); }
        else if (code >= 1914 && code <= 1917) { index = 360 + (code - 1914); }
        else if (code >= 1919 && code <= 1950) { index = 364 + (code - 1919); }
        else if (code >= 1952 && code <= 1952) { index = 396 + (code - 1952); }
        else if (code >= 1954 && code <= 1954) { index = 397 + (code - 1954); }
        else if (code >= 1956 && code <= 1958) { index = 398 + (code - 1956); }
        else if (code >= 1961 && code <= 1963) { index = 401 + (code - 1961); }
        else if (code >= 1965 && code <= 1971) { index = 404 + (code - 1965); }
        else if (code >= 1973 && code <= 1999) { index = 411 + (code - 1973); }
        else if (code >= 2066 && code <= 2066) { index = 438 + (code - 2066); }
        else if (code >= 4000 && code <= 4033) { index = 439 + (code - 4000); }
        else if (code >= 4036 && code <= 4045) { index = 473 + (code - 4036); }
        else if (code >= 4049 && code <= 4070) { index = 483 + (code - 4049); }
        else if (code >= 4081 && code <= 4084) { index = 505 + (code - 4081); }
        else if (code >= 4086 && code <= 4098) { index = 509 + (code - 4086); }
        else if (code >= 4100 && code <= 4110) { index = 522 + (code - 4100); }
        else if (code >= 4115 && code <= 4115) { index = 533 + (code - 4115); }
        else if (code >= 4122 && code <= 4123) { index = 534 + (code - 4122); }
        else if (code >= 4125 && code <= 4125) { index = 536 + (code - 4125); }
        else if (code >= 4220 && code <= 4232) { index = 537 + (code - 4220); }
        else if (code >= 4241 && code <= 4248) { index = 550 + (code - 4241); }
        else if (code >= 4250 && code <= 4253) { index = 558 + (code - 4250); }
        else if (code >= 6100 && code <= 6174) { index = 562 + (code - 6100); }
        else if (code >= 6200 && code <= 6204) { index = 637 + (code - 6200); }
        else if (code >= 11000 && code <= 11001) { index = 642 + (code - 11000); }
        else if (code >= 11003 && code <= 11003) { index = 644 + (code - 11003); }
        else if (code >= 11005 && code <= 11005) { index = 645 + (code - 11005); }
        else if (code >= 11007 && code <= 11007) { index = 646 + (code - 11007); }
        else if (code >= 11011 && code <= 11011) { index = 647 + (code - 11011); }
        else if (code >= 11014 && code <= 11014) { index = 648 + (code - 11014); }
        else if (code >= 11031 && code <= 11031) { index = 649 + (code - 11031); }
        else if (code >= 11034 && code <= 11034) { index = 650 + (code - 11034); }
        else if (code >= 11036 && code <= 11039) { index = 651 + (code - 11036); }
        else if (code >= 11041 && code <= 11042) { index = 655 + (code - 11041); }
        else if (code >= 11045 && code <= 11045) { index = 657; }
        else if (code >= 11047 && code <= 11047) { index = 658; }
        return index;
    }
}
