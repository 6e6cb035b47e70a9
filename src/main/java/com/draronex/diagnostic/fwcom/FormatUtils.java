/*
 * Builds a DecimalFormat with English symbols, so a pattern such as 0.00 formats 3.5 as 3.50
 * whatever the device locale.
 */
package com.draronex.diagnostic.fwcom;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatUtils {

    public static final DecimalFormat getDecimalFormat(String decimal) {
        return new DecimalFormat(decimal, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

}
