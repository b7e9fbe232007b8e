/*
 * Base listener for one HTTP attempt: it logs and reports each transport stage and feeds the
 * per-host IP statistics. It works on two HostRecords. hostRecord is the shared record fetched
 * from HostStatsManager, to which resolved addresses and channel peers are added. fallbackRecord
 * is the record the caller supplies, whose candidate scores subclasses adjust. onConnectStart
 * stores the peer's IP in connectedIp, which onFailure, onError and onCompleted use to find the
 * candidate to update.
 */
package app.http.task;

import com.transsion.http2.Request;
import com.transsion.http2.util.Utils;

import io.netty.channel.Channel;
import io.netty.channel.socket.nio.NioSocketChannel;

import app.http.core.HttpListener;
import app.http.core.ResponseResult;
import app.gateway.report.GatewayReporter;
import app.http.core.stats.HostRecord;
import app.http.core.stats.HostStatsManager;
import app.http.core.stats.IpCandidate;
import app.http.core.transport.client.OutboundRequest;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLSession;

/**
 * 请求数据回调
 */
public abstract class NetworkEventListener implements HttpListener<ResponseResult> {

    public final GatewayReporter reporter;
    public final Request request;
    public HostRecord hostRecord = null;
    public HostRecord fallbackRecord = null;
    /**
     * Empty until onConnectStart runs; each connect start overwrites it, so it holds the last
     * address tried.
     */
    public String connectedIp = "";

    /**
     * 用于各个请求阶段结果统计
     */
    public NetworkEventListener(Request request, GatewayReporter reporter, HostRecord hostRecord) {
        this.reporter = reporter;
        this.request = request;
        // The hostRecord argument is not stored in this field. The field takes the manager's
        // record for the request's host, and the argument becomes fallbackRecord.
        this.hostRecord = HostStatsManager.getInstance().getRecord(request.getUri().getHost());
        this.fallbackRecord = hostRecord;
    }

    @Override
    public void onResolveBegin(String host) {
        Utils.LOG.i("Begin to resolve host " + host);
        reporter.reportTrace("11-Host2IP", host);
    }

    @Override
    public void onResolved(String host, List<InetSocketAddress> resolvedIps) {
        Utils.LOG.i(host + " is resolved to  " + resolvedIps);
        reporter.reportTrace("12-Host2IP-S", host, resolvedIps.toString());
        // Holds the HostRecord class lock while reading and extending the candidate list, so
        // listeners handling resolutions at once apply their edits one at a time.
        synchronized (HostRecord.class) {
            for (InetSocketAddress socketAddress : resolvedIps) {
                boolean isHit = false;
                for (IpCandidate ipCandidate : hostRecord.candidates) {
                    // A resolved address already listed as a candidate, matched by its text IP, is
                    // skipped, so repeated resolutions add no duplicates.
                    if (ipCandidate.ip.equals(socketAddress.getAddress().getHostAddress())) {
                        isHit = true;
                        break;
                    }
                }

                if (!isHit) {
                    String hostAddress = socketAddress.getAddress().getHostAddress();
                    // 使用设置的host,会无法执行选优，首先过滤ip的数字，如果为3个， 认为使用的是 ip（存在ipv6 小概率被过滤掉）
                    if (hostAddress != null && hostAddress.replaceAll("\\d", "").length() == 3) {
                        hostRecord.candidates.add(new IpCandidate(hostAddress,
                                socketAddress.getPort()));
                    }
                }
            }
        }
    }

    @Override
    public void onResolveFailed(String host, Throwable throwable) {
        Utils.LOG.e(host + " is resolved failed, reason is " + throwable.getMessage());
        reporter.reportTrace("13-Host2IP-F", host, throwable.getMessage());
    }

    @Override
    public void onConnectStart(InetSocketAddress remoteAddress) {
        Utils.LOG.i("Begin to connect, address is " + remoteAddress);
        reporter.reportTrace("14-Connect", remoteAddress.toString());
        // Recorded at connect start rather than on success, so a failed connect still identifies
        // the candidate to penalise.
        connectedIp = remoteAddress.getAddress().getHostAddress();
    }

    @Override
    public void onConnected(InetSocketAddress remoteAddress, Channel channel) {
        Utils.LOG.i("Connect is successful, address is " + remoteAddress);
        reporter.reportTrace("15-Connect-S", remoteAddress.toString());
    }

    @Override
    public void onConnectFailed(InetSocketAddress remoteAddress, Throwable throwable) {
        Utils.LOG.e("Connect is failed, address is " + remoteAddress + ", reason is " + throwable.getMessage());
        reporter.reportTrace("16-Connect-F", remoteAddress.toString(), throwable.getMessage());
    }

    @Override
    public void onPoolAcquire() {
        Utils.LOG.i("Attempt to get channel from pool");
    }

    @Override
    public void onChannelReady(Channel channel) {
        Utils.LOG.i("Send request with open channel " + channel);
        // The channel is cast to an NIO socket channel, and its remote IP and port are passed to
        // the shared record's addCandidate.
        NioSocketChannel nioSocketChannel = (NioSocketChannel) channel;
        hostRecord.addCandidate(nioSocketChannel.remoteAddress().getAddress().getHostAddress(), nioSocketChannel.remoteAddress().getPort());
    }

    @Override
    public void onChannelOffered(Channel channel) {
        Utils.LOG.i("Offer channel to pool " + channel);
    }

    @Override
    public void onRequestSent(OutboundRequest outboundRequest) {
        Utils.LOG.i("Send request " + outboundRequest.request.headers());
        reporter.reportTrace("17-req-send", outboundRequest.request.headers().entries().toString());
    }

    @Override
    public void onRetry() {
        Utils.LOG.w("retry!!");
    }

    @Override
    public void onTlsHandshakeStart() {
        Utils.LOG.i("onTlsHandshakeAttempt");
    }

    @Override
    public void onTlsHandshakeSuccess(SSLSession session) {
        Utils.LOG.i("onTlsHandshakeSuccess");
    }

    @Override
    public void onTlsHandshakeFailure(Throwable cause) {
        Utils.LOG.i("onTlsHandshakeFailure " + cause.getMessage());
    }

    @Override
    public void onFailure(Throwable t) {
        // A cancellation stops here: no score change, no stats and no onError, so this path
        // neither retries nor reports a failure.
        if (t instanceof CancellationException) {
            return;
        }
        if (fallbackRecord != null) {
            IpCandidate ipCandidateFb = fallbackRecord.findCandidate(connectedIp);
            if (ipCandidateFb != null) {
                // A score above 2.0 on the caller's record is reset to 0 before onError adjusts
                // it; for example, 2.2 becomes 0 and then -0.6 in HttpJob's onError.
                if (ipCandidateFb.score > 2.0) {
                    ipCandidateFb.score = 0;
                }
            }
        }
        onError(t);
    }

    /**
     * Called for every failure except cancellation; subclasses decide on retry and reporting.
     */
    public abstract void onError(Throwable t);
}
