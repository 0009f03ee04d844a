/*
 * One-shot UDP exchange. It resolves host, sends msg as a single datagram from a fresh socket,
 * waits up to timeout milliseconds for one reply, and returns that reply trimmed.
 */
package com.seltavo.diagnose.utils;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpUtil {

    final static private String TAG = UdpUtil.class.getSimpleName();
    final static private int MAX_UDP_DATAGRAM_LEN = 1024;

    public String sendrecv(String host, int port, int timeout, byte[] msg) {

        DatagramSocket ds = null;

        try {
            InetAddress ipServer = InetAddress.getByName(host);						// 主机
            DatagramPacket dp = new DatagramPacket(msg, msg.length, ipServer, port);// 主机地址
            ds = new DatagramSocket();												// 客户端
            ds.setSoTimeout(timeout);												// 接收超时
            ds.send(dp);															// 发送

            // A reply longer than 1024 bytes is cut off, because receive drops the rest of the
            // datagram.
            byte[] recvBuf = new byte[MAX_UDP_DATAGRAM_LEN];
            DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);// 接收udp
            // The first datagram to arrive is taken, and its sender address is not checked.
            ds.receive(recvPacket);													// 接收

            // 显示接收到的内容
            String recvStr = new String(recvBuf, 0, recvPacket.getLength()).trim();
            Log.e(TAG, recvStr);													// 打印

            return recvStr;

        } catch (IOException e) {
            // A failure, including a receive timeout, is thrown so the probe reports it through onError.
            throw new RuntimeException(e.toString());
        } finally {
            // The socket is closed on every path, including a receive timeout.
            if (ds != null) {
                ds.close();
            }
        }
    }
}
