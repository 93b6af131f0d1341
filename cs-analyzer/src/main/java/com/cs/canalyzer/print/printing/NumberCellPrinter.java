package com.cs.canalyzer.print.printing;

import java.text.Format;
import java.text.NumberFormat;

/**
 * este obiect e un cell printer pentru celule de tip number
 *
 */
public class NumberCellPrinter extends DefaultCellPrinter {
    //formatul celulei
    private static Format format = NumberFormat.getInstance();

    /**
     * Package-private, so only classes in this package can create it; the 0 is passed unchanged to
     * the DefaultCellPrinter constructor.
     */
    NumberCellPrinter() {
        super(0);
    }

    /**
     * The static format is shared by all instances; formats the value with the default locale's
     * number grouping and decimal symbols.
     */
    @Override
    protected String format(Object value){
        return format.format(value);
    }    

}
