/*
 * Sends blocking HTTP POST requests with an overall deadline and reports device facts: the model
 * name, MD5 hex digests and which video codecs are present. syncPost runs an LMHttpSyncPost worker
 * on a new thread through a FutureTask and waits for it no longer than the function timeout. That
 * wait and the worker's connect and read timeouts all come from an optional pend_tolerance_ms
 * field in the JSON body plus 500 ms, or 2000 ms each when the field is absent or not positive.
 * The static helpers walk MediaCodecList, and getPlatformInfo filters it through
 * isSoftwareDecoder.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class LMHttp {
    private static final String TAG = "Llama: [LMHttp]";

    /**
     * These are the fallback timeouts used when the body gives no positive pend_tolerance_ms, and
     * each instance has its own copy.
     */
    private long funcTimeout = 2000; //默认时长2s
    private int connectTimeout = 2000; //默认时长2s
    private int readTimeout = 2000; //默认时长2s
    private final int PEND_TOLERANCE_TO_TIMEOUT_INCREMENT_MS = 500; //超时增量500ms

    /**
     * Returns the worker's result string, or null when the worker throws, the wait is interrupted
     * or the deadline passes. httpBody must be non-null, because it is searched for the tolerance
     * field after the thread has already started.
     */
    public String syncPost(String httpUrl, HashMap<String, String> httpHeader, String httpBody, int networkType) {
        String result = null;

        FutureTask<String> futureTask = new FutureTask<>(new LMHttpSyncPost(httpUrl, httpHeader, httpBody));
        // Each call gets a fresh thread, so the caller blocks in get below rather than on the
        // socket.
        new Thread(futureTask).start();

        try {
            int pendToleranceMs = getPendToleranceMsFromHttpBody(httpBody);
            // Example: the body {"pend_tolerance_ms":1500} gives a 2000 ms wait, and a body
            // without the field gives funcTimeout. The worker's connect and read timeouts apply
            // one after the other, so the worker may still be running when this wait ends.
            long funcTimeoutMs = getFuncTimeoutMsReferToPendTolerance(pendToleranceMs);

            Log.i(TAG, "funcTimeoutMs: " + funcTimeoutMs);
            result = futureTask.get(funcTimeoutMs, TimeUnit.MILLISECONDS);

        } catch (ExecutionException e) {
            Log.e(TAG, "ExecutionException: " + e.getMessage());
            // cancel(true) interrupts the worker thread and marks the task cancelled, and null is
            // returned either way.
            futureTask.cancel(true);
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException: " + e.getMessage());
            futureTask.cancel(true);
        } catch (TimeoutException e) {
            Log.e(TAG, "TimeoutException: " + e.getMessage());
            futureTask.cancel(true);
        }

        return result;
    }

    /**
     * This is a non-static inner class, so call() can use the outer instance's private timeout
     * helpers and default fields.
     */
    public class LMHttpSyncPost implements Callable<String> {
        private static final String TAG = "Llama: [LMHttpSyncPost]";

        private String httpUrl;
        private HashMap<String, String> httpHeader;
        private String httpBody;

        public LMHttpSyncPost(String httpUrl, HashMap<String, String> httpHeader, String httpBody) {
            this.httpUrl = httpUrl;
            this.httpHeader = httpHeader;
            this.httpBody = httpBody;
        }

        /**
         * Returns the response text for HTTP 200, a JSON object holding only http_response_code
         * for any other status, or null after a malformed URL or an I/O error. Other exceptions,
         * such as a JSONException or a null header map, leave call() and reach syncPost as an
         * ExecutionException.
         */
        @Override
        public String call() throws Exception {
            HttpURLConnection connection = null;
            InputStream is = null;
            OutputStream os = null;
            BufferedReader br = null;
            String result = null;
            try {
                URL url = new URL(httpUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");

                // The tolerance is parsed again from the same body, so the socket timeouts follow
                // the same rule as the caller's wait.
                int pendToleranceMs = getPendToleranceMsFromHttpBody(httpBody);
                int connectTimeoutMs = getConnectTimeoutMsReferToPendTolerance(pendToleranceMs);
                Log.i(TAG, "connectTimeoutMs: " + connectTimeoutMs);
                connection.setConnectTimeout(connectTimeoutMs);

                int readTimeoutMs = getReadTimeoutMsReferToPendTolerance(pendToleranceMs);
                Log.i(TAG, "readTimeoutMs: " + readTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);

                connection.setDoOutput(true);
                connection.setDoInput(true);
                for (Map.Entry<String, String> entry : httpHeader.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
                os = connection.getOutputStream();
                // The body is encoded with the platform default charset.
                os.write(httpBody.getBytes());
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuffer sbf = new StringBuffer();
                    String temp = null;
                    // readLine strips line endings, so each line is rejoined with CRLF, and the
                    // result ends with CRLF whenever the body has at least one line.
                    while ((temp = br.readLine()) != null) {
                        sbf.append(temp);
                        sbf.append("\r" + "\n");
                    }

                    result = sbf.toString();
                    result = new String(result.getBytes(), "UTF-8");

                    // add log id
                    String headerName = null;
                    String logIdKey = "X-Tt-Logid";
                    String logIdValue = null;

                    // Scans header keys by index until the first null key; the match on X-Tt-Logid
                    // is case-sensitive, and the last matching header wins.
                    for (int i = 0; (headerName = connection.getHeaderFieldKey(i))!=null; i++) {
                        if (headerName.equals(logIdKey)) {
                            logIdValue = connection.getHeaderField(i);
                        }
                    }

                    // The body is parsed as a JSON object and rewritten with the log id and status
                    // code only when a log id is present; otherwise the raw text is returned. A
                    // body that is not a JSON object throws JSONException out of call() here.
                    if (logIdValue != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        jsonObject.put("x_tt_logid", logIdValue);
                        jsonObject.put("http_response_code", String.valueOf(responseCode));
                        result = jsonObject.toString();
                    }

                }
                else {
                    // Example: a 404 reply becomes {"http_response_code":"404"}, with the code
                    // stored as a string.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("http_response_code", String.valueOf(responseCode));
                    result = jsonObject.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != br) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != os) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != connection) {
                    connection.disconnect();
                }
            }
            return result;
        }
    }

    /**
     * Returns Build.MODEL, or the empty string if reading it throws.
     */
    public static String getDeviceModel() {
        String deviceModel = "";
        try {
            deviceModel = Build.MODEL;
        } catch (Exception e) {
            Log.e(TAG, "getDeviceModel exception: " + e.getMessage());
        }
        return deviceModel;
    }

    /**
     * Hashes the input's default-charset bytes and writes each digest byte as two lowercase hex
     * digits, giving 32 characters; for example, byte 0x0A yields "a", which is padded to "0a".
     * Returns the empty string if MD5 is unavailable, and a null input throws.
     */
    public static String getMd5(String input) {
        String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "exception: " + e.getMessage());
        }
        return "";
    }

    public static int getCodecCount() {
        return MediaCodecList.getCodecCount();
    }

    public static MediaCodecInfo getCodecInfoAt(int index) {
        return MediaCodecList.getCodecInfoAt(index);
    }

    /**
     * Decides whether a codec runs only in software. On API 29 and up it calls isSoftwareOnly by
     * reflection and uses the result if it is a Boolean; otherwise it falls back to name prefixes.
     * Any exception counts as not software.
     */
    private static boolean isSoftwareDecoder(MediaCodecInfo decoderInfo) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                Method isSoftwareOnlyMethod = MediaCodecInfo.class.getMethod("isSoftwareOnly");
                Object result = isSoftwareOnlyMethod.invoke(decoderInfo);
                if (result instanceof Boolean) {
                    return (Boolean)result;
                }
            }

            // Otherwise decide by the codec name
            String decoderName = decoderInfo.getName();
            if (decoderName == null) {
                return false;
            }

            decoderName = decoderName.toLowerCase();
            if (decoderName.startsWith("arc.")) {
                return false;
            }

            // Example: "OMX.qcom.video.decoder.avc" lowercases to an omx. name that matches no
            // entry, so it counts as hardware. "c2.android.avc.decoder" counts as software. Any
            // name without an omx., c2. or arc. prefix is treated as software.
            return (
                    decoderName.startsWith("omx.google.")
                            || decoderName.startsWith("omx.ffmpeg.")
                            || (decoderName.startsWith("omx.sec.") && decoderName.contains(".sw."))
                            || decoderName.startsWith("c2.android.")
                            || decoderName.equals("omx.qcom.video.decoder.hevcswvdec")
                            || decoderName.startsWith("c2.google.")
                            || (!decoderName.startsWith("omx.") && !decoderName.startsWith("c2.")));
        } catch (Exception e) {
            Log.e(TAG, "check decoder softonly error.", e);
            return false;
        }
    }

    /**
     * Returns JSON such as
     * {"android_version":33,"codec_names":{"video/avc":"OMX.qcom.video.decoder.avc"}}, naming for
     * AV1, HEVC and AVC the first non-software decoder in MediaCodecList order. After a
     * JSONException it returns whatever had been added before it.
     */
    public static String getPlatformInfo() {
        JSONObject result = new JSONObject();
        JSONObject codecNames = new JSONObject();
        try {
            result.put("android_version", Build.VERSION.SDK_INT);


            int numCodecs = getCodecCount();
            for (int i = 0; i < numCodecs; ++i) {
                MediaCodecInfo info = getCodecInfoAt(i);
                if (info.isEncoder()) {
                    continue;
                }
                if (isSoftwareDecoder(info)) {
                    continue;
                }
                String codecName = info.getName();
                if (codecName == null || codecName.trim().isEmpty()) {
                    continue;
                }
                String[] supportedTypes = info.getSupportedTypes();
                for (String type : supportedTypes) {
                    if (type.equalsIgnoreCase("video/av01") ||
                            type.equalsIgnoreCase("video/hevc") ||
                            type.equalsIgnoreCase("video/avc")) {
                        // Keys keep the type's case as reported, so has() skips only exact
                        // repeats, while the filter above ignores case.
                        if (!codecNames.has(type)) {
                            codecNames.put(type, codecName);
                        }
                    }
                }
            }

            result.put("codec_names", codecNames);
        } catch (JSONException e) {
            Log.e(TAG, "getPlatformInfo exception: " + e.getMessage());
        }
        return result.toString();
    }

    /**
     * Returns true if any decoder, software or hardware, lists video/hevc (compared ignoring
     * case); isSoftwareDecoder is not used here.
     */
    public static boolean checkSupportH265HWDecode() {

        boolean isSupport = false;

        String mime = "video/hevc";

        int numCodecs = getCodecCount();
        for (int i = 0; i < numCodecs; ++i) {
            MediaCodecInfo info = getCodecInfoAt(i);
            if (info.isEncoder()) {
                continue;
            }
            String[] supportedTypes = info.getSupportedTypes();
            for (String type : supportedTypes) {
                if (type.equalsIgnoreCase(mime)) {
                    isSupport = true;
                    // break leaves only the inner type loop; the outer scan goes on, but the
                    // result stays true.
                    break;
                }
            }
        }

        return isSupport;
    }

    /**
     * Runs the same scan as the decode check but over encoders only, again with no software
     * filter.
     */
    public static boolean checkSupportH265HWEncode() {

        boolean isSupport = false;

        String mime = "video/hevc";

        int numCodecs = getCodecCount();
        for (int i = 0; i < numCodecs; ++i) {
            MediaCodecInfo info = getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] supportedTypes = info.getSupportedTypes();
            for (String type : supportedTypes) {
                if (type.equalsIgnoreCase(mime)) {
                    isSupport = true;
                    break;
                }
            }
        }

        return isSupport;
    }

    /**
     * Returns the integer pend_tolerance_ms from a JSON-object body, or 0 when the text is absent,
     * the body is not a JSON object or the value is not an int. The contains check avoids parsing
     * bodies that never mention the field, but a mention inside a nested object or a string value
     * still yields 0, because has() only looks at top-level keys.
     */
    private int getPendToleranceMsFromHttpBody(String httpBody) {
        int result = 0;

        String pendToleranceField = "pend_tolerance_ms";

        if (!httpBody.contains(pendToleranceField)) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(httpBody);
            if (jsonObject.has(pendToleranceField)) {
                result = jsonObject.getInt(pendToleranceField);
            }
        } catch (JSONException e) {
            Log.w(TAG, "get pend tolerance from http body exception: " + e.getMessage());
        }

        return result;
    }

    private long getFuncTimeoutMsReferToPendTolerance(int pendToleranceMs) {
        if (pendToleranceMs > 0) {
            return pendToleranceMs + PEND_TOLERANCE_TO_TIMEOUT_INCREMENT_MS;
        } else {
            return funcTimeout;
        }
    }

    private int getConnectTimeoutMsReferToPendTolerance(int pendToleranceMs) {
        if (pendToleranceMs > 0) {
            return pendToleranceMs + PEND_TOLERANCE_TO_TIMEOUT_INCREMENT_MS;
        } else {
            return connectTimeout;
        }
    }

    private int getReadTimeoutMsReferToPendTolerance(int pendToleranceMs) {
        if (pendToleranceMs > 0) {
            return pendToleranceMs + PEND_TOLERANCE_TO_TIMEOUT_INCREMENT_MS;
        } else {
            return readTimeout;
        }
    }
}
