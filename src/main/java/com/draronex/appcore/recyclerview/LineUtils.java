/*
 * Static helpers for the chart scale: they round bounds to multiples of five, fix the scale at
 * five intervals, and build powers of ten from a digit count.
 */
package com.draronex.appcore.recyclerview;

import com.draronex.diagnostic.fwcom.BigDecimalUtils;

import java.math.BigDecimal;

public final class LineUtils {
    /**
     * A positive min counts as 0: (45, 0) gives 9 and (45, -10) gives 11.
     */
    public static float getAverageReal(float max, float min) {
        return (max - (min > 0 ? 0 : min)) / calculateNumberReal(max, min);
    }

    /**
     * Steps up by one until the remainder by five is zero; the first step also truncates the
     * fraction, so 42.3 becomes 43 and then 45.
     */
    public static float getMaxValue(float data) {
        int tempDecimal = 0;
        BigDecimal big = BigDecimalUtils.creatBigDecimal(data);
        while (BigDecimalUtils.compare(BigDecimalUtils.divideAndRemainder(big, "5")[1], BigDecimal.ZERO) != 0) {
            big = BigDecimalUtils.add(big, "1");
            if (tempDecimal == 0) {
                tempDecimal = 1;
                big = BigDecimalUtils.creatBigDecimal(big.intValue());
            }
        }
        return big.floatValue();
    }

    /**
     * The same steps downward: 3 becomes 0 and -7 becomes -10.
     */
    public static float getMinValue(float data) {
        int tempDecimal = 0;
        BigDecimal big = BigDecimalUtils.creatBigDecimal(data);
        while (BigDecimalUtils.compare(BigDecimalUtils.divideAndRemainder(big, "5")[1], BigDecimal.ZERO) != 0) {
            big = BigDecimalUtils.sub(big, "1");
            if (tempDecimal == 0) {
                tempDecimal = 1;
                big = BigDecimalUtils.creatBigDecimal(big.intValue());
            }
        }
        return big.floatValue();
    }


    //计算需要多少个标线
    public static int calculateNumberReal(float max, float min) {
        // Always five intervals, matching the six ticks drawn per axis.
        return 5;
    }

    /**
     * Returns 10^(type-1): 1 gives 1, 3 gives 100, and zero or less gives 1.
     */
    public static long getInt(int type) {
        StringBuilder str = new StringBuilder();
        str.append("1");
        for (int i = 0; i < type - 1; i++) {
            str.append("0");
        }
        long number = Long.parseLong(str.toString());
        str.setLength(0);
        return number;
    }
}
