/*
 * Arithmetic helpers that take strings and return strings, using float or BigDecimal.
 */
package utils;

import java.math.BigDecimal;

public class MathFormulaUtil {

    public static String formatByString(String v1, String v2) {
        Float tmp = (Float.parseFloat(v1) / Float.parseFloat(v2));
        // Results of 1 or more round to whole numbers and smaller ones keep six decimals: 7/2
        // gives "4" and 1/3 gives "0.333333".
        return (tmp >= 1) ? String.format("%.0f", tmp) : String.format("%.6f", tmp);
    }

    public static String ComputeSting(String v1, String v2) {
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);
        return bd1.add(bd2).toString();
    }

    public static String DivisionSting(String v1, String v2, int n) {
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);
        // With n=2, 1/3 gives 0.33 and -1/3 gives -0.34, and a zero divisor throws
        // ArithmeticException.
        return bd1.divide(bd2, n, BigDecimal.ROUND_FLOOR).toString(); //保留n位小数(向负无穷方向舍入)
    }

    public static String CompareString(String v1, String v2) {
        return (Float.parseFloat(v1) > Float.parseFloat(v2)) ? v1 : v2;
    }

}
