package com.cs.canalyzer.print.printing;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;

/**
 * Prints a cell's value as one line of text, aligned inside its cell as SwingConstants says:
 * LEFT, CENTER (0) or RIGHT. Subclasses change how the value is turned into text.
 */
public class DefaultCellPrinter implements CellPrinter {

    /**
     * Any value other than CENTER or RIGHT leaves the text at the cell's left edge.
     */
    private int align;

    public DefaultCellPrinter(int align) {
        this.align = align;
    }

    /**
     * the text printed for the value; null prints nothing
     */
    protected String format(Object value) {
        return value == null ? "" : value.toString();
    }

    public float getHeight(Font font, Object value, FontRenderContext frc) {
        return font.getLineMetrics(format(value), frc).getHeight();
    }

    public float getWidth(Font font, Object value, FontRenderContext frc) {
        return (float) font.getStringBounds(format(value), frc).getWidth();
    }

    /**
     * The text is clipped to the cell, so a value wider than its cell does not run into the next
     * one.
     */
    public void print(Graphics2D g, Font font, Object value, Rectangle2D cell) {
        String text = format(value);
        FontRenderContext frc = g.getFontRenderContext();
        double x = cell.getX();
        if (align == SwingConstants.CENTER) {
            // E.g. a 100-wide cell and 60-wide text give an offset of 20; text wider than the cell
            // gives a negative offset and is cut on both sides.
            x += (cell.getWidth() - getWidth(font, value, frc)) / 2;
        } else if (align == SwingConstants.RIGHT) {
            x += cell.getWidth() - getWidth(font, value, frc);
        }
        Shape oldClip = g.getClip();
        // clip intersects with the clip already set, so a cell never widens the caller's clip.
        g.clip(cell);
        g.setFont(font);
        // A baseline at the cell top plus the ascent puts the top of the text on the cell's top
        // edge.
        g.drawString(text, (float) x, (float) (cell.getY() + font.getLineMetrics(text, frc).getAscent()));
        g.setClip(oldClip);
    }
}
