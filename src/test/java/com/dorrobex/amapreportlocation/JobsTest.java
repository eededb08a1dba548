/*
 * Each test runs one job of the module through a HostExample acting as engine and Android. The
 * start helper formats the startLocation JSON and then feeds a fixed position, and await or pass
 * moves device time forward until the page's results list grows. The assertions then read the
 * result, the default preferences, the alarm manager, the main looper, the latest wake lock, or a
 * request captured by ReportServer. The After hook destroys any service still running, so the next
 * test starts with none.
 */
package com.dorrobex.amapreportlocation;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** One test a job of the module, each through HostExample as the engine and Android. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The %d is report.interval in seconds and the %s is spliced in right after uid, so extra
     * fields must begin with a comma: ",\"aesKey\":\"k\"" yields ..."uid":"u1","aesKey":"k"}}.
     */
    private static final String JSON =
            "{\"autoStop\":false,\"accuracy\":\"device_sensors\",\"report\":{\"interval\":%d,\"uid\":\"u1\"%s}}";
    private final HostExample host = new HostExample();

    private void start(int interval, String report) throws Exception {
        host.start(String.format(JSON, interval, report));
        // Feeding only sets the position; the GPS reports it once pass or await runs.
        host.feed(52.52, 13.405);
    }

    @After
    public void destroyService() {
        // The field is null when host.stop already destroyed the service.
        if (host.service != null) {
            host.service.destroy();
        }
    }

    @Test
    public void fixReachesThePage() throws Exception {
        start(1, "");
        // With interval 1 the first result is expected well within await's ten-second limit; a
        // null here fails on the next line.
        JSONObject ret = host.await();
        assertTrue(ret.getBoolean("status"));
        assertEquals(52.52, ret.getJSONObject("loc").getDouble("lat"), 1e-9);
        assertEquals(13.405, ret.getJSONObject("loc").getDouble("lon"), 1e-9);
        assertTrue(ret.has("altitude") && ret.has("timestamp"));
        // The uid goes into the upload, as assertUpload checks, but the test expects it to be
        // absent from the page's result.
        assertFalse(ret.has("uid"));
        // startLocation again: each fix still reaches the page once.
        host.module.jsmethod_startLocation(new UZModuleContext(new JSONObject(String.format(JSON, 1, "")), host.results::add));
        int before = host.results.size();
        host.await();
        assertEquals(before + 1, host.results.size());
    }

    @Test
    public void nothingReachesThePageUnlessAutoStopIsFalse() throws Exception {
        host.start("{\"report\":{\"interval\":1}}");
        host.feed(52.52, 13.405);
        // Only report.interval is given, so autoStop and accuracy take the module's defaults, and
        // three seconds of device time must bring no result.
        assertFalse(host.pass(3000));
    }

    @Test
    public void intervalSetsTheTickAndAlarmPeriod() throws Exception {
        start(2, "");
        assertEquals(2000, PreferenceManager.getDefaultSharedPreferences(host.app).getLong("set_interval", 0));
        // The alarm's trigger time is wall-clock and some real time has already gone by since
        // start, so the test accepts anything above one second up to the full 2000 ms.
        long ahead = shadowOf(host.alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > 1000 && ahead <= 2000);
        // Running the due main-looper tasks first leaves the tick as the next scheduled one,
        // expected exactly 2000 ms past uptime.
        shadowOf(Looper.getMainLooper()).idle();
        long nextTick = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        assertEquals(2000, nextTick - SystemClock.uptimeMillis());
    }

    @Test
    public void accuracyNamesMapToModes() throws Exception {
        assertEquals(AMapLocationMode.Hight_Accuracy, mode("{}"));
        assertEquals(AMapLocationMode.Battery_Saving, mode("{\"accuracy\":\"battery_saving\"}"));
        assertEquals(AMapLocationMode.Device_Sensors, mode("{\"accuracy\":\"gps\"}"));
    }

    private AMapLocationMode mode(String json) throws Exception {
        // getOption is called on a bare service, outside its lifecycle, so only the mapping from
        // JSON to option is checked.
        return new IntervalService().getOption(new JSONObject(json)).getLocationMode();
    }

    @Test
    public void postUploadsTheFixWithHeaders() throws Exception {
        try (ReportServer server = new ReportServer()) {
            // The number 5 in headerField is expected to arrive as the header text "X-Count: 5".
            start(1, ",\"url\":\"" + server.url + "\",\"headerField\":{\"X-Token\":\"t1\",\"X-Count\":5}");
            JSONObject ret = host.await();
            String request = server.take();
            // ReportServer rejoins header lines with a bare newline, so the request line ends in
            // "\n" rather than "\r\n".
            assertTrue(request.startsWith("POST /report HTTP/1.1\n"));
            assertTrue(request.contains("\nContent-Type: application/x-www-form-urlencoded\n"));
            assertTrue(request.contains("\nX-Token: t1\n") && request.contains("\nX-Count: 5\n"));
            // The body is whatever follows the first blank line, which the captured text shows as
            // "\n\n".
            assertUpload(ret, request.substring(request.indexOf("\n\n") + 2));
        }
    }

    @Test
    public void aesKeyEncryptsTheBody() throws Exception {
        try (ReportServer server = new ReportServer()) {
            start(1, ",\"url\":\"" + server.url + "\",\"aesKey\":\"0123456789abcdef\"");
            JSONObject ret = host.await();
            String request = server.take();
            // The test decrypts with the JCE directly, in the same mode as the AES class; the
            // 16-byte key gives AES-128.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
            byte[] body = Base64.getDecoder().decode(request.substring(request.indexOf("\n\n") + 2));
            // ISO_8859_1 turns each decrypted byte into one char, so non-ASCII bytes would not
            // decode as UTF-8.
            assertUpload(ret, new String(cipher.doFinal(body), ISO_8859_1));
        }
    }

    @Test
    public void otherTypesUploadByGet() throws Exception {
        try (ReportServer server = new ReportServer()) {
            // The url ends in "?loc=", and the GET request is expected to append the fix's JSON
            // right after it, unescaped, as the line check below shows.
            start(1, ",\"url\":\"" + server.url + "?loc=\",\"type\":\"get\"");
            JSONObject ret = host.await();
            String line = server.take().split("\n")[0];
            assertTrue(line.startsWith("GET /report?loc={") && line.endsWith("} HTTP/1.1"));
            assertUpload(ret, line.substring(line.indexOf('{'), line.lastIndexOf('}') + 1));
        }
    }

    private static void assertUpload(JSONObject ret, String body) throws Exception {
        JSONObject upload = new JSONObject(body);
        assertEquals("u1", upload.getString("uid"));
        // The loc objects are compared as text, so key order and number formatting must match too,
        // not only the values.
        assertEquals(ret.getJSONObject("loc").toString(), upload.getJSONObject("loc").toString());
        assertTrue(upload.has("altitude") && upload.has("timestamp"));
    }

    @Test
    public void stopLocationEndsTheTicksAndReleasesTheLock() throws Exception {
        start(1, "");
        assertNotNull(host.await());
        // A keep_alive alarm takes the wake lock; stopLocation is then expected to release it,
        // stop all results and remove every GPS listener.
        host.deliverAlarm();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        host.stop();
        assertFalse(lock.isHeld());
        assertFalse(host.pass(4000));
        assertTrue(shadowOf(host.gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void keepAliveAlarmLocksTheCpuAndArmsTheNext() throws Exception {
        start(2, "");
        // RTC_WAKEUP makes the alarm fire even while the device sleeps.
        assertEquals(AlarmManager.RTC_WAKEUP, shadowOf(host.alarms).peekNextScheduledAlarm().type);
        assertEquals("keep_alive", host.deliverAlarm().getStringExtra("option"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.pass(400);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.pass(200);
        // The lock held at 400 ms but gone by 600 ms puts its timeout between those two times.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        ScheduledAlarm next = shadowOf(host.alarms).peekNextScheduledAlarm();
        Intent intent = shadowOf(next.operation).getSavedIntent();
        assertEquals("keep_alive", intent.getStringExtra("option"));
        // Both sides go through JSONObject.toString, so the alarm must carry the startLocation
        // arguments unchanged, not just the same text.
        assertEquals(new JSONObject(String.format(JSON, 2, "")).toString(), intent.getStringExtra("json"));
        assertTrue(next.triggerAtTime - System.currentTimeMillis() > 1000);
    }

    @Test
    public void restartedServiceTakesTheJsonFromTheAlarm() throws Exception {
        // Created with no json yet, by a sticky restart or an alarm that carries none.
        IntervalService bare = Robolectric.buildService(IntervalService.class).get();
        bare.onCreate();
        // A null intent, then a keep_alive intent with no json extra, must not throw within 1.5
        // seconds of device time.
        bare.onStartCommand(null, 0, 1);
        bare.onStartCommand(new Intent(host.app, IntervalService.class).putExtra("option", "keep_alive"), 0, 2);
        host.pass(1500);
        bare.onDestroy();
        // The process restarts after startLocation: the armed alarm brings the json back.
        start(1, "");
        host.service.destroy();
        // The service is rebuilt with a null intent, as after a process restart, and the only json
        // left to it is the one in the alarm that start armed.
        host.service = Robolectric.buildService(IntervalService.class);
        host.service.get().onCreate();
        host.service.get().onStartCommand(null, 0, 1);
        assertNotNull(host.await());
    }

    @Test
    public void closedPageGetsNothingMore() throws Exception {
        // A page closed before any startLocation closes cleanly.
        UZWebView unused = new UZWebView(host.app);
        // The module registers its cleaner on the page, so closing the page runs onClean without
        // any startLocation before it.
        new UzAMapReportLoc(unused);
        unused.close();
        start(1, "");
        assertNotNull(host.await());
        host.page.close();
        // After the page closes, three seconds of device time must bring no result.
        assertFalse(host.pass(3000));
    }

    /** A report server on 127.0.0.1: answers 200 and keeps each request's head and body. */
    static class ReportServer implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port, and the backlog is 50.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final String url = "http://127.0.0.1:" + socket.getLocalPort() + "/report";
        final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

        ReportServer() throws IOException {
            // The accept loop ends when close() shuts the socket, since accept then throws an
            // IOException, which is swallowed.
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        serve(socket.accept());
                    }
                } catch (IOException closed) {
                }
            });
            // As a daemon, the thread does not keep the JVM alive after the tests.
            thread.setDaemon(true);
            thread.start();
        }

        private void serve(Socket client) throws IOException {
            try (Socket c = client) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1));
                StringBuilder request = new StringBuilder();
                int length = 0;
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                    request.append(line).append('\n');
                    if (line.toLowerCase().startsWith("content-length:")) {
                        // Fifteen is the length of "content-length:", so the rest is the number; a
                        // request without this header, such as the GET, gets an empty body.
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                // Under ISO_8859_1 one char is one byte, so reading length chars reads exactly
                // Content-Length bytes.
                char[] body = new char[length];
                for (int n = 0, read = 0; n < length && read >= 0; n += read) {
                    read = in.read(body, n, length - n);
                }
                // A captured request is the head lines, a blank line, then the body.
                requests.add(request.append('\n').append(body).toString());
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(ISO_8859_1));
            }
        }

        String take() throws InterruptedException {
            // With no request within ten seconds this returns null, and the caller's string calls
            // then fail the test.
            return requests.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
