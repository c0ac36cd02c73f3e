package oracle.hadoop.utils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;

/**
 * Renders DocumentWriter calls as plain text on out. Table layout state lives between startTable
 * and endTable, so only one table can be open at a time.
 */
public class TextDocumentWriter extends DocumentWriter {

    private int listLevel;
    private int currentTblColumn;
    private int[] currentTblColumnWidthsInChars;
    private DocumentWriter.ALIGNMENT[] columnJustifications;
    private char[] columnRightBorder;
    private final ArrayList<CharSequence> listIndents = new ArrayList<>();

    public TextDocumentWriter(PrintStream out) {
        super(out);
        // Index 0 is the indent for no list. Index 1 is the two-space unit that each deeper level
        // appends.
        listIndents.add("");
        listIndents.add("  ");
    }

    @Override
    public void startSection(CharSequence title, int level, ALIGNMENT alignment) {
        out.println();
        int offset = 0;
        int tableWidth = getTableWidth();
        switch (alignment) {
            case CENTER:
                // With width 120 and a 20-character title, the offset is 50. A title wider than
                // the table gives a negative offset, so no indent is written.
                offset = (tableWidth - title.length())/2;
                break;
            case RIGHT:
                offset = tableWidth - title.length();
                break;
            default:
        }
        for (int i = 0; i < offset; i++) out.append(' ');
        out.println(title);
        // Only levels 1 and 2 get an underline: '=' for level 1 and '-' for level 2.
        if (level>2) return;
        char uline;
        if (level==1) {
            uline = '=';
        } else {
            uline = '-';
        }
        // The underline repeats the title's offset so that it sits exactly under the title.
        for (int i = 0; i < offset; i++) out.append(' ');
        for (int i = 0; i < title.length(); i++) out.append(uline);
        out.println();
    }

    @Override
    public void writeParagraph(CharSequence para) {
        out.println();
        out.println(para);
    }

    @Override
    public void writeVerbatim(CharSequence text) {
        out.print(text);
    }

    @Override
    public void startList() {
        listLevel++;
        // Each level's indent is built once, on first use, from the previous level plus the unit.
        // For example, level 2 becomes four spaces.
        if (listIndents.size() == listLevel) {
            listIndents.add(listIndents.get(listLevel-1)+""+listIndents.get(1));
        }
    }

    @Override
    public void addListItem(CharSequence li) {
        if (listLevel<=0) throw new IllegalStateException("No list currently open");
        out.append(listIndents.get(listLevel));
        out.println(li.toString().replaceAll("\\R", " "));
    }

    @Override
    public void addListItem(CharSequence property, CharSequence value) {
        // Renders as "property\t= value" at the current list indent.
        StringBuilder sb = new StringBuilder(property);
        sb.append("\t= ");
        sb.append(value);
        addListItem(sb.toString());
    }

    @Override
    public void endList() {
        listLevel--;
    }

    /**
     * Lets header printing treat a single column and a group of columns alike. getColumnCount
     * tells which column's right border closes the cell.
     */
    private interface ColumnEntity {
        CharSequence getName();
        ALIGNMENT getAlignment();
        int getWidthInChars();
        int getColumnCount();
    }

    private class ColumnWrapper implements ColumnEntity {
        final ColumnInfo col;
        final int widthInChars;

        public ColumnWrapper(ColumnInfo col, int widthInChars) {
            this.widthInChars = widthInChars;
            this.col = col;
        }

        public CharSequence getName() {
            return col.name;
        }

        public ALIGNMENT getAlignment() {
            return col.alignment;
        }

        public int getWidthInChars() {
            return widthInChars;
        }

        public int getColumnCount() {
            return 1;
        }
        
    }

    private class ColumnGroupWrapper implements ColumnEntity {
        
        final ColumnGroupInfo group;
        final int widthInChars;

        public ColumnGroupWrapper(ColumnGroupInfo group, int widthInChars) {
            this.widthInChars = widthInChars;
            this.group = group;
        }

        public CharSequence getName() {
            return group.name;
        }

        public ALIGNMENT getAlignment() {
            return group.alignment;
        }

        public int getWidthInChars() {
            return widthInChars;
        }

        /**
         * A group spans all of its columns, so the group's border is the one after its last
         * column.
         */
        public int getColumnCount() {
            return group.cols.length;
        }
        
    }

    /**
     * Print the table header lines such that each ColumnEntity occupies lines as much as possible.
     * If space is not sufficient in a line, the descriptor (header entity) will be wrapped to the next line
     * Both column groups and columns are treated as ColumnEntities.
     * Split the header if its length is greater than the corresponding column width.
     * Split the elements by blank spaces
     * @param headerCells columns (or column groups) to print table header for.
     */
    private void printTableHeaderLines(ColumnEntity[] headerCells) {
        int n = headerCells.length;
        ArrayList<Queue<CharSequence>> colHeaderLines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            ColumnEntity headerCell = headerCells[i];
            CharSequence name = (headerCell.getName() == null) ? "" : headerCell.getName();
            int maxLen = headerCell.getWidthInChars();
            Queue<CharSequence> q = new LinkedList<>();
            // A name that fits is one line. A longer name is split at whitespace and packed
            // greedily, one line per queue entry.
            if (name.length() <= maxLen) {
                q.add(name);
            } else {
                // split the name into tokens and pack as many as possible in each line
                StringTokenizer st = new StringTokenizer(name.toString());
                StringBuffer headerCellLine = new StringBuffer(maxLen);
                while (st.hasMoreTokens()) {
                    String currentWord = st.nextToken();
                    if (currentWord.length() <= maxLen) {
                        // word is good size
                        boolean whiteSpaceRequired = (headerCellLine.length() != 0);
                        if (headerCellLine.length() + currentWord.length() + (whiteSpaceRequired?1:0) <= maxLen) {
                            if (whiteSpaceRequired) {
                                headerCellLine.append(' ');
                            }
                            headerCellLine.append(currentWord);
                        } else {
                            // we need a new line
                            q.add(headerCellLine);
                            headerCellLine = new StringBuffer(maxLen);
                            headerCellLine.append(currentWord);
                        }
                    } else {
                        // word is too long
                        if (headerCellLine.length() != 0 && headerCellLine.length() < maxLen-1) {
                            // separate with space if current line is not full
                            headerCellLine.append(' ');
                        } else if (headerCellLine.length() != 0) {
                            // no room for a space and a character: the long word starts a new line
                            q.add(headerCellLine);
                            headerCellLine = new StringBuffer(maxLen);
                        }
                        // A word longer than the cell is cut into width-sized pieces. With width
                        // 5, "abcdefgh" becomes "abcde" and "fgh". Each piece, including the last,
                        // is flushed, so the next word starts on a new line.
                        for (int start = 0; start<currentWord.length(); ) {
                            int len = Math.min(maxLen - headerCellLine.length(), currentWord.length() - start);
                            if (len>0) headerCellLine.append(currentWord.subSequence(start, start+len));
                            start += len;
                            q.add(headerCellLine);
                            headerCellLine = new StringBuffer(maxLen);
                        }
                    }
                }
                if (headerCellLine.length() > 0) {
                    q.add(headerCellLine);
                }
            }
            colHeaderLines.add(q);
        }
        boolean needAnotherLine;
        do {
            needAnotherLine = false;
            int colsSoFar = 0;
            for (int i=0; i<n; i++) {
                ColumnEntity headerCell = headerCells[i];
                colsSoFar += headerCell.getColumnCount();
                // colsSoFar-1 is the last column covered by this entity. Its border separates this
                // entity from the next one.
                char delim = columnRightBorder[colsSoFar-1];
                Queue<CharSequence> wordQ = colHeaderLines.get(i);
                // A cell whose lines run out earlier than its neighbours' is padded blank, so
                // later cells keep their positions.
                if (wordQ.isEmpty()) {
                    // nothing to print for this cell. fill in blank
                    addTableItem("", headerCells[i].getWidthInChars(), ALIGNMENT.LEFT, delim, i, n);
                } else {
                    addTableItem(wordQ.remove(), headerCells[i].getWidthInChars(),
                            headerCell.getAlignment(), delim, i, n);
                    if (!wordQ.isEmpty()) {
                        // printed a word, but there are still items in the queue
                        // so there will be another line
                        // printing 'horizontal line' must be done once all columns have no more items to print
                        needAnotherLine = true;
                    }
                }
            }
            // finished print the current row. Move to the next
        } while (needAnotherLine);
        // The rule is drawn once, after every cell's queue is empty. The group widths include
        // separators, so group rows line up with this per-column rule.
        addTableHLine();
    }

    /**
     * Make each horizontal line just long enough to include the columns.
     * @param lengths array of line character lengths to print.
     * Currently, only a single dimension is supported.
     */
    public void addTableHLine(int[] lengths) {
        // Each length is written through addTableItem(ti), which advances the current column. One
        // entry per column therefore gives a full row ending in a newline.
        for (int i=0; i<lengths.length; i++) {
            int length = lengths[i];
            StringBuffer hlsb = new StringBuffer(length);
            for (int j=0; j<length; j++) hlsb.append('=');
            addTableItem(hlsb);
        }
    }

    @Override
    public void addTableHLine() {
        addTableHLine(currentTblColumnWidthsInChars);
    }

    @Override
    public void addTableItem(CharSequence ti) {
        // The column index cycles back to 0 after the last column. Successive calls fill a row
        // left to right.
        currentTblColumn = addTableItem(
                ti,
                currentTblColumnWidthsInChars[currentTblColumn],
                columnJustifications[currentTblColumn],
                columnRightBorder[currentTblColumn],
                currentTblColumn,
                columnJustifications.length);
    }

    /**
     * Returns the next entity index, wrapped to 0 after the last one. The last entity of a row
     * ends the line instead of writing its delimiter.
     */
    public int addTableItem(CharSequence ti, int widthInChars, ALIGNMENT alignment, char delim, int colEntityIndex, int maxEntity) {
        int len = ti.length();
        if (len <= widthInChars) {
            int lpad = 0;
            switch (alignment) {
                case CENTER:
                    // With width 10 and length 3, centering writes 3 spaces before and 4 after.
                    // Text wider than the cell is cut to the width.
                    lpad = (widthInChars - len)/2;
                    break;
                case RIGHT:
                    lpad = widthInChars - len;
                    break;
                default:
            }
            for (int p =0; p<lpad; p++) out.append(' ');
            out.append(ti);
            for (int p=lpad+len; p<widthInChars; p++) out.append(' ');
        } else {
            out.append(ti.subSequence(0, widthInChars));
        }
        if (++colEntityIndex >= maxEntity) {
            colEntityIndex = 0;
            out.println();
        } else {
            out.append(delim);
        }
        return colEntityIndex;
    }

    @Override
    public void endTable() {
        // Clearing these fields is what lets the next startTable pass its nested-table check.
        currentTblColumnWidthsInChars = null;
        columnJustifications = null;
    }

    // TODO: make configurable
    public static final int DEFAULT_TABLE_WIDTH = 120;

    public int getTableWidth() {
        return DEFAULT_TABLE_WIDTH;
    }

    /** Table structure is set on this call; nested tables are not supported, so endTable() must be
     * called before the next table is started.
     * A text document has no inherent layout. Column widths are derived from the column width weights
     * so that the line lengths stay equal to this.getTableWidth().
     * Columns are separated by getTableColumnDelimiter(); the last column of each column group
     * is followed by getTableColumnGroupDelimiter().
     * Group and column names, if any, are printed as header lines.
     */
    @Override
    public void startTable(ColumnGroupInfo... columnGroups) {
        // Either array still being set means an earlier table was not ended.
        if (currentTblColumnWidthsInChars != null || columnJustifications != null) {
            throw new IllegalStateException("Nested Tables not supported. Call endTable() first.");
        }
        int nCols = 0;
        for (ColumnGroupInfo group : columnGroups) nCols += group.cols.length;
        columnRightBorder = new char[nCols];
        char colDelim = getTableColumnDelimiter();
        for (int i=0; i<nCols; i++) columnRightBorder[i] = colDelim;
        ColumnInfo[] allCols = null;
        char groupDelim = getTableColumnGroupDelimiter();
        // With one group, its column array is used directly. Multiple groups are flattened in
        // order, and the last column of each group takes the group delimiter.
        if (columnGroups.length == 1) {
            // We do not use column groups.
            // The last column gets the group delimiter as its right border
            allCols = columnGroups[0].cols;
            columnRightBorder[nCols - 1] = groupDelim;
        } else {
            allCols = new ColumnInfo[nCols];
            int soFar = 0;
            for (ColumnGroupInfo group : columnGroups) {
                System.arraycopy(group.cols, 0, allCols, soFar, group.cols.length);
                soFar += group.cols.length;
                columnRightBorder[soFar-1] = groupDelim;
            }
        }

        currentTblColumnWidthsInChars = new int[nCols];

        columnJustifications = new ALIGNMENT[nCols];
        for (int i = 0; i < nCols; i++) {
            columnJustifications[i] = allCols[i].alignment;
        }

        // get character width for each column
        int availableSpaceInChars = getTableWidth() - nCols + 1;
        float weightSum = 0;
        for (int i =0; i<nCols; i++) weightSum += allCols[i].widthWeight;
        for (int i = 0; i < nCols; i++) {
            float columnWeight = allCols[i].widthWeight;
            // nCols-1 delimiters of one character each come out of the width first. With width 120
            // and weights 1,1,2, 118 characters are shared as 29, 29 and 59. Because widths are
            // rounded down, this row totals 119.
            currentTblColumnWidthsInChars[i] = (int)(((columnWeight*availableSpaceInChars)/weightSum));
        }
        currentTblColumn = 0;

        boolean printGroupNames = false;
        boolean printColNames = false;
        for (ColumnGroupInfo group : columnGroups) {
            if (group.name!=null) printGroupNames = true;
            for (ColumnInfo col : group.cols) {
                if (col.name!=null) printColNames = true;
            }
        }
        if (printGroupNames) {
            ColumnEntity[] groupEntities = new ColumnEntity[columnGroups.length];
            int colsSoFar = 0;
            for (int i=0; i<columnGroups.length; i++) {
                ColumnGroupInfo group = columnGroups[i];
                // find column group width dynamically!
                int colsInGroup = columnGroups[i].cols.length;
                // sum of individual columns + 1*(colsInGroup-1)
                int sum = colsInGroup-1;
                // A group's width is its columns plus the delimiters between them. Two
                // 29-character columns give 59.
                for (int j=0; j<colsInGroup; j++) {
                    sum += currentTblColumnWidthsInChars[colsSoFar++];
                }
                groupEntities[i] = new ColumnGroupWrapper(group, sum);
            }
            printTableHeaderLines(groupEntities);
        }
        // Column names are printed if any column has one. Columns without a name get blank header
        // cells.
        if (printColNames) {
            ColumnEntity[] colEntities = new ColumnEntity[allCols.length];
            for (int i=0; i<allCols.length; i++) {
                colEntities[i] = new ColumnWrapper(allCols[i], currentTblColumnWidthsInChars[i]);
            }
            printTableHeaderLines(colEntities);
        }
    }

    /**
     * Both delimiters default to a space. Subclasses can override them to draw visible borders.
     */
    protected char getTableColumnDelimiter() {
        return ' ';
    }

    protected char getTableColumnGroupDelimiter() {
        return ' ';
    }

}
