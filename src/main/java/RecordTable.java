// A numbered data table read from /res_data/<id>: rows of int cells, each row as long as it needs.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File format of a table /res_data/<id> (all numbers big-endian):
 * <pre>
 *   u16 rowCount
 *   per row:  u16 cellCount, then cellCount cells, each an s32
 * </pre>
 * Rows may differ in length (hasCell tells whether a cell exists); a cell holds any int, -1
 * usually marking "none". columnCount is the length of the longest row.
 */
public final class RecordTable {

    private int[][] rows = new int[0][];
    public int columnCount = 0;

    /** Reads table /res_data/<id> from the class path; a table that is absent stays empty. */
    public final void load(int id) {
        this.rows = new int[0][];
        this.columnCount = 0;
        InputStream in = RecordTable.class.getResourceAsStream("/res_data/" + id);
        if (in == null) {
            return;
        }
        DataInputStream data = new DataInputStream(in);
        try {
            int count = data.readUnsignedShort();
            int[][] read = new int[count][];
            for (int r = 0; r < count; r++) {
                int cells = data.readUnsignedShort();
                read[r] = new int[cells];
                for (int c = 0; c < cells; c++) {
                    read[r][c] = data.readInt();
                }
                if (cells > this.columnCount) {
                    this.columnCount = cells;
                }
            }
            this.rows = read;
        } catch (IOException e) {
            this.columnCount = 0;
        } finally {
            try {
                data.close();
            } catch (IOException e) {
            }
        }
    }

    public final int rowCount() {
        return this.rows.length;
    }

    public final boolean hasCell(int row, int col) {
        return row >= 0 && row < this.rows.length && col >= 0 && col < this.rows[row].length;
    }

    public final int getValue(int row, int col) {
        return this.rows[row][col];
    }

    public final int getUnsignedValue(int row, int col) {
        return this.rows[row][col];
    }

    public final int getBitField(int row, int col) {
        return this.rows[row][col];
    }

    public final int getBitFieldWide(int row, int col) {
        return this.rows[row][col];
    }

    public final int getInt(int row, int col) {
        return this.rows[row][col];
    }

    /** Wraps a text in a TextBuilder, newlines turned into the renderer's line breaks. */
    public static TextBuilder toText(String text) {
        return new TextBuilder(text.replace('\n', '\u0000'));
    }
}
