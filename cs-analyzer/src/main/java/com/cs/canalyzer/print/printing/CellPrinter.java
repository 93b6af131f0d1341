package com.cs.canalyzer.print.printing;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * CellPrinter
 * com.cs.canalyzer.print.printing
 *
 * @type interface
 *
 * Prints the value of one table cell: it tells the room the value needs in a font and draws it
 * into the rectangle of its cell.
 */
public interface CellPrinter {

    /**
     * height of one line holding the value in the font
     */
    public float getHeight(Font font, Object value, FontRenderContext frc);

    /**
     * width of the value written in the font
     */
    public float getWidth(Font font, Object value, FontRenderContext frc);

    /**
     * draws the value into the cell's rectangle
     */
    public void print(Graphics2D g, Font font, Object value, Rectangle2D cell);
}
