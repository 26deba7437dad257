package matrix.pcl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import entity.PclEntry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import utils.FastJsonUtil;

class PclMonthlyReportTest {

    @BeforeEach
    void clear() {
        PclMonthlyReport.systemHash.clear();
    }

    static PclEntry run(String stime, String etime, Object consume) {
        return FastJsonUtil.toBean("{\"id\":\"pcl:nightly\",\"stime\":\"" + stime + "\",\"etime\":\"" + etime
                + "\",\"task_consume\":" + consume + "}", PclEntry.class);
    }

    @Test
    void runsOfAnIdMergeToEarliestStartLatestEndAndSummedConsume() {
        PclMonthlyReport.getPclMonthlyData(run("2026-12-15T03:00:00Z", "2026-12-15T04:00:00Z", 12), "pcl:nightly");
        PclMonthlyReport.getPclMonthlyData(run("2026-12-15T01:00:00Z", "2026-12-15T02:00:00Z", "7.5"), "pcl:nightly");
        PclMonthlyReport.getPclMonthlyData(run("2026-12-15T05:00:00Z", "2026-12-15T06:30:00Z", 0.5), "pcl:nightly");
        PclEntry merged = PclMonthlyReport.systemHash.get("pcl:nightly");
        assertEquals("2026-12-15T01:00:00Z", merged.getStime());
        assertEquals("2026-12-15T06:30:00Z", merged.getEtime());
        assertEquals("20.0", merged.getTask_consume());
    }
}
