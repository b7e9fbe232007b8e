/*
 * Checks `GatewayReporter` output as it lands in the captured analytics log. It verifies that each
 * report method yields one line with its event name, 5778 and its own keys; that connect-family
 * reports are dropped for `/gateway/address/report` paths; and what each of the two durations is
 * measured from. Expected lines are regular expressions in which ID becomes `id=<request id>` and
 * `duration=\d+` accepts any elapsed time.
 */
package app.gateway.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.TestSupport;
import app.http.task.DownloadRequest;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GatewayReporterTest {

    /** Every public report reaches the analytics stand-in under 5778 with its keys. */
    @Test
    public void everyReportReachesAnalyticsWithItsKeys() {
        DownloadRequest request = TestSupport.download("http://gateway.test/files/a.zip", null);
        GatewayReporter reporter = new GatewayReporter(request);
        // The sub id goes into `sub_id` as text; the later "not-a-time" shows that a non-numeric
        // sub id still produces a report.
        reporter.reportConnectDetail("10.0.0.1", "7", true);
        reporter.reportConnect();
        reporter.reportConnectResult("success");
        reporter.reportConnectDetailResult("failed", "not-a-time", false);
        reporter.reportMd5("bad");
        reporter.reportBlockResult("b1", 42, "ok");
        reporter.reportResult(5, 10, "done", 2);
        reporter.reportTrace("t1", "p1");
        reporter.reportTrace("t2", "p1", "p2");
        reporter.reportTrace("t3", "p1", "p2", 3);
        // Keys appear in alphabetical order because the logged line sorts them, and each report
        // carries only its own keys; `gw_md5`, for example, has just id and result.
        String[] expected = {
                "gw_con_detail 5778 ID ip=10.0.0.1 is_ipconnect=true sdk_version=1.0.2.5 sub_id=7",
                "gw_con 5778 ID sdk_version=1.0.2.5",
                "gw_con_result 5778 duration=\\d+ ID result=success sdk_version=1.0.2.5",
                "gw_con_detail_result 5778 ID is_ipconnect=false result=failed sdk_version=1.0.2.5 sub_id=not-a-time",
                "gw_md5 5778 ID result=bad",
                "gw_block_result 5778 block=b1 ID length=42 result=ok",
                "gw_result 5778 cur=5 ID result=done total=10 try=2 url=http://gateway.test/files/a.zip",
                "gw_trace 5778 ID param1=p1 type=t1",
                "gw_trace 5778 ID param1=p1 param2=p2 type=t2",
                "gw_trace 5778 ID param1=p1 param2=p2 try=3 type=t3"};
        List<String> reports = TestSupport.reports("gw");
        // Checking the count first catches a report that went out twice or unexpectedly, before
        // each line is compared in order.
        assertEquals(expected.length, reports.size());
        for (int i = 0; i < expected.length; i++) {
            // `matches` needs the whole line to fit the pattern, so an extra or misspelt key fails
            // the test.
            assertTrue(reports.get(i), reports.get(i).matches(expected[i].replace("ID", "id=" + request.getId())));
        }
    }

    /** Connect reports are skipped for /gateway/address/report paths; the others still go out. */
    @Test
    public void connectReportsSkipAddressReportPaths() {
        // The `?x=1` query does not stop the path from counting as an address-report path.
        GatewayReporter reporter = new GatewayReporter(TestSupport.download("http://gateway.test/gateway/address/report?x=1", null));
        reporter.reportConnectDetail("10.0.0.1", "1", true);
        reporter.reportConnect();
        reporter.reportConnectResult("success");
        reporter.reportConnectDetailResult("success", "1", true);
        reporter.reportMd5("bad");
        List<String> reports = TestSupport.reports("gw");
        // Of the five reports only `gw_md5` remains, so all four connect-family methods honour the
        // skip.
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).startsWith("gw_md5"));
    }

    private static long duration(String event) {
        // Reads only the first line for the event, so it assumes a single report; with none,
        // `get(0)` throws.
        Matcher matcher = Pattern.compile("duration=(\\d+)").matcher(TestSupport.reports(event).get(0));
        assertTrue(matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    /** The connect result is timed from the request id, the detail result from the sub id. */
    @Test
    public void durationsAreMeasuredFromIdAndSubId() {
        GatewayReporter reporter = new GatewayReporter(TestSupport.download("http://gateway.test/a", null));
        // A sub id set to the time five seconds ago makes the detail duration at least 5000 ms,
        // showing that it is measured from the sub id read as epoch milliseconds.
        reporter.reportConnectDetailResult("success", String.valueOf(System.currentTimeMillis() - 5000), true);
        reporter.reportConnectResult("success");
        assertTrue(duration("gw_con_detail_result") >= 5000);
        // This request was created just above, so timing from its id gives a duration well under
        // 5000 ms.
        assertTrue(duration("gw_con_result 5778") < 5000);
    }
}
