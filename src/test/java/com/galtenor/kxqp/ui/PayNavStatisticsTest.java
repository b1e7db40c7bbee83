/*
 * Starts an HTTP listener on loopback port 18460 before each test, queues each body posted to
 * /report, and stops it afterwards, while each test opens PayNavActivity and waits for an exact
 * report string. The saved SDK start time sets the expected timing: a minute old, reports should
 * arrive within seconds; just now, the opening report should come only after 24 seconds of fake
 * time.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The screen's reports reach a listener at the statistics server's loopback address. */
@RunWith(RobolectricTestRunner.class)
public class PayNavStatisticsTest extends PayNavFixture {

    private final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<String>();
    private HttpServer server;

    @Before
    public void listen() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18460), 0);
        server.createContext("/report", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Stopping without delay frees the fixed port, so the next test's listen can bind it
        // again.
        server.stop(0);
    }

    private boolean received(String report, long millis) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        // Each poll waits only for the time left; reports that don't match are taken off the queue
        // and lost, so successive calls must name reports in the order they arrive.
        for (String next; (next = reports.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (next.equals(report)) {
                return true;
            }
        }
        return false;
    }

    private void sdkStarted(long millisAgo) {
        // commit writes before returning, so the time is stored before the screen is opened.
        prefs("extractInfo").edit().putLong("tJSdkInitTime", System.currentTimeMillis() - millisAgo).commit();
    }

    @Test
    public void openingReportsAtOnceOnceTheSdkIsSettled() throws Exception {
        sdkStarted(60000);
        open("com.galtenor.kxqp.ui.MainActivity", 3, 2);
        assertTrue(received("group=460&event=pay_page_c000&value=1&source=3", 5000));
    }

    @Test
    public void openingReportsLaterWhileTheSdkStarts() throws Exception {
        sdkStarted(0);
        open("com.galtenor.kxqp.ui.MainActivity", 3, 2);
        idleFor(24);
        // After 24 seconds of fake time nothing may arrive within 300 ms, and one more second must
        // bring the report, so the test expects a delay over 24 and at most 25 seconds.
        assertFalse(received("group=460&event=pay_page_c000&value=1&tab=2&source=3", 300));
        idleFor(1);
        assertTrue(received("group=460&event=pay_page_c000&value=1&tab=2&source=3", 5000));
    }

    @Test
    public void payButtonReportsTheChosenPlan() throws Exception {
        sdkStarted(60000);
        PayNavActivity activity = open("com.galtenor.kxqp.ui.MainActivity", 3, 2);
        view(activity, "pay_now_bt").performClick();
        // The test expects the yearly plan (plan=1) chosen on opening; clicking the month button
        // should switch the report to plan=2 and the monthly sku.
        assertTrue(received("group=460&event=pay_page_c000_bu&value=1&plan=1&tab=2&source=3", 5000));
        assertTrue(received("group=524&sku=" + YEARLY + "&event=j005&value=0", 5000));

        view(activity, "pay_nav_month").performClick();
        view(activity, "pay_now_bt").performClick();
        assertTrue(received("group=460&event=pay_page_c000_bu&value=1&plan=2&tab=2&source=3", 5000));
        assertTrue(received("group=524&sku=" + MONTHLY + "&event=j005&value=0", 5000));
    }
}
