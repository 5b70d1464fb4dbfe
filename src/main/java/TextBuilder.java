final public class TextBuilder {
    String text;
    int length;

    public TextBuilder() {
        text = "";
        length = 0;
    }

    public TextBuilder(String str) {
        text = str;
        length = str.length();
    }

    final void setText(String str) {
        text = str.replace('\n', '\u0000');
        length = str.length();
    }

    public final TextBuilder assignTextTo(TextBuilder t, String str) {
        t.text = str;
        length = t.text.length();
        return t;
    }

    public final TextBuilder formatIntTo(TextBuilder t, String format, int value) {
        return formatObjectTo(t, format, new Integer(value));
    }

    public final TextBuilder formatObjectTo(TextBuilder t, String format, Object value) {
        Object[] args = new Object[2];
        args[0] = format;
        args[1] = value;
        t.text = formatPattern(args);
        length = t.text.length();
        return t;
    }

    public final TextBuilder formatTwoIntsTo(TextBuilder t, String format, int value1,
                                             int value2) {
        return formatTwoObjectsTo(t, format, new Integer(value1), new Integer(value2));
    }

    public final TextBuilder formatTwoObjectsTo(TextBuilder t, String format,
                                                Object value1, Object value2) {
        Object[] args = new Object[3];
        args[0] = format;
        args[1] = value1;
        args[2] = value2;
        t.text = formatPattern(args);
        length = t.text.length();
        return t;
    }

    /**
     * Replaces each '%' together with the character after it by the next argument.
     */
    private static String formatPattern(Object[] args) {
        int len = args.length;
        String pattern = (String) args[0];
        String result = "";
        int offset = 0;
        int index = 1;
        char[] cArray = pattern.toCharArray();
        while (index < len + 1) {
            int mark = pattern.indexOf("%", offset);
            if (mark >= 0) {
                result = result + new String(cArray, offset, mark - offset);
                result = result + args[index];
                offset = mark + 2;
                index++;
            } else {
                if (offset < cArray.length) {
                    result = result
                            + new String(cArray, offset, cArray.length - offset);
                }
                break;
            }
        }
        return result;
    }

    final void appendText(String str) {
        text = text + str;
        length = text.length();
    }

    final void appendBuilder(TextBuilder t) {
        text = text + t.text;
        length = text.length();
    }

    final void appendInt(int n) {
        text = text + n;
        length = text.length();
    }

    /**
     * Writes the text as a length-prefixed UTF-8 block.
     *
     * @param writer
     */
    final void writeTo(ByteWriter writer) {
        byte[] bytes = null;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        writer.writeShort(bytes.length);
        writer.writeBytes(bytes, 0, bytes.length);
    }

    /**
     * Reads a length-prefixed UTF-8 block into the text.
     *
     * @param reader
     */
    final void readFrom(ByteReader reader) {
        short len = reader.readShort();
        byte[] bytes = new byte[len];
        reader.readBlock(bytes, 0, len);
        try {
            text = new String(bytes, 0, bytes.length, "UTF-8");
            text = text.trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static TextBuilder copyOf(TextBuilder source) {
        TextBuilder t = new TextBuilder();
        t.appendBuilder(source);
        return t;
    }

    static TextBuilder of(String source) {
        return new TextBuilder(source);
    }
}
