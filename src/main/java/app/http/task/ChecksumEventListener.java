/*
 * Logs each transport event of a checksum fetch and sends most of them to GatewayReporter as
 * traces whose detail ends in " checksum", which keeps them apart from the traces
 * NetworkEventListener sends for ordinary jobs. Apart from the request and reporter given at
 * construction, it keeps no state, so each hook acts on its own.
 */
package app.http.task;

import com.transsion.http2.Request;
import com.transsion.http2.util.Utils;

import io.netty.channel.Channel;

import app.http.core.BaseListener;
import app.gateway.report.GatewayReporter;
import app.http.core.transport.client.OutboundRequest;

import java.net.InetSocketAddress;
import java.util.List;

import javax.net.ssl.SSLSession;

/**
 * 上报的监听
 */
public class ChecksumEventListener extends BaseListener<String> {
    /**
     * Only its URL is used, in the failure trace.
     */
    public final Request request;
    public final GatewayReporter reporter;

    public ChecksumEventListener(Request request, GatewayReporter reporter) {
        this.request = request;
        this.reporter = reporter;
    }

    @Override
    public void onFailure(Throwable t) {
        // One failure produces three reports, each given only the throwable's message, and
        // Throwable.getMessage may return null.
        reporter.reportTrace("05-DlSumResult", t.getMessage(), request.getUrl());
        reporter.reportMd5(t.getMessage());
        reporter.reportConnectResult(t.getMessage());
    }

    @Override
    public void onResolveBegin(String host) {
        Utils.LOG.i("Begin to resolve host " + host);
        reporter.reportTrace("11-Host2IP", host, " checksum");
    }

    @Override
    public void onResolved(String host, List<InetSocketAddress> resolvedIps) {
        Utils.LOG.i(host + " is resolved to  " + resolvedIps);
        // List.toString formats resolvedIps, so the trace lists every resolved address together
        // with its port.
        reporter.reportTrace("12-Host2IP-S", host, resolvedIps.toString() + " checksum");
    }

    @Override
    public void onResolveFailed(String host, Throwable throwable) {
        Utils.LOG.e(host + " is resolved failed, reason is " + throwable.getMessage());
        reporter.reportTrace("13-Host2IP-F", host, throwable.getMessage() + " checksum");
    }

    @Override
    public void onConnectStart(InetSocketAddress remoteAddress) {
        Utils.LOG.i("Begin to connect, address is " + remoteAddress);
        reporter.reportTrace("14-Connect", remoteAddress.toString(), " checksum");
        // Besides the trace, every connect attempt is counted through reportConnect.
        reporter.reportConnect();
    }

    @Override
    public void onConnected(InetSocketAddress remoteAddress, Channel channel) {
        Utils.LOG.i("Connect is successful, address is " + remoteAddress);
        reporter.reportTrace("15-Connect-S", remoteAddress.toString(), " checksum");
    }

    @Override
    public void onConnectFailed(InetSocketAddress remoteAddress, Throwable throwable) {
        Utils.LOG.e("Connect is failed, address is " + remoteAddress + ", reason is" + throwable.getMessage());
        reporter.reportTrace("16-Connect-F", remoteAddress.toString(), throwable.getMessage() + " checksum");
    }

    /**
     * Pool and channel events, retries, and TLS start or failure are only logged, never reported.
     */
    @Override
    public void onPoolAcquire() {
        Utils.LOG.i("Attempt to get channel from pool");
    }

    @Override
    public void onChannelReady(Channel channel) {
        Utils.LOG.i("Send request with open channel " + channel);
    }

    @Override
    public void onChannelOffered(Channel channel) {
        Utils.LOG.i("Offer channel to pool " + channel);
    }

    @Override
    public void onRequestSent(OutboundRequest outboundRequest) {
        Utils.LOG.i("Send request " + outboundRequest.request.headers());
        reporter.reportTrace("17-req-send", outboundRequest.request.headers().entries().toString(), " checksum");
    }

    @Override
    public void onRetry() {
        Utils.LOG.w("retry!!");
    }

    @Override
    public void onTlsHandshakeFailure(Throwable cause) {
        Utils.LOG.i("onTlsHandshakeFailure " + cause.getMessage());
    }

    @Override
    public void onTlsHandshakeStart() {
        Utils.LOG.i("onTlsHandshakeAttempt");
    }

    @Override
    public void onTlsHandshakeSuccess(SSLSession session) {
        Utils.LOG.i("onTlsHandshakeSuccess");
        // A connect result of "success" is sent only here, so a connection that never completes a
        // TLS handshake reports no success from this listener.
        reporter.reportConnectResult("success");
    }
}
