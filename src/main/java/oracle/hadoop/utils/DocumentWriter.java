package oracle.hadoop.utils;

import java.io.PrintStream;

/**
 * The document writer provides the interface needed to write structured 
 * text documents (i.e., sections, headers, tables and so on). Document writers
 * encapsulate and are passed an print stream. Each instance of a subclass 
 * creates output consistent with a given standard, such as Markdown.
 */
public abstract class DocumentWriter implements AutoCloseable
{
  public enum ALIGNMENT {LEFT, RIGHT, CENTER};
  
  /**
   * The target stream the document is written to.
   */
  protected final PrintStream out;
  
  /**
   * Constructs a writer for the given stream.
   * @param out the target stream
   */
  public DocumentWriter(final PrintStream out)
  {
    this.out = out;
  }

  /**
   * Given a level and section title, starts an output section.
   * @param sectionTitle the title of the section
   * @param level a section number
   * @param align text alignment
   */
  public abstract void startSection(final CharSequence sectionTitle, 
                                    final int          level,
                                    final ALIGNMENT    align); 
  
  /**
   * Given a level and section title, starts a left aligned output section.
   * @param sectionTitle the title of the section
   * @param level a section number, where one is the highest level
   */
  public void startSection(final CharSequence sectionTitle,
                           final int          level) {
    startSection(sectionTitle, level, ALIGNMENT.LEFT);
  }
  
  /**
   * Writes a paragraph of text with word and newline wrapping using a fixed 
   * width font (e.g., Courier).
   * @param s the paragraph of text or an empty string if printing a bare
   *   newline. <code>null</code> is not is not accepted.
   */
  public abstract void writeParagraph(final CharSequence s);
  
  /**
   * Writes a block of text using a fixed width font and without word or 
   * newline wrapping, e.g., in the manner of the HTML <code>pre</code> tag.
   * @param c the preformatted paragraph of text
   */
  public abstract void writeVerbatim(final CharSequence c);
  
  /**
   * Starts an unordered list.
   */
  public abstract void startList();
  
  /**
   * Adds one item to a list.
   * @param item A list item; New lines will be converted to spaces.
   */
  public abstract void addListItem(final CharSequence item);
  
  /**
   * Add List item to an unordered list.
   * @param item key item; New lines will be converted to spaces.
   * @param detail detail item; new lines will be converted to spaces.
   */
  public abstract void addListItem(final CharSequence item, final CharSequence detail);
  
  /**
   * Close an unordered list
   */
  public abstract void endList();
  
  /**
   * Information needed to format each column of a table.
   */
  public static class ColumnInfo
  {
    CharSequence name;
    ALIGNMENT alignment;
    float widthWeight;
    
    /**
     * Constructs an instance of this class
     * @param name column name
     * @param widthWeight relative width weight (default is one)
     * @param align column alignment
     */
    public ColumnInfo(final CharSequence name, 
                      final float widthWeight,
                      final ALIGNMENT align)
    {
      this.name      = name;
      this.alignment = align;
      this.widthWeight=widthWeight;
    }
    
    /**
     * Constructs an instance of this class with the default column width 
     * weight and content alignment properties.
     * @param name column name
     */
    public ColumnInfo(final CharSequence name)
    {
      this(name, 1.0f, ALIGNMENT.LEFT);
    }
  }
  
  
  /**
   * Information needed to format column headers and group names.
   */
  public static class ColumnGroupInfo
  {
    CharSequence name;
    ALIGNMENT    alignment;
    ColumnInfo[] cols;
    
    /**
     * Constructs an instance of this class
     * @param name group name
     * @param align group alignment
     * @param cols the columns that are part of this group.
     * @throws IllegalStateException if cols is null or has zero length
     */
    public ColumnGroupInfo(final CharSequence name, 
                           final ALIGNMENT align,
                           final ColumnInfo... cols    )
    {
      this.name      = name;
      this.alignment = align;
      if ( cols == null || cols.length == 0 )
        throw new IllegalStateException("Empty groups not allowed");
      
      this.cols      = cols;
    }
    
    /**
     * Constructs an instance of this class with the center alignment 
     * @param name group name
     * @param cols the columns that are part of this group.
     */
    public ColumnGroupInfo(final CharSequence name, 
                           final ColumnInfo... cols    ) 
    {
      this(name, ALIGNMENT.CENTER, cols);
    }
  }
  
  /**
   * Formats tables where the one table can optionally contain one or more 
   * groups of columns. For example, consider the case of a fictitious table 
   * named Letters with columns a, b, and c in the first group, A, and
   * d, e, and f in group B, followed uncategorized columns x, y, and z. The 
   * table marked up with group and column information is depicted below.
   * <pre>
   * A-----B------------x,y,z
   * a,b,c,d,e,f
   * a1,b1,c1,d1,e1,f1
   * a2,b2,c2,d2,e2,f2,,,,
   * 
   * </pre>
   * @param groups A grouping of related columns.
   */
  public abstract void startTable(final ColumnGroupInfo... groups);
  
  /**
   * Formats a table where there are no column groups acting as headers.
   * @param columns column information 
   */
  public void startTable(final ColumnInfo... columns) 
  {
    startTable(new ColumnGroupInfo(null, columns));
  }
  
  /**
   * Adds a horizontal line that separates columns or groups of columns from 
   * their headers. This method has to be called before the table is populated.  
   */
  public abstract void addTableHLine();
  
  /**
   * Adds an item to the column. Items are streamed across all columns with 
   * a hidden column variable that is reset whenever a new row is created.
   * 
   * @param item the table cell content
   */
  public abstract void addTableItem(final CharSequence item);
  
  /**
   * Ends a table and does some necessary book keeping.
   */
  public abstract void endTable();

  /**
   * Close the writer
   */
  @Override
  public void close()
  {
    out.close();
  }
}
