/*
 * Wraps one blocking TCP socket for a connect, send, read and close cycle. connect must come
 * first, because sendrecv returns null without a connected socket. The same timeout bounds both
 * the connect and each read. close releases the streams and the socket and resets the field, so a
 * later connect opens a fresh socket.
 */
package com.seltavo.diagnose.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpUtil {

    private final static String MSG_SOCKET_CONNECT = "Socket已连接";
    private final static String MSG_SOCKET_CONNECTFAIL = "Socket连接失败";

    final static private String TAG = TcpUtil.class.getSimpleName();

    private Socket _socket;
    private InputStream _inputStream;
    private OutputStream _outputStream;
    private PrintWriter _printWriter;

    public boolean connect(final String host,final  int port, int timeout) {

        try {
            // If a socket already exists, connect reuses it and only refreshes the streams.
            if (_socket == null) {
                _socket = new Socket();
                _socket.connect(new InetSocketAddress(host, port), timeout);					// 设置连接超时
                // The read timeout applies to each read call, not to the whole exchange.
                _socket.setSoTimeout(timeout);
            }

            Log.i("tcp", "客户端连接成功");

            if (_socket != null) {
                _printWriter = new PrintWriter(_socket.getOutputStream());
                _inputStream = _socket.getInputStream();
                _outputStream = _socket.getOutputStream();
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Failures are rethrown unchecked, and _socket stays set after a failed connect, so
            // callers must still call close.
            throw new RuntimeException(e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }

        if (_socket == null) {
            throw new RuntimeException(MSG_SOCKET_CONNECTFAIL);
        }

        return true;
    }


    public String sendrecv(byte[] msg) {
        if ((_socket == null) || !_socket.isConnected()) {
            return null;
        }

        try {
            // The raw bytes go straight to the socket stream; the PrintWriter is not used for
            // sending.
            _socket.getOutputStream().write(msg);
            _socket.getOutputStream().flush();

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // Reads until the peer closes the stream or the read timeout passes.
            try {
                // Each read may wait up to the timeout, so a peer that keeps sending more often
                // than that keeps the loop going. Bytes gathered before a timeout are kept.
                for (int len = -1; (len = _inputStream.read(buffer)) != -1; ) {
                    received.write(buffer, 0, len);
                    // Each chunk is decoded separately for the log only, while the returned text
                    // decodes all bytes together.
                    String recvmsg = new String(buffer, 0, len);
                    Log.i(TAG, "recv : " + recvmsg);
                }
            } catch (SocketTimeoutException e) {
                Log.i(TAG, "recv timeout");
            }

            // Returns everything read, trimmed.
            return received.toString().trim();
        } catch (IOException e) {
            // Any other I/O error makes sendrecv return null.
            e.printStackTrace();
        }

        return null;
    }

    public void close() {

        try {
            if (_outputStream != null) {
                _outputStream.close();
                _outputStream = null;
            }
            if (_inputStream != null) {
                _inputStream.close();
                _inputStream = null;
            }
            if (_printWriter != null) {
                _printWriter.close();
            }
            if (_socket != null) {
                _socket.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The field is cleared even if a close call threw, so the next connect builds a new
        // socket.
        _socket = null;
    }
}
