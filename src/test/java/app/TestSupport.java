/*
 * Helpers the tests share. `download` builds a plain GET `DownloadRequest`, and `reports` reads
 * back the analytics lines that Robolectric's `ShadowLog` captured under `AthenaCust.TAG`.
 * `LocalServer` is a JDK `HttpServer` on a free loopback port whose `/slow` handler blocks until
 * `stop`, and `Outcome` records `HttpCallback` calls and lets a test block on the first one. A
 * test usually starts a `LocalServer`, passes its `url()` to `download`, runs the request with an
 * `Outcome`, awaits it, and calls `stop` at the end so that any parked `/slow` handler can return.
 */
package app;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.transsion.athenacust.AthenaCust;
import com.transsion.http2.impl.HttpCallback;
import com.transsion.http2.uri.Uri;

import io.netty.resolver.NameResolver;

import org.robolectric.shadows.ShadowLog;

import app.http.task.DownloadRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared by the tests: a GET request, a local server, a callback to wait on and what reached the
 * analytics stand-in.
 */
public final class TestSupport {

    public static DownloadRequest download(String url, NameResolver<InetAddress> resolver) {
        // Only the method, the `Uri`, the ints 5000, 10000 and 0, and the resolver are set; every
        // other argument is null or false.
        return new DownloadRequest("GET", new Uri(url), null, false, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 5000, 10000, 0, null, null, resolver, null, null, false, null, null, false);
    }

    /** Reports whose line starts with the prefix, in order. */
    public static List<String> reports(String prefix) {
        List<String> lines = new ArrayList<>();
        // `ShadowLog` gives items in the order they were logged. A prefix of "gw_con" also matches
        // `gw_con_detail` and `gw_con_result` lines, which is why callers add " 5778" after an
        // event name to take that event alone.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AthenaCust.TAG)) {
            if (item.msg.startsWith(prefix)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    /** On 127.0.0.1 only: /slow waits for release, /missing answers 404, anything else 200 "hello". */
    public static class LocalServer {
        /**
         * Counts exchanges on every path, so a test can see how many attempts reached the server,
         * such as 2 for one try plus one retry.
         */
        public final AtomicInteger requests = new AtomicInteger();
        /**
         * Opened by the first `/slow` request once it is inside the handler, so a test knows the
         * send is in flight before cancelling; later `/slow` requests count it down again to no
         * effect.
         */
        public final CountDownLatch arrived = new CountDownLatch(1);
        /**
         * Never re-armed: once `stop` opens it, any later `/slow` request answers at once.
         */
        private final CountDownLatch release = new CountDownLatch(1);
        private final HttpServer server;

        public LocalServer() throws IOException {
            // Port 0 lets the system pick a free port, which `port()` reads back; a backlog of 0
            // takes the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool gives each exchange its own thread, so a request parked on `/slow`
            // does not hold up the others.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/slow")) {
                    arrived.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                }
                byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
                // The same five-byte body goes out with either code: `/missing` gets 404, and
                // every other path, `/slow` included, gets 200.
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        public int port() {
            return server.getAddress().getPort();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + port() + path;
        }

        public void stop() {
            // Releasing first lets parked `/slow` handlers answer before `stop(0)` closes the
            // server without waiting for exchanges.
            release.countDown();
            server.stop(0);
        }
    }

    /** Records each call as "success code url body" or "failure code url message". */
    public static class Outcome implements HttpCallback {
        /**
         * Synchronized because callbacks arrive on client threads while the test thread reads;
         * kept as a list so a test can check that no second call followed.
         */
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        private final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onSuccess(int code, String url, String body) {
            calls.add("success " + code + " " + url + " " + body);
            done.countDown();
        }

        @Override
        public void onFailure(int code, String url, String message) {
            calls.add("failure " + code + " " + url + " " + message);
            done.countDown();
        }

        /** The first call, waited for. */
        public String await() throws InterruptedException {
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            return calls.get(0);
        }
    }
}
