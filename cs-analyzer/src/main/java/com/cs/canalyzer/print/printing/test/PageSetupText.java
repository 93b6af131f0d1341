/*
 * Prints a single test page with one localized string drawn at (100, 100).
 */
package com.cs.canalyzer.print.printing.test;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ResourceBundle;

public class PageSetupText implements Printable {

    @Override
    public int print(Graphics g, PageFormat pf, int pageNum) throws PrinterException {
        // Page indexes start at 0, so only the first page is drawn; any later index returns
        // NO_SUCH_PAGE and printing stops.
        if (pageNum < 1) {
            g.drawString(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Test"), 100, 100);
            return Printable.PAGE_EXISTS;
        } else {
            return Printable.NO_SUCH_PAGE;
        }
    }
}
