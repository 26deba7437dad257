/*
 * Pins the rounding and comparison rules of MathFormulaUtil's string arithmetic. formatByString
 * gives 300/100 as 3 but 95/100 as 0.950000. DivisionSting rounds toward negative infinity, so
 * -2/3 to six places is -0.666667. CompareString compares numerically, so 10 beats 9 in either
 * order. ComputeSting adds decimals exactly, so 0.1+0.2 is 0.3.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MathFormulaUtilTest {

    @Test
    void formatByStringRoundsRatiosFromOneUpAndKeepsSixDecimalsBelow() {
        assertEquals("3", MathFormulaUtil.formatByString("300", "100"));
        assertEquals("0.950000", MathFormulaUtil.formatByString("95", "100"));
    }

    @Test
    void divisionRoundsTowardNegativeInfinity() {
        assertEquals("0.666666", MathFormulaUtil.DivisionSting("2", "3", 6));
        assertEquals("-0.666667", MathFormulaUtil.DivisionSting("-2", "3", 6));
    }

    @Test
    void compareKeepsTheLargerNumberNotTheLargerText() {
        assertEquals("10", MathFormulaUtil.CompareString("9", "10"));
        assertEquals("10", MathFormulaUtil.CompareString("10", "9"));
    }

    @Test
    void computeAddsDecimalsExactly() {
        assertEquals("0.3", MathFormulaUtil.ComputeSting("0.1", "0.2"));
    }
}
