/*
 * Drives TextDocumentWriter into an in-memory buffer and compares the exact plain text it produces
 * for headings, paragraphs, verbatim text, nested lists and tables. Each test makes its writer
 * calls in document order and then reads the whole buffer once. The table tests cover column
 * widths shared out by weight, alignment, wrapped headers, truncated cells, group headings, and
 * the rule that a table must be ended before another starts.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import oracle.hadoop.utils.DocumentWriter.ALIGNMENT;
import oracle.hadoop.utils.DocumentWriter.ColumnGroupInfo;
import oracle.hadoop.utils.DocumentWriter.ColumnInfo;

public class TextDocumentWriterTest {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /** A writer 40 characters wide. */
    private final TextDocumentWriter writer = new TextDocumentWriter(
            new PrintStream(buffer, true)) {
        // A fixed width of 40 makes every expected layout below workable by hand.
        @Override
        public int getTableWidth() {
            return 40;
        }
    };

    private String text() {
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String lines(String... lines) {
        // Every expected line ends with the platform separator, but text passed to writeVerbatim
        // keeps its own \n, so the first test appends it outside lines().
        return String.join(System.lineSeparator(), lines) + System.lineSeparator();
    }

    @Test
    public void writesSectionsParagraphsAndLists() {
        writer.startSection("Title", 1);
        writer.startSection("Sub", 2, ALIGNMENT.CENTER);
        writer.startSection("Three", 3);
        writer.writeParagraph("A paragraph.");
        writer.writeVerbatim("  verbatim\n");
        writer.startList();
        writer.addListItem("one");
        writer.addListItem("two\nlines");
        writer.startList();
        writer.addListItem("key", "value\nmore");
        writer.endList();
        writer.endList();
        // Level 2 is centred: Sub and its underline start after 18 spaces, half of the 37 left
        // over, rounded down. Level 3 gets no underline. List items join their lines with a space
        // and are indented two more spaces per nesting level.
        assertEquals(lines("", "Title", "=====", "", "                  Sub", "                  ---", "", "Three",
                "", "A paragraph.") + "  verbatim\n" + lines("  one", "  two lines", "    key\t= value more"), text());
    }

    @Test
    public void tableWidthsAlignmentsAndWrappedHeaders() {
        writer.startTable(new ColumnInfo("left", 1, ALIGNMENT.LEFT),
                new ColumnInfo("a long header name", 1, ALIGNMENT.RIGHT),
                new ColumnInfo("supercalifragilistic", 2, ALIGNMENT.CENTER));
        for (String item : new String[] {"l", "r", "c", "abcdefghijklmnopqrstuvwxyz", "", ""}) {
            writer.addTableItem(item);
        }
        writer.endTable();
        // The widths 9, 9 and 19 keep the 1:1:2 weights, and with one space between columns they
        // fill 39 of the 40 characters. Header words wrap within the cell, and a word too long for
        // it is broken at the width, but the 26-letter cell value is cut to abcdefghi rather than
        // wrapped.
        assertEquals(lines(
                "left         a long supercalifragilisti",
                "             header          c         ",
                "               name                    ",
                "========= ========= ===================",
                "l                 r          c         ",
                "abcdefghi                              "), text());

        // a word longer than the cell after a line one short of the width starts a new line
        buffer.reset();
        writer.startTable(new ColumnInfo("abcdefgh", 5, ALIGNMENT.LEFT),
                new ColumnInfo("long header", 5, ALIGNMENT.LEFT), new ColumnInfo("rest", 28, ALIGNMENT.LEFT));
        // The weights 5, 5 and 28 plus two separators use exactly 40 characters.
        assertEquals(lines(
                "abcde long  rest                        ",
                "fgh   heade                             ",
                "      r                                 ",
                "===== ===== ============================"), text());
    }

    @Test
    public void groupHeadersAndUnnamedColumnsGetBlankCells() {
        writer.startTable(new ColumnGroupInfo("A", new ColumnInfo("a"), new ColumnInfo("b"), new ColumnInfo("c")),
                new ColumnGroupInfo("B", new ColumnInfo("d"), new ColumnInfo("e"), new ColumnInfo("f")),
                new ColumnGroupInfo(null, new ColumnInfo("x"), new ColumnInfo("y"), new ColumnInfo("z")));
        writer.endTable();
        writer.startTable(new ColumnInfo("named"), new ColumnInfo(null));
        writer.addTableItem("1");
        writer.addTableItem("2");
        // Nine equal columns of 3 take 35 characters, and each group name is centred over its
        // 11-character span. The unnamed group and the unnamed column get blank headings, and the
        // two-column table splits into columns of 19.
        assertEquals(lines(
                "     A           B                 ",
                "=== === === === === === === === ===",
                "a   b   c   d   e   f   x   y   z  ",
                "=== === === === === === === === ===",
                "named                                  ",
                "=================== ===================",
                "1                   2                  "), text());
        // The second table was never ended, so starting another must fail.
        assertThrows(IllegalStateException.class, () -> writer.startTable(new ColumnInfo("next")));
    }
}
