/*
 * Sends one string body as an HTTP POST with OkHttp, optionally gzip-compressed, and hands back
 * the raw response. send builds a RequestBody whose writeTo streams the content through writeGzip
 * or writePlain, then runs the call synchronously.
 */
package sh.lilith.lilithchat.sdk.logger;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import sh.lilith.lilithchat.jni.LilithChatInternal;

class LogUploader {
    /**
     * Write failures are swallowed, so the request goes out with whatever reached the stream;
     * empty content writes no bytes.
     */
    private static void writePlain(String content, OutputStream out) {
        if (TextUtils.isEmpty(content) || out == null) {
            return;
        }
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        try {
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
        } finally {
            try {
                writer.close();
            } catch (IOException e) { }
        }
    }

    private static void writeGzip(String content, OutputStream out) {
        if (TextUtils.isEmpty(content) || out == null) {
            return;
        }
        BufferedWriter writer = null;
        try {
            // Closing the writer in finally also closes the GZIPOutputStream, which writes the
            // gzip trailer; without that close the body would be an incomplete gzip stream.
            writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(out)));
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) { }
            }
        }
    }

    public static Response send(
            URL url,
            final String content,
            final Bundle params,
            final boolean gzip,
            int retryInterval) {

        // Parameter check
        if (url == null || retryInterval < 0) {
            // retryInterval is only range-checked here.
            return null;
        }

        // Nothing is sent and null is returned when no context info is available for the app
        // context.
        if (LogDeviceInfo.getContextInfo(LilithChatInternal.getAppContext()) != null) {
            // A new client is built for every call.
            OkHttpClient client = new OkHttpClient();
            RequestBody body = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return  MediaType.parse("application/octet-stream");
                }

                @Override
                public void writeTo(BufferedSink sink) {
                    OutputStream out = sink.outputStream();
                    if (gzip) {
                        writeGzip(content, out);
                    } else {
                        writePlain(content, out);
                    }
                }
            };
            Request request = new Request.Builder().url(url).post(body).build();
            try {
                // execute blocks the calling thread until the server answers or the call fails; an
                // IOException is printed and becomes a null result.
                Response response = client.newCall(request).execute();
                if (response != null) {
                    return response;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
