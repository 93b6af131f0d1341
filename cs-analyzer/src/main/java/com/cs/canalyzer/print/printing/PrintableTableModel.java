package com.cs.canalyzer.print.printing;

/**
 * PrintableTableModel
 * com.cs.canalyzer.print.printing
 *
 * @type interface
 *
 * Interface that makes a table model printable.
 */
public interface PrintableTableModel {
    /**
     * tells whether column i should be left out when printing
     */
    public boolean hideColumn(int i);

    /**
     * should return value for table cell located at ane r number row and
     * c number column
     */
    public Object valueAt(int r, int c);

    /**
     * return number of rows in table
     */
    public int numberOfRows();

    /**
     * return number of columns in table
     */
    public int numberOfColumns();

    /**
     * return object providing printing techique for specific column
     */
    public CellPrinter getCellPrinter(int col);

    /**
     * return object providing printing techique for specific header cell
     */

    public CellPrinter getHeaderPrinter(int col);

    /**
     * return title for table
     */
    public String getTitle();

    /**
     * return header value for col column
     */
    public Object headerForColumn(int col);
}
