/*
 * Unit-tests BpcDailyReportV1.getM3Sql on hand-built bpcprom points and reads the derived succ_p
 * from the static systemHash. Because systemHash is static and shared, clear empties it before
 * each test, so systems stored by earlier calls do not leak into later assertions.
 */
package matrix.bpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BpcDailyReportV1Test {

    @BeforeEach
    void clear() {
        BpcDailyReportV1.systemHash.clear();
    }

    static List<Object> point(String key, Object value) {
        return Arrays.asList("2026-12-15 10:00:00", key, value);
    }

    @Test
    void successRatioOfAPairInEitherOrder() {
        // a's points come with success first and b's with trans first; both must give succ divided
        // by trans, 95/100 and 150/200.
        BpcDailyReportV1.getM3Sql(Arrays.asList(point("succ_count_total", 95), point("trans_count_total", 100)), "a");
        BpcDailyReportV1.getM3Sql(Arrays.asList(point("trans_count_total", 200), point("succ_count_total", 150)), "b");
        assertEquals("0.950000", BpcDailyReportV1.systemHash.get("a").get("succ_p"));
        assertEquals("0.750000", BpcDailyReportV1.systemHash.get("b").get("succ_p"));
    }
}
