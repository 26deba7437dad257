/*
 * End-to-end tests that run each command-line job of StartApplication, and the report classes
 * directly, against an M3Server on loopback that is seeded from DATA, then read the stored rows
 * back over MQL. Each test gets a new server from start and loses it in stop, so inserts never
 * carry over between tests. output captures what a job prints, select sends one MQL statement
 * through Jedis, and assertConnectionsClosed waits until the server counts no open clients.
 */
package matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import m3.M3Server;
import matrix.bpc.BpcDailyReport;
import matrix.bpc.BpcDailyReportV1;
import matrix.pcl.PclMonthlyReport;
import matrix.systemName.ClassTableByID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

// Each job of ../shared/JOBS.md against the M3 stand-in on 127.0.0.1 (Asia/Shanghai, see pom.xml).
class JobsTest {
    /**
     * Seed rows keyed by class name, in the form that the M3Server constructor reads: each class
     * maps to a list of JSON rows. The rows dated one day before DAY, with counts such as 999 or
     * 100, lie outside every job's day window and must not appear in any expected total.
     */
    static final String DATA = """
        {"/matrix/devops/report/bpc_basic": [
           {"id": "core", "name": "core", "bpcrt": [
              ["2026-12-15 09:00:00", 0, 0, 0, 0, 0, 0, 0, 100, 95, 2, 90],
              ["2026-12-15 10:00:00", 0, 0, 0, 0, 0, 0, 0, 300, 300, 4, 280],
              ["2026-12-14 10:00:00", 0, 0, 0, 0, 0, 0, 0, 999, 999, 9, 999]]},
           {"id": "loan", "name": "loan"}],
         "/matrix/entity/bpc_report": [
           {"id": "core", "name": "core", "bpcprom": [["2026-12-15 09:00:00", "trans_count_total", 100],
              ["2026-12-15 09:00:00", "succ_count_total", 95], ["2026-12-15 09:00:00", "duration_avg", 2],
              ["2026-12-15 09:00:00", "resp_count_total", 90], ["2026-12-14 09:00:00", "trans_count_total", 999]]},
           {"id": "pay_01卍", "name": "pay_01卍", "bpcprom": [["2026-12-15 09:00:00", "trans_count_total", 200],
              ["2026-12-15 09:00:00", "succ_count_total", 150], ["2026-12-15 09:00:00", "duration_avg", 4],
              ["2026-12-15 09:00:00", "resp_count_total", 100]]},
           {"id": "pay_02卍", "name": "pay_02卍", "bpcprom": [["2026-12-15 09:00:00", "trans_count_total", 100],
              ["2026-12-15 09:00:00", "succ_count_total", 100], ["2026-12-15 09:00:00", "duration_avg", 2],
              ["2026-12-15 09:00:00", "resp_count_total", 50]]}],
         "/matrix/devops/report/pcl_report": [
           {"id": "pcl:nightly", "name": "nightly", "stime": "2026-12-15T01:00:00Z", "etime": "2026-12-15T02:00:00Z", "task_consume": "12"},
           {"id": "pcl:nightly", "name": "nightly", "stime": "2026-12-15T03:00:00Z", "etime": "2026-12-15T05:30:00Z", "task_consume": "8"},
           {"id": "pcl:nightly", "name": "nightly", "stime": "2026-12-14T03:00:00Z", "etime": "2026-12-14T04:00:00Z", "task_consume": "100"}],
         "/matrix/devops/alert": [
           {"id": "a1", "biz": "nightly", "day": "2026-12-15 00:00:00", "status": "10"},
           {"id": "a2", "biz": "nightly", "day": "2026-12-15 00:00:00", "status": "12"},
           {"id": "a3", "biz": "nightly", "day": "2026-12-14 00:00:00", "status": "10"}],
         "/matrix/devops/alerts_status": [{"id": "9998227715434957458", "status": "10"}]}
        """;
    /**
     * Each job gets a window from this day's midnight to 23:59:59, and its rows carry vtime at
     * midnight.
     */
    static final String DAY = "2026-12-15";

    M3Server server;

    /**
     * Only MQL is started here; the web API is started only by the crontab test that needs it, so
     * the other crontab test can run without it.
     */
    @BeforeEach
    void start() throws Exception {
        server = new M3Server(DATA);
        server.startMql();
    }

    /**
     * stop closes the MQL socket and joins the accepting thread, so the fixed MQL port is free for
     * the next test's bind.
     */
    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    /**
     * The previous System.out comes back in finally even if the job throws, and the captured bytes
     * are decoded as UTF-8, as they were written, so the Chinese text in expected messages
     * compares intact.
     */
    static String output(Runnable job) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * The statement goes as a single bulk string after the MQL command word, and the reply body is
     * {"message":{"data":[...]}}, from which only the data array is kept. An -ERR reply makes
     * Jedis throw instead of returning. Closing the connection here keeps the test's own queries
     * out of the count that assertConnectionsClosed checks.
     */
    static JSONArray select(String mql) {
        try (Jedis jedis = new Jedis("127.0.0.1", M3Server.MQL_PORT, 5000)) {
            byte[] reply = (byte[]) jedis.sendCommand(ClassTableByID.M3.MQL, mql.getBytes(StandardCharsets.UTF_8));
            return JSONObject.parseObject(new String(reply, StandardCharsets.UTF_8)).getJSONObject("message").getJSONArray("data");
        }
    }

    // every connection that a job opened is closed again
    void assertConnectionsClosed() throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, because the server lowers its count
        // on the connection's own thread only after it sees that socket close.
        for (int i = 0; i < 50 && server.clients() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, server.clients());
    }

    @Test
    void usageIsPrintedWithoutAValidCommand() {
        // Four argument sets: none, -help, -bpc with only a host, and -report with only a host and
        // a port; each must print usage text containing both section headings.
        for (String[] args : new String[][] {{}, {"-help"}, {"-bpc", "127.0.0.1"}, {"-report", "127.0.0.1", "5000"}}) {
            String out = output(() -> StartApplication.main(args));
            assertTrue(out.startsWith("综合批处理程序参数：") && out.contains("交易监控程序参数："), out);
        }
    }

    @Test
    void bpcReportInsertsTheDayOfEachSystem() throws Exception {
        for (int run = 0; run < 2; run++) { // a second run in the same process reports the same
            String out = output(() -> StartApplication.main(new String[] {"-bpc", "127.0.0.1", "5000", DAY}));
            // Only core has bpcrt points; loan has none and produces no row, so one row is
            // counted.
            assertTrue(out.contains("共有：1 条,成功：1 条,失败：0 条"), out);
            JSONArray rows = select("select id, name, trans_count, succ_count, resp_count, duration_max, duration_avg, succ_avg, "
                    + "day_peak, peak, vtime from /matrix/devops/report/bpc_daily_report");
            // Both runs insert a row with id bpc:core, and a select without "with version" keeps
            // only the newest row of each id, so the count stays at 1.
            assertEquals(1, rows.size());
            // Traced from core's two bpcrt points inside the day: trans 100+300=400, succ
            // 95+300=395, resp 90+280=370, duration_max is the larger of 2 and 4 and duration_avg
            // their mean 3.0, succ_avg is 395/400=0.987500, day_peak is the larger trans 300, and
            // peak equals 300/60=5.0.
            assertEquals(JSONObject.parseObject("{id: 'bpc:core', name: 'core', trans_count: '400', succ_count: '395', "
                    + "resp_count: '370', duration_max: '4', duration_avg: '3.0', succ_avg: '0.987500', day_peak: '300', "
                    + "peak: '5.0', vtime: '2026-12-15 00:00:00'}"), rows.getJSONObject(0));
        }
        assertConnectionsClosed();
    }

    @Test
    void pclReportMergesTheRunsOfTheDayAndCountsOpenAlerts() throws Exception {
        for (int run = 0; run < 2; run++) { // a second run in the same process reports the same
            String out = output(() -> StartApplication.main(new String[] {"-pcl", "127.0.0.1", "5000", DAY}));
            // This summary has two spaces before 条, unlike the summary of the bpc job.
            assertTrue(out.contains("共有：1  条,成功：1 条,失败：0 条"), out);
            JSONArray rows = select("select id, name, stime, etime, task_consume, status, vtime from /matrix/devops/report/pcl_monthly_report");
            assertEquals(1, rows.size());
            // UTC times are shown eight hours later: stime is the earliest start of the day,
            // 01:00Z, and etime is the latest end, 05:30Z. task_consume is 12+8=20, without the
            // earlier day's 100. Of the day's two nightly alerts, only one has status 10, which
            // agrees with status 1.
            assertEquals(JSONObject.parseObject("{id: 'mpcl:nightly', name: 'nightly', stime: '2026-12-15 09:00:00', "
                    + "etime: '2026-12-15 13:30:00', task_consume: '20', status: '1', vtime: '2026-12-15 00:00:00'}"), rows.getJSONObject(0));
        }
        assertConnectionsClosed();
    }

    @Test
    void crontabInsertsTheSystemsThatBpcBasicLacks() throws Exception {
        // The crontab job needs the web API on its fixed port, so this test starts it in addition
        // to MQL.
        server.startWeb();
        String out = output(() -> StartApplication.main(new String[] {"-crontab", "127.0.0.1", "5000"}));
        // Three names come from the bpc_report rows (core, pay_01卍, pay_02卍). Only core is already
        // in bpc_basic, so two are inserted, and loan, which has no bpc_report row, stays as it
        // is.
        assertTrue(out.contains("共有: 3 个系统, 其中数据表中有: 1 个系统, 新增(插入): 2 个系统"), out);
        // Distinct ids come back in storage order: first the seeded core and loan, then the two
        // inserted rows appended after them.
        assertEquals("[{\"id\":\"core\"},{\"id\":\"loan\"},{\"id\":\"pay_01卍\"},{\"id\":\"pay_02卍\"}]",
                select("select distinct id from /matrix/devops/report/bpc_basic").toJSONString());
        assertConnectionsClosed();
    }

    @Test
    void crontabWithoutTheWebApiAsksForNewSettingsAndInsertsNothing() {
        // Without startWeb nothing listens on the web port, so the login cannot connect, and the
        // first line printed asks for user.properties to be updated.
        String out = output(() -> StartApplication.main(new String[] {"-crontab", "127.0.0.1", "5000"}));
        assertEquals("需更新user.properties配置信息", out.lines().findFirst().get());
        // bpc_basic still holds only its two seeded ids.
        assertEquals(2, select("select distinct id from /matrix/devops/report/bpc_basic").size());
    }

    @Test
    void bpcDailyReportPrintsTheStatementsOfTheNamesInAFile(@TempDir Path dir) throws Exception {
        // Names are separated by a comma and a newline, and core's entry ends with a trailing
        // comma.
        Path names = Files.writeString(dir.resolve("names.txt"), "core,\npay_01卍");
        for (int run = 0; run < 2; run++) { // a second run in the same process reports the same
            String out = output(() -> BpcDailyReport.startByBpcDailyReport("127.0.0.1", names.toString(), DAY + " 00:00:00", DAY + " 23:59:59", 5000));
            // Core's values in column order come from its bpcprom points of the day: trans 100,
            // succ 95, resp 90, duration 2 as the max and 2.0 as the mean, 95/100 as 0.950000,
            // peak 100, and 100/60 printed as 1.6666666. The earlier day's point with 999 is
            // dropped.
            assertTrue(out.contains("values (\"bpc:core\", \"core\", \"100\", \"95\", \"90\", \"2\", \"2.0\", \"0.950000\", \"100\", \"1.6666666\", \"2026-12-15 00:00:00\")"), out);
            assertTrue(out.contains("values (\"bpc:pay_01卍\", \"pay_01卍\", \"200\", \"150\", \"100\", \"4\", \"4.0\", \"0.750000\", \"200\", \"3.3333333\", \"2026-12-15 00:00:00\")"), out);
            assertTrue(out.contains("共有：2 条,成功：2 条,失败：0 条"), out);
        }
        assertConnectionsClosed();
    }

    @Test
    void bpcDailyReportV1MergesMarkedNamesAndAveragesTheirSuccess() throws Exception {
        for (int run = 0; run < 2; run++) { // a second run in the same process reports the same
            String out = output(() -> BpcDailyReportV1.startByBpcDailyReport("127.0.0.1", DAY + " 00:00:00", DAY + " 23:59:59", 5000));
            // pay_01卍 and pay_02卍 merge into one pay row. Counts add (200+100, 150+100, 100+50),
            // duration_max is 4 and the mean is (4+2)/2=3.0, and succ is the mean of 0.75 and 1.0,
            // which is 0.875, not 250/300. day_peak keeps the larger 200, giving 200/60. This form
            // has no vtime column, and its ratios are not padded to six decimals.
            assertTrue(out.contains("values (\"bpc:pay\", \"pay\", \"300\", \"250\", \"150\", \"4\", \"3.0\", \"0.875\", \"200\", \"3.3333333\")"), out);
            assertTrue(out.contains("values (\"bpc:core\", \"core\", \"100\", \"95\", \"90\", \"2\", \"2.0\", \"0.95\", \"100\", \"1.6666666\")"), out);
            assertTrue(out.contains("共有：2 条,成功：2 条,失败：0 条"), out);
        }
        assertConnectionsClosed();
    }

    @Test
    void pclMonthlyReportPrintsTheStatementOfTheNamesInAFile(@TempDir Path dir) throws Exception {
        // One name per line, with a trailing newline after the last name.
        Path names = Files.writeString(dir.resolve("names.txt"), "nightly\n");
        for (int run = 0; run < 2; run++) { // a second run in the same process reports the same
            String out = output(() -> PclMonthlyReport.startByPclMonthlyReport("127.0.0.1", names.toString(), DAY + " 00:00:00", DAY + " 23:59:59", 5000));
            // The same row that the -pcl job stores from the same data, printed as a statement.
            assertTrue(out.contains("values (\"mpcl:nightly\", \"nightly\", \"2026-12-15 09:00:00\", \"2026-12-15 13:30:00\", \"20\", \"1\", \"2026-12-15 00:00:00\")"), out);
        }
        assertConnectionsClosed();
    }

    @Test
    void selectByClassPrintsTheAlert() {
        String out = output(() -> test.SelectByClass.main(new String[] {"127.0.0.1"}));
        // The printed array holds only the id of the single alerts_status row.
        assertTrue(out.contains("获取的数据 ： [{\"id\":\"9998227715434957458\"}]"), out);
    }
}
