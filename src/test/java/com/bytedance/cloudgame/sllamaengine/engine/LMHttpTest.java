/*
 * Tests LMHttp's blocking POST, MD5 and device helpers against a small HTTP/1.1 server on a
 * loopback socket that each test starts and stops. Requests go through Android's HTTP handler,
 * which is installed once per JVM. The server reads the request line, the headers and the body,
 * then picks its reply by path: /logid echoes the body with a log id header, /missing gives 404,
 * and /slow waits a second. The last test fills Robolectric's codec list to see which codecs the
 * platform info and the H.265 checks count.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.android.okhttp.HttpHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class LMHttpTest {
    /**
     * URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
     * call, so this static flag guards it across test methods.
     */
    private static boolean androidHttp;
    private ServerSocket server;
    /**
     * A cached pool lets one thread run the accept loop while each accepted socket gets its own
     * thread, so a slow reply does not hold up the next connection.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private String base;

    // LMHttp runs on Android's HTTP stack (android-all's okhttp): the JDK's puts the status line at
    // header index 0 with a null key, which ends LMHttp's header loop before X-Tt-Logid. The server
    // is a raw socket because com.sun.net.httpserver sends that header as "X-tt-logid".
    @Before
    public void startServer() throws Exception {
        if (!androidHttp) {
            androidHttp = true;
            // Only http goes to Android's handler; returning null for any other protocol leaves
            // the JDK's default in place.
            URL.setURLStreamHandlerFactory(p -> p.equals("http") ? new HttpHandler() : null);
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + server.getLocalPort();
        // The accept loop ends when stopServer closes the socket: accept then throws IOException,
        // and the catch swallows it.
        pool.execute(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    pool.execute(() -> answer(socket));
                }
            } catch (IOException closed) {
            }
        });
    }

    /**
     * Answers one connection and then closes it; any failure while reading or parsing drops the
     * connection without a reply.
     */
    private static void answer(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // The second token of the request line is the path, so "POST /slow HTTP/1.1" gives
            // "/slow".
            String path = in.readLine().split(" ")[1];
            int length = 0;
            // Reads headers up to the blank line and matches Content-Length in any case;
            // "content-length:" is 15 characters, so "Content-Length: 7" leaves "7" after
            // substring(15) and trim.
            for (String line; !(line = in.readLine()).isEmpty(); ) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            char[] request = new char[length];
            // Loops because one read may return fewer characters than asked for; length counts
            // characters here, which equals the byte count for ASCII bodies such as the JSON sent
            // by these tests.
            for (int n = 0; n < length; n += in.read(request, n, length - n)) {
            }
            String status = "200 OK";
            String header = "";
            String body = "line one\nline two";
            // Only /logid sends the X-Tt-Logid header and echoes the request as a JSON reply, so
            // the test can see what LMHttp adds to such a reply.
            if (path.equals("/logid")) {
                header = "X-Tt-Logid: log-1\r\n";
                body = new String(request);
            } else if (path.equals("/missing")) {
                status = "404 Not Found";
            } else if (path.equals("/slow")) {
                // Delays the reply by one second to test the pend_tolerance_ms wait.
                Thread.sleep(1000);
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            OutputStream os = socket.getOutputStream();
            // An exact Content-Length plus Connection: close tells the client where the body ends;
            // the default body has no trailing newline.
            os.write(("HTTP/1.1 " + status + "\r\n" + header + "Content-Length: " + out.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(out);
        } catch (Exception ignored) {
        }
    }

    @After
    public void stopServer() throws IOException {
        // Closing the socket ends the accept loop, and shutdownNow interrupts any reply still
        // sleeping on /slow.
        server.close();
        pool.shutdownNow();
    }

    private String post(String path, String body) {
        return new LMHttp().syncPost(base + path, new HashMap<>(), body, 0);
    }

    @Test
    public void syncPostReturnsBodyWithCrlfLineEndsAndLogId() throws Exception {
        // The reply "line one\nline two" must come back with every line, the last included,
        // followed by \r\n.
        assertEquals("line one\r\nline two\r\n", post("/", "{}"));

        // For a JSON reply, LMHttp is expected to add the response's X-Tt-Logid as x_tt_logid and
        // the status code as the string http_response_code.
        JSONObject logged = new JSONObject(post("/logid", "{\"a\":1}"));
        assertEquals(1, logged.getInt("a"));
        assertEquals("log-1", logged.getString("x_tt_logid"));
        assertEquals("200", logged.getString("http_response_code"));
    }

    @Test
    public void syncPostStatusAndTimeoutRules() throws Exception {
        // A 404 still gives a JSON string holding the status code, not null, even though the reply
        // body is not JSON.
        assertEquals("404", new JSONObject(post("/missing", "{}")).getString("http_response_code"));
        // pend_tolerance_ms in the request body sets how long to wait: 100 ms is shorter than the
        // server's 1000 ms delay, so the call gives null.
        assertNull(post("/slow", "{\"pend_tolerance_ms\":100}"));
        // With a 1000 ms tolerance the test expects the same slow reply to be returned in full.
        assertEquals("line one\r\nline two\r\n", post("/slow", "{\"pend_tolerance_ms\":1000}"));
    }

    @Test
    public void md5AndDeviceModel() {
        // Expects the MD5 of "abc" as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", LMHttp.getMd5("abc"));
        assertEquals(Build.MODEL, LMHttp.getDeviceModel());
    }

    /**
     * Builds a Robolectric codec description with one video MIME type at 1280x720 in the flexible
     * YUV420 colour format; the name, the encoder flag and the software flag vary per case.
     */
    private static MediaCodecInfo codec(String name, String mime, boolean encoder, boolean software) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setIsSoftwareOnly(software)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1280, 720))
                        .setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setIsEncoder(encoder).build())
                .build();
    }

    @Test
    public void platformInfoListsHardwareDecodersAndH265ChecksCountAnyCodec() throws Exception {
        // Adds a software HEVC decoder, a hardware AVC decoder and a hardware HEVC encoder, so
        // each case can be told apart by what LMHttp counts.
        ShadowMediaCodecList.addCodec(codec("c2.android.hevc.decoder", "video/hevc", false, true));
        ShadowMediaCodecList.addCodec(codec("c2.vendor.avc.decoder", "video/avc", false, false));
        ShadowMediaCodecList.addCodec(codec("c2.vendor.hevc.encoder", "video/hevc", true, false));

        JSONObject info = new JSONObject(LMHttp.getPlatformInfo());
        assertEquals(Build.VERSION.SDK_INT, info.getInt("android_version"));
        JSONObject names = info.getJSONObject("codec_names");
        // One entry only: the software decoder and the encoder are both left out of codec_names,
        // which is keyed by MIME type.
        assertEquals(1, names.length());
        assertEquals("c2.vendor.avc.decoder", names.getString("video/avc"));
        // The decode check passes even though the only HEVC decoder is software-only, so it counts
        // any HEVC decoder.
        assertTrue(LMHttp.checkSupportH265HWDecode());
        assertTrue(LMHttp.checkSupportH265HWEncode());
    }
}
