package matrix.bpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
        BpcDailyReportV1.getM3Sql(Arrays.asList(point("succ_count_total", 95), point("trans_count_total", 100)), "a");
        BpcDailyReportV1.getM3Sql(Arrays.asList(point("trans_count_total", 200), point("succ_count_total", 150)), "b");
        assertEquals("0.950000", BpcDailyReportV1.systemHash.get("a").get("succ_p"));
        assertEquals("0.750000", BpcDailyReportV1.systemHash.get("b").get("succ_p"));
    }

    @Test
    void totalsContinueForANameAlreadyStored() {
        BpcDailyReportV1.getM3Sql(Arrays.asList(point("trans_count_total", 100), point("succ_count_total", 90),
                point("duration_avg", 2), point("resp_count_total", 80)), "pay");
        BpcDailyReportV1.getM3Sql(Arrays.asList(point("trans_count_total", 300), point("succ_count_total", 150),
                point("duration_avg", 4), point("resp_count_total", 100)), "pay");
        Map pay = BpcDailyReportV1.systemHash.get("pay");
        assertEquals("400", pay.get("trans_count_total"));
        assertEquals("240", pay.get("succ_count_total"));
        assertEquals("180", pay.get("resp_count_total"));
        assertEquals("6", pay.get("duration_avg"));
        assertEquals("4", pay.get("duration_max"));
        assertEquals("2", pay.get("num"));
        assertEquals("300", pay.get("day_peak"));
        assertEquals("1.400000", pay.get("succ_p"));
    }
}
