package sh.lilith.lilithchat.lib.util;

import java.io.ByteArrayOutputStream;

/** A growing in-memory byte buffer. */
public class ByteBuffer2 extends ByteArrayOutputStream {
    public ByteBuffer2(int size) {
        super(size);
    }
}
