/*
 * Checks the network quality probes against throwaway loopback servers on free ports. A TCP probe
 * reports its connect result and then its exchange result to two separate callbacks. It must read
 * until the server closes or until its timeout, and it reports whatever arrived. A UDP probe
 * reports either the echo it gets back or a timeout error. A last test checks how a child progress
 * tracker's steps add up in the parent's percentages.
 */
package com.seltavo.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltavo.base.prots.IProgress;
import com.seltavo.base.prots.IResponse;
import com.seltavo.diagnose.qos.LLCQosTcp;
import com.seltavo.diagnose.qos.LLCQosUdp;
import com.seltavo.diagnose.utils.ProgressUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QosProbeTest {

    /** Records what a probe reports: "ok:<content>" or "error:<code>". */
    static class Recorder implements IResponse, IProgress {
        /**
         * Callbacks are appended in the order they arrive, so the assertions check both the
         * content and the sequence of calls.
         */
        final List<String> events = new ArrayList<>();

        @Override public void onSuccess(String content) { events.add("ok:" + content); }
        @Override public void onError(int code, String message) { events.add("error:" + code); }
        @Override public void onProgress(int percent) { events.add("progress:" + percent); }
        @Override public void onComplete(String content) { events.add("complete"); }
    }

    /** Answers each connection with the hex of the bytes it got, in two writes, then closes. */
    private static ServerSocket hexServer(int connections) throws Exception {
        // Port 0 asks the system for a free port, and binding to loopback keeps the server
        // unreachable from outside the machine.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Serves exactly `connections` clients, one at a time, and then the thread ends.
            for (int i = 0; i < connections; i++) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[64];
                    // Uses a single read of up to 64 bytes, so the probe's payload must arrive in
                    // one piece; on an immediate close n is -1, the loop is skipped and the reply
                    // is just "hex ".
                    int n = in.read(buf);
                    StringBuilder hex = new StringBuilder();
                    for (int j = 0; j < n; j++) hex.append(String.format("%02x", buf[j]));
                    OutputStream out = s.getOutputStream();
                    out.write(("hex " + hex).getBytes());
                    out.flush();
                    // The pause splits the reply into two parts, so a probe that stopped after its
                    // first read would report "hex …" without " end".
                    Thread.sleep(50);
                    out.write(" end".getBytes());
                } catch (Exception ignored) {
                }
            }
        }).start();
        return server;
    }

    @Test
    public void tcpProbeConnectsAndExchangesTextAndBinary() throws Exception {
        try (ServerSocket server = hexServer(2)) {
            Recorder connect = new Recorder();
            Recorder exchange = new Recorder();
            // In text mode "hi" goes out as its bytes, which the server echoes back as 6869.
            LLCQosTcp.check("127.0.0.1", server.getLocalPort(), "text", "hi", 2000, connect, exchange);
            // The expected 0001ff shows that binary mode sends "AAH_" as the three bytes 00 01 ff.
            LLCQosTcp.check("127.0.0.1", server.getLocalPort(), "binary", "AAH_", 2000, connect, exchange);
            // A successful connect calls onSuccess with null, once for each check.
            assertEquals(List.of("ok:null", "ok:null"), connect.events);
            assertEquals(List.of("ok:hex 6869 end", "ok:hex 0001ff end"), exchange.events);
        }
        // A server that answers and keeps the line open: the read ends at the timeout with what came.
        try (ServerSocket open = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = open.accept()) {
                    s.getInputStream().read(new byte[64]);
                    s.getOutputStream().write("pong".getBytes());
                    // Holding the socket open for 10 s means the probe's read can only end through
                    // its 500 ms timeout.
                    Thread.sleep(10000);
                } catch (Exception ignored) {
                }
            }).start();
            Recorder connect = new Recorder();
            Recorder exchange = new Recorder();
            long start = System.currentTimeMillis();
            LLCQosTcp.check("127.0.0.1", open.getLocalPort(), "text", "ping", 500, connect, exchange);
            // Finishing in under 5 s shows that the timeout, and not the server's close, ended the
            // read.
            assertTrue(System.currentTimeMillis() - start < 5000);
            // The data read before the timeout is still reported as a success.
            assertEquals(List.of("ok:pong"), exchange.events);
        }
    }

    @Test
    public void tcpProbeOfClosedPortReportsError() throws Exception {
        int port;
        // Binding and then closing gives a port with nothing listening on it, so the connect is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Recorder connect = new Recorder();
        Recorder exchange = new Recorder();
        LLCQosTcp.check("127.0.0.1", port, "text", "hi", 1000, connect, exchange);
        assertEquals(List.of("error:-1"), connect.events);
        // The exchange is never attempted once the connect has failed.
        assertTrue(exchange.events.isEmpty());
    }

    @Test
    public void udpProbeGetsEchoAndTimesOut() throws Exception {
        // The silent socket is bound but never read from, so a datagram sent to it gets no reply.
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                    echo.receive(p);
                    // Only the received length is used, because the 1024-byte buffer holds more
                    // than the datagram.
                    byte[] reply = ("echo " + new String(p.getData(), 0, p.getLength())).getBytes();
                    echo.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }).start();
            Recorder recorder = new Recorder();
            LLCQosUdp.check("127.0.0.1", echo.getLocalPort(), "text", "ping", 2000, recorder);
            // Both checks share one recorder, so the order of the list also shows the first check
            // finished before the second began.
            LLCQosUdp.check("127.0.0.1", silent.getLocalPort(), "text", "ping", 200, recorder);
            assertEquals(List.of("ok:echo ping", "error:-1"), recorder.events);
        }
    }

    @Test
    public void progressReportsChildUnitsThenCompletion() {
        Recorder recorder = new Recorder();
        // The parent has two units and the child is detached with two steps of its own.
        ProgressUtil progress = new ProgressUtil(recorder, 2);
        ProgressUtil child = progress.detach(2);
        child.increase();
        progress.complete();
        // The expected 25 fits one of the child's two steps counting as half of one of the
        // parent's two units, and complete reports 100 before it calls onComplete.
        assertEquals(List.of("progress:25", "progress:100", "complete"), recorder.events);
    }
}
