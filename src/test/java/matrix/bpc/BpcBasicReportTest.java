package matrix.bpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BpcBasicReportTest {

    @BeforeEach
    void clear() {
        BpcBasicReport.systemHash.clear();
    }

    // bpcrt point: time, seven other fields, then trans_count, succ_count, duration_avg, resp_count
    static List<Object> point(Object trans, Object succ, Object duration, Object resp) {
        return Arrays.asList("2026-12-15 10:00:00", 0, 0, 0, 0, 0, 0, 0, trans, succ, duration, resp);
    }

    @Test
    void pointsOfASystemAreSummedWithTheirMaximaAndCount() {
        BpcBasicReport.getM3Sql(Arrays.asList(point(100, 95, 2.5, 90), point(300, 290, 1.5, 280), point(200, 200, 3, 190)), "core");
        Map single = BpcBasicReport.systemHash.get("core");
        assertEquals("600", single.get("trans_count_total"));
        assertEquals("585", single.get("succ_count_total"));
        assertEquals("560", single.get("resp_count_total"));
        assertEquals("7.0", single.get("duration_avg"));
        assertEquals("3", single.get("duration_max"));
        assertEquals("300", single.get("day_peak"));
        assertEquals("3", single.get("num"));
    }
}
