package sh.lilith.lilithchat.common.lock;

import sh.lilith.lilithchat.common.bitmap.BitmapHelper;

/** The lock the image cache waits on while it is being built: BitmapHelper's. */
public final class CacheLock {

    public static final Object LOCK = BitmapHelper.lock;

    private CacheLock() {
    }
}
