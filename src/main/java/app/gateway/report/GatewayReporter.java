/*
 * Builds one analytics event per call for a single gateway request and submits it through
 * AthenaCust, always with the same numeric tracker id. Every event carries the request id so
 * events from one request can be grouped. The four connection events are skipped when the request
 * targets the address-report path; the md5, block, result and trace events are always sent.
 * Connection durations treat an id string as a millisecond start time.
 */
package app.gateway.report;

import android.os.Bundle;

import com.transsion.athenacust.AthenaCust;
import com.transsion.http2.Request;
import com.transsion.http2.util.Utils;

public class GatewayReporter {

    /**
     * Source of the id on every event, and of the url and path; read on each report call rather
     * than copied.
     */
    public final Request request;

    public GatewayReporter(Request request) {
        this.request = request;
    }

    public void reportConnectDetail(String ip, String subId, boolean isIpConnect) {
        // A request whose path matches the address-report endpoint produces no connection events
        // at all.
        if (isReportAddress()) return;
        final Bundle params = new Bundle();
        params.putString("sub_id", subId);
        params.putBoolean("is_ipconnect", isIpConnect);
        params.putString("id", request.getId());
        params.putString("ip", ip);
        params.putString("sdk_version", "1.0.2.5");
        new AthenaCust("gw_con_detail", 5778).trackCommon(params, null).submit();
    }

    public void reportConnect() {
        if (isReportAddress()) return;
        final Bundle params = new Bundle();
        params.putString("id", request.getId());
        params.putString("sdk_version", "1.0.2.5");
        new AthenaCust("gw_con", 5778).trackCommon(params, null).submit();
    }

    public void reportConnectResult(String result) {
        if (isReportAddress()) return;
        final Bundle params = new Bundle();
        params.putString("id", request.getId());
        params.putString("sdk_version", "1.0.2.5");
        params.putString("result", result);

        //计算连接时耗时
        try {
            // Treats the request id as a start timestamp in milliseconds, e.g. id "1700" at now
            // 2000 gives 300. A non-numeric id throws here; it is logged and the event is still
            // submitted without a duration.
            params.putLong("duration", System.currentTimeMillis() - Long.parseLong(request.getId()));
        } catch (Exception e) {
            Utils.LOG.e(e);
        }
        new AthenaCust("gw_con_result", 5778).trackCommon(params, null).submit();
    }

    public void reportConnectDetailResult(String result, String subId, boolean isIpConnect) {
        if (isReportAddress()) return;
        final Bundle params = new Bundle();
        params.putString("sub_id", subId);
        params.putBoolean("is_ipconnect", isIpConnect);
        params.putString("id", request.getId());
        params.putString("sdk_version", "1.0.2.5");
        params.putString("result", result);

        //计算连接时耗时
        try {
            // Same calculation as in reportConnectResult, but timed from subId, so each
            // sub-connection gets its own duration.
            params.putLong("duration", System.currentTimeMillis() - Long.parseLong(subId));
        } catch (Exception e) {
            Utils.LOG.e(e);
        }
        new AthenaCust("gw_con_detail_result", 5778).trackCommon(params, null).submit();
    }

    /**
     * Unlike the connection events, this and every method below report even for address-report
     * requests.
     */
    public void reportMd5(String result) {
        final Bundle params = new Bundle();
        params.putString("id", request.getId());
        params.putString("result", result);
        new AthenaCust("gw_md5", 5778).trackCommon(params, null).submit();
    }

    public void reportBlockResult(String block, long length, String result) {
        final Bundle params = new Bundle();
        params.putString("id", request.getId());
        params.putString("block", block);
        params.putLong("length", length);
        params.putString("result", result);
        new AthenaCust("gw_block_result", 5778).trackCommon(params, null).submit();
    }

    /**
     * cur and total are passed through unchanged as progress values; tryLevel is stored under
     * "try", the same key the four-argument trace uses.
     */
    public void reportResult(long cur, long total, String result, int tryLevel) {
        final Bundle params = new Bundle();
        params.putString("id", request.getId());
        params.putString("url", request.getUrl());
        params.putLong("cur", cur);
        params.putLong("total", total);
        params.putString("result", result);
        params.putInt("try", tryLevel);
        new AthenaCust("gw_result", 5778).trackCommon(params, null).submit();
    }

    /**
     * All three trace overloads send the same event name and differ only in which optional fields
     * they add.
     */
    public void reportTrace(String type, String param1) {
        final Bundle params = new Bundle();
        params.putString("type", type);
        params.putString("id", request.getId());
        params.putString("param1", param1);
        new AthenaCust("gw_trace", 5778).trackCommon(params, null).submit();
    }

    public void reportTrace(String type, String param1, String param2) {
        final Bundle params = new Bundle();
        params.putString("type", type);
        params.putString("id", request.getId());
        params.putString("param1", param1);
        params.putString("param2", param2);
        new AthenaCust("gw_trace", 5778).trackCommon(params, null).submit();
    }

    public void reportTrace(String type, String param1, String param2, int tryLevel) {
        final Bundle params = new Bundle();
        params.putString("type", type);
        params.putString("id", request.getId());
        params.putString("param1", param1);
        params.putString("param2", param2);
        params.putInt("try", tryLevel);
        new AthenaCust("gw_trace", 5778).trackCommon(params, null).submit();
    }

    public final boolean isReportAddress() {
        try {
            // If getUri or getPath returns null or throws, the exception is swallowed and the
            // method falls through to false, so events are reported.
            return request.getUri().getPath().contains("/gateway/address/report");
        } catch (Exception ignore) {
        }
        return false;
    }
}
