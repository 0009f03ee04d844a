/*
 * Probes a TCP endpoint in two stages, each reported to its own callback. The first callback gets
 * onSuccess(null) once the connection opens, or an error. Only after a successful connect does the
 * second callback get the reply to msg. For "text", msg is sent as its bytes; for "binary", it is
 * first decoded from URL-safe Base64. The socket is closed on every path.
 */
package com.seltavo.diagnose.qos;

import android.util.Base64;

import com.seltavo.base.prots.IResponse;
import com.seltavo.diagnose.utils.TcpUtil;

public class LLCQosTcp {

    final static private String TAG = LLCQosTcp.class.getSimpleName();
    final static private String UNSUPPORTED_CHECK_TYPE = "unsupported check type [text, binary]";

    public static void check(String host, int port, String type, String msg, int timeout, IResponse response, IResponse response2) {
        final TcpUtil tcp = new TcpUtil();

        try {
            tcp.connect(host, port, timeout);
            response.onSuccess(null);
        }catch (Exception e) {
            // A failed connect returns early, so response2 is never called in that case.
            response.onError(-1, e.toString());
            tcp.close();
            return;
        }

        try {
            String recv = null;
            // A null msg makes this a connect-only check, and response2 is not called at all.
            if (msg != null) {
                if (type.equals("text")) {
                    byte[] msgb = msg.getBytes();
                    recv = tcp.sendrecv(msgb);
                    response2.onSuccess(recv);
                }else if (type.equals("binary")) {
                    byte[] msgb = Base64.decode(msg, Base64.URL_SAFE | Base64.NO_WRAP);
                    recv = tcp.sendrecv(msgb);
                    response2.onSuccess(recv);
                } else {
                    response2.onError(-1, UNSUPPORTED_CHECK_TYPE);
                }
            }
        } catch (Exception e) {
            response2.onError(-1, e.toString());
        }finally {
            tcp.close();
        }
    }
}
