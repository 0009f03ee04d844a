/*
 * A mutable slot in the ticket form's image list. It holds the picked image's Uri and its decoded
 * thumbnail, plus a flag telling the two kinds of slot apart.
 */
package altenor.obfuscated.data;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One slot of the ticket form's image list: a picked image (ready=false) or the "add" slot
 * (ready=true).
 */
public class Attachment {
    private boolean ready;
    private Uri uri;
    /**
     * Null until a thumbnail has been decoded and set.
     */
    private Bitmap bitmap;

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
