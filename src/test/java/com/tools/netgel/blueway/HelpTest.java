/*
 * Tests the help entry of the main screen, whose DownloadTask fetches a page on a background
 * thread and acts on the main thread afterwards. When nothing answers, a toast appears and no
 * activity starts. With a local HttpServer, the downloaded body is handed to WebActivity, which
 * must load it with the server address as base URL. A 404 from the same server must act like a
 * missing connection.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpWithoutConnectionShowsToastAndOpensNothing() throws Exception {
        MainActivity activity = MainActivityTest.start();
        activity.findViewById(R.id.helpLinearLayout).performClick();
        // Polls for at most 100 × 100 ms, which is ten seconds, idling the main looper each time
        // so the result posted by the download thread can run and show its toast.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // A null intent means the help page was never opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadedPageIsShownInWebActivity() throws Exception {
        final byte[] page = "<html><body>BlueWay help</body></html>".getBytes("UTF-8");
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Only the root path answers 200; any other path gets 404 with the same body, so
                // the outcome depends on the status alone.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, page.length);
                OutputStream body = exchange.getResponseBody();
                body.write(page);
                body.close();
            }
        });
        server.start();
        try {
            MainActivity activity = MainActivityTest.start();
            WebActivity.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // get waits up to ten seconds for the background part and throws TimeoutException if
            // it takes longer; the idle after it runs the main-thread part that starts the
            // activity.
            activity.new DownloadTask(WebActivity.url, true).execute().get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            ShadowWebView.LoadDataWithBaseURL loaded =
                    shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
            assertEquals(WebActivity.url, loaded.baseUrl);
            assertEquals("<html><body>BlueWay help</body></html>", loaded.data);
            // An HTTP error opens nothing
            activity.new DownloadTask(WebActivity.url + "missing", true).execute().get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }
}
