/*
 * Decimal arithmetic helpers built on BigDecimal, mostly overloads taking String, double or
 * BigDecimal operands. String inputs go through creatBigDecimal, which checks them against the
 * isNumber pattern and substitutes zero for anything that fails, so malformed text never throws
 * but counts as 0. double inputs are converted through Double.toString, so 0.1 becomes exactly 0.1
 * rather than its binary expansion. The divide overloads check for a zero divisor before calling
 * BigDecimal.
 */
package com.draronex.diagnostic.fwcom;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BigDecimalUtils {
    //默认除法运算精度
    private	static final int DEF_DIV_SCALE = 2;

    //创建BigDecimal
    public static BigDecimal creatBigDecimal(String value){
        // isNumber trims before matching, so " 12.5 " passes and becomes 12.5, while "abc", "1e5"
        // or null become 0.
        value = BigDecimalUtils.isNumber(value) ? value.trim() : "0";
        return new BigDecimal(value);
    }

    public static BigDecimal creatBigDecimal(float value){
        return new BigDecimal(value);
    }
    public static BigDecimal creatBigDecimal(double value){
        // new BigDecimal(double) keeps the exact binary value, so 0.1 gives
        // 0.1000000000000000055511151231257827..., unlike the double overloads of add, sub,
        // multiply and divide, which go through Double.toString.
        return new BigDecimal(value);
    }
    public static BigDecimal creatBigDecimal(int value){
        return new BigDecimal(value);
    }
    public static BigDecimal creatBigDecimal(long value){
        return new BigDecimal(value);
    }

    //value是否在最小和最大之间
    public static boolean isBetween(BigDecimal value, String min, String max){
        BigDecimal minBigDecimal = creatBigDecimal(min);
        BigDecimal maxBigDecimal = creatBigDecimal(max);
        // Both bounds are inclusive, and an unparsable min or max counts as 0, so bounds "x" and
        // "10" check the range 0..10.
        if (value.compareTo(minBigDecimal) >= 0 && value.compareTo(maxBigDecimal) <= 0)
            return true;
        else
            return false;
    }

    //value是否在最小和最大之间
    public static boolean isBetween(String value, String min, String max){
        BigDecimal old = creatBigDecimal(value);
        BigDecimal minBigDecimal = creatBigDecimal(min);
        BigDecimal maxBigDecimal = creatBigDecimal(max);
        if (old.compareTo(minBigDecimal) >= 0 && old.compareTo(maxBigDecimal) <= 0)
            return true;
        else
            return false;
    }

    //提供精确加法计算的add方法
    public static String add(String v1, String v2) {
        return creatBigDecimal(v1).add(creatBigDecimal(v2)).toString();
    }

    //提供精确减法计算的sub方法
    public static BigDecimal sub(String v1, String v2) {
        BigDecimal value = creatBigDecimal(v1).subtract(creatBigDecimal(v2));
        // The difference is rounded half-up to DEF_DIV_SCALE decimals: "1.005" minus "0" gives
        // 1.01, and "3" minus "1" gives 2.00. sub2 returns the unrounded difference as text
        // instead.
        return value.setScale(DEF_DIV_SCALE, RoundingMode.HALF_UP);
    }

    public static String sub2(String v1, String v2) {
        return creatBigDecimal(v1).subtract(creatBigDecimal(v2)).toString();
    }

    //提供精确加法计算的add方法
    public static BigDecimal add(double v1,double v2){
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.add(b2);
    }

    //提供精确加法计算的add方法
    public static BigDecimal add(BigDecimal v1, BigDecimal v2){
        return v1.add(v2);
    }

    //提供精确加法计算的add方法
    public static BigDecimal add(BigDecimal v1, String v2){
        return v1.add(creatBigDecimal(v2));
    }

    /**
     * 提供精确减法计算的sub方法
     * @param v1 被减数
     * @param v2	减数
     * @return	两个参数的差
     */
    public static BigDecimal sub(double v1,double v2){
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.subtract(b2);
    }

    /**
     * 提供精确减法计算的sub方法
     * @param v1 被减数
     * @param v2	减数
     * @return	两个参数的差
     */
    public static BigDecimal sub(BigDecimal v1, BigDecimal v2){
        return v1.subtract(v2);
    }
    public static BigDecimal sub(BigDecimal v1, int v2){
        return v1.subtract(new BigDecimal(v2));
    }
    //提供精确减法计算的sub方法
    public static BigDecimal sub(BigDecimal v1, String v2){
        return v1.subtract(creatBigDecimal(v2));
    }

    /**
     * 提供精确乘法计算的multiply方法
     * @param v1 被乘数
     * @param v2	乘数
     * @return	两个参数的积
     */
    public static Double multiply(double v1,double v2){
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // The product is computed exactly and only then turned back into a double, so 0.1 times 3
        // gives 0.3 rather than 0.30000000000000004.
        return b1.multiply(b2).doubleValue();
    }

    /**
     * 提供精确乘法计算的multiply方法
     * @param v1 被乘数
     * @param v2	乘数
     * @return	两个参数的积
     */
    public static BigDecimal multiply(BigDecimal v1, BigDecimal v2){

        return v1.multiply(v2);
    }

    /**
     * 提供精确乘法计算的multiply方法
     * @param v1 被乘数
     * @param v2	乘数
     * @return	两个参数的积
     */
    public static BigDecimal multiply(String v1, String v2){
        BigDecimal b1 = creatBigDecimal(v1);
        BigDecimal b2 = creatBigDecimal(v2);
        return b1.multiply(b2);
    }

    /**
     * 提供(相对)精确的除法运算方法divide
     * @param v1 被除数
     * @param v2	除数
     * @return 两个参数的商
     * @throws IllegalArgumentException
     */
    public static BigDecimal divide(BigDecimal v1,BigDecimal v2){
        BigDecimal b2 = new BigDecimal("0");
        // compareTo is used instead of equals so that 0.00 and 0 both count as zero; equals would
        // also compare scale.
        if (v2.compareTo(b2) == 0){
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        // Without a scale, BigDecimal.divide needs an exactly terminating result and throws
        // ArithmeticException otherwise: 1 divided by 4 gives 0.25, while 1 divided by 3 throws.
        return v1.divide(v2);
    }

    /**
     * 提供(相对)精确的除法运算方法divide
     * @param v1 被除数
     * @param v2	除数
     * @return 两个参数的商
     * @throws IllegalAccessException
     */
    public static Double divide(double v1,double v2) throws IllegalAccessException{
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));

        if (b2.compareTo(new BigDecimal("0")) == 0){
            throw new IllegalAccessException("The scale must be a positive integer or zero");
        }else{
            // The quotient is rounded half-up to 10 decimal places before conversion to double, so
            // 2 divided by 3 becomes 0.6666666667.
            return b1.divide(b2,10,BigDecimal.ROUND_HALF_UP).doubleValue();
        }
    }
    public static BigDecimal[] divideAndRemainder(String v1, String v2){
        BigDecimal b1 = creatBigDecimal(v1);
        BigDecimal b2 = creatBigDecimal(v2);
        // Returns the integer-truncated quotient and the remainder, so "7.5" and "2" give 3 and
        // 1.5. A zero or unparsable divisor becomes 0, and BigDecimal then throws
        // ArithmeticException.
        return b1.divideAndRemainder(b2);
    }
    public static BigDecimal[] divideAndRemainder(BigDecimal v1, String v2){
        return v1.divideAndRemainder(creatBigDecimal(v2));
    }
    /**
     * 提供(相对)精确的除法运算方法divide
     * @param v1 被除数
     * @param v2	除数
     * @return 两个参数的商
     * @throws IllegalAccessException
     */
    public static BigDecimal divide(String v1, String v2) throws IllegalAccessException{
        BigDecimal b1 = creatBigDecimal(v1);
        BigDecimal b2 = creatBigDecimal(v2);

        if (b2.compareTo(new BigDecimal("0")) == 0){
            throw new IllegalAccessException("The scale must be a positive integer or zero");
        }else{
            // Unlike the double overload, the 10-decimal result stays a BigDecimal, so 1 divided
            // by 3 gives 0.3333333333 with scale 10.
            return b1.divide(b2,10,BigDecimal.ROUND_HALF_UP);
        }
    }

    public static int compare(double v1,double v2){
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // Compares by numeric value and ignores scale, so 2.0 and 2 compare equal.
        return b1.compareTo(b2);
    }

    public static int compare(String v1, String v2){
        BigDecimal b1 = creatBigDecimal(v1);
        BigDecimal b2 = creatBigDecimal(v2);
        return b1.compareTo(b2);
    }

    public static int compare(BigDecimal v1, BigDecimal v2){
        return v1.compareTo(v2);
    }

    /**
     * Accepts an optional leading minus, at least one digit, an optional dot and trailing digits.
     * "-3", "12." and "0.50" match, while ".5", "+1", "1e5" and "1,000" do not.
     */
    private static Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");

    public static boolean isNumber(String str){
        if (TextUtils.isEmpty(str))
            return false;
        str = str.trim();
        Matcher match=pattern.matcher(str);
        if(!match.matches())
            return false;
        return true;
    }
}
