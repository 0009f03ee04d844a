/*
 * Sends one UDP datagram to host:port and reports the trimmed reply through response. For "text",
 * msg is sent as its bytes; for "binary", it is decoded from URL-safe Base64 first.
 */
package com.seltavo.diagnose.qos;

import android.util.Base64;

import com.seltavo.base.prots.IResponse;
import com.seltavo.diagnose.utils.UdpUtil;

public class LLCQosUdp {

    final static private String TAG = LLCQosUdp.class.getSimpleName();
    final static private String UNSUPPORTED_CHECK_TYPE = "unsupported check type [text, binary]";

    /**
     * One instance is shared by all calls, which works because UdpUtil keeps no fields and opens a
     * new socket on each sendrecv.
     */
    static private final UdpUtil udp = new UdpUtil();

    public static void check(String host, int port, String type, String msg, int timeout, IResponse response) {

        byte[] msgb;

        try {
            String recv;
            if (type.equals("text")) {
                msgb = msg.getBytes();
                recv = udp.sendrecv(host, port, timeout, msgb);
                response.onSuccess(recv);
            } else if (type.equals("binary")) {
                msgb = Base64.decode(msg, Base64.URL_SAFE | Base64.NO_WRAP);
                recv = udp.sendrecv(host, port, timeout, msgb);
                response.onSuccess(recv);
            } else {
                response.onError(-1, UNSUPPORTED_CHECK_TYPE);
            }
        } catch (Exception e) {
            // Receive timeouts and network errors, which UdpUtil rethrows as RuntimeException,
            // arrive here as onError(-1, ...), as does a null msg.
            response.onError(-1, e.toString());
        }
    }
}
