/*
 * Sends a string body as a JSON POST request and returns the raw response bytes. post tries at
 * most three times, but it repeats only when an attempt fails with EOFException. Any other
 * IOException ends the loop at once and leaves the result null. Each attempt writes the body,
 * reads the whole reply through readAll, and always releases its streams and connection through
 * closeAll and disconnect in the finally block.
 */
package com.selmeno.dmhubsdk.internal;

import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@NBSInstrumented
public class HttpHelper {

    /**
     * Closes each non-null argument and swallows IOException, so one failing close never stops the
     * others. Null entries are skipped, which lets callers pass streams that were never opened or
     * that they set to null after closing.
     */
    @SafeVarargs
    public static <IO extends Closeable> void closeAll(IO... list) {
        for (Closeable io : list) {
            if (io != null) {
                try {
                    io.close();
                } catch (IOException x) {
                    /* do nothing by design */
                }
            }
        }
    }

    /**
     * Copies the stream in chunks of up to 8192 bytes and writes only the len bytes each read
     * filled, until read reports -1. An empty stream yields a zero-length array. The stream is
     * left open for the caller to close.
     */
    public static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
        return out.toByteArray();
    }

    /**
     * Returns null when params is null, when all three attempts end in EOFException, or when
     * another IOException occurs. An HTTP error status also lands here, because getInputStream
     * throws IOException for it.
     */
    public byte[] post(String url, String params, SSLSocketFactory sf) {
        SdkLogger.logThreadInfo("DMHubSDK.Http performPost ---> url: " + url + ", params: " + params);

        if (params == null) {
            return null;
        }

        byte[] data = null;

        boolean handshakeOk = false;
        // handshakeOk stops the loop after the first complete read, and i caps the number of
        // attempts at three.
        for (int i = 0; i < 3 && !handshakeOk; i++) {
            InputStream is = null;
            OutputStream os = null;
            BufferedOutputStream bos = null;
            HttpURLConnection conn = null;

            try {
                URL urlObj = new URL(url);
                conn = (HttpURLConnection) NBSInstrumentation.openConnection(urlObj.openConnection());

                // The custom socket factory applies only to https connections; for a plain http
                // URL, sf is ignored.
                if (sf != null && conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sf);
                }

                // Connecting may take at most 3 seconds, while waiting for the reply may take up
                // to 60 seconds.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(60000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Clab-Os", "Android");

                os = conn.getOutputStream();
                bos = new BufferedOutputStream(os);
                bos.write(params.getBytes("UTF-8"));
                bos.flush();
                bos.close();
                // Setting the references to null keeps the finally block from closing these
                // streams a second time.
                bos = null;
                os.close();
                os = null;

                is = conn.getInputStream();
                data = readAll(is);
                is.close();

                // Success is marked only after the full body has been read, which both ends the
                // loop and keeps data.
                handshakeOk = true;
            } catch (EOFException ex) {
                /* retry immediately */
                SdkLogger.logThreadInfo("DMHubSDK.Http performPost ---> catch EOFException, errmsg: " + ex.getMessage(),
                                        ex);
            } catch (IOException ex) {
                // EOFException is a subclass of IOException and is caught first. Every other IO
                // failure therefore skips the remaining attempts.
                SdkLogger.logThreadInfo("DMHubSDK.Http performPost ---> catch IOException, errmsg: " + ex.getMessage(),
                                        ex);

                break;
            } finally {
                // Runs after every attempt, whether it succeeded or failed, so no connection is
                // left open between retries.
                closeAll(is, os, bos);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        return data;
    }
}
