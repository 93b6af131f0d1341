package com.cs.canalyzer.print.printing;

import java.awt.Container;

/**
 * The reportPrinter com.cs.canalyzer.print.printing
 *
 * @type interface <code>ReportPrinter</code> provides the information
 * needed for printing the corresponding statistics and graphics.
 *
 */
public interface ReportPrinter {

    // <editor-fold defaultstate="collapsed" desc="Report Comments">
    /*
     * To add some useful information on the comments page of reports.
     */
    public String getCommentPageTitle();

    /**
     * Text printed on the comments page under the title returned by getCommentPageTitle.
     */
    public String getCommentPageBodyText();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Instant Printer">
    /*
     * Data used for printing daily statistics and graphs.
     */
    public boolean hasDailyData();

    /**
     * Callers should only fetch the daily graphs and stats after hasDailyData returns true.
     */
    public Container[] getDailyGraphs();

    public Container[] getDailyStats();

    // </editor-fold>
}
