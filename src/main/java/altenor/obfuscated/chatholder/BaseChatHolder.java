/*
 * Base RecyclerView holder for chat rows: bind stores the message and selection flag, then calls
 * the bindContent hook that subclasses override to fill their own views. loadImage shows a message
 * image. It prefers bytes held by the EventStore under the message id, and otherwise downloads
 * from the URL in the message summary while a placeholder is shown. Tapping a stored image writes
 * the displayed bitmap to a new PNG in the cache directory off the main thread, then opens that
 * file in ImageBrowseActivity. Tapping a downloaded image opens its remote URL. bind must run
 * before loadImage, because loadImage reads message.
 */
package altenor.obfuscated.chatholder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldevo.support.R;
import com.teldevo.support.activity.ImageBrowseActivity;

import altenor.obfuscated.model.Event;
import altenor.obfuscated.storage.EventStore;
import altenor.obfuscated.util.ImageDownloader;
import altenor.obfuscated.util.Logger;
import altenor.obfuscated.util.TaskExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BaseChatHolder extends RecyclerView.ViewHolder {

    /**
     * Looked up by message id in loadImage; each holder builds its own instance in the
     * constructor.
     */
    private final EventStore imageCache;
    protected final Activity activity;
    protected final View rowView;
    /**
     * Set only by bind; null until the first bind, so bindContent and loadImage must not run
     * earlier.
     */
    protected Event message;
    private boolean selected;

    public BaseChatHolder(Activity activity, View rowView) {
        super(rowView);
        this.activity = activity;
        this.rowView = rowView;
        imageCache = new EventStore(activity);
    }

    /**
     * Subclasses read message in bindContent, so both fields are assigned before the hook is
     * called.
     */
    public void bind(Event message, boolean selected) {
        this.message = message;
        this.selected = selected;
        bindContent();
    }

    public boolean isSelected() {
        return selected;
    }

    protected void bindContent() {
    }

    /**
     * Chooses the local or remote path by whether getLocalImage returns bytes for the current
     * message id; a null result means downloading.
     */
    protected void loadImage(final ImageView image) {
        byte[] imageData = imageCache.getLocalImage(message.getId());

        if (imageData != null) {
            image.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Makes the cache directory if it is absent, so the PNG can be created inside
                    // it.
                    File cacheDir = activity.getCacheDir();
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    // A random UUID name gives each tap its own file, so taps never overwrite one
                    // another's output.
                    final File file = new File(cacheDir, UUID.randomUUID().toString() + ".png");
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Recreates the file empty; the background step below writes only when
                            // the file exists.
                            if (file.exists())
                                file.delete();
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new TaskExecutor.BackgroundTask<Void, Boolean>() {
                        @Override
                        public Boolean doInBackground(Void... aVoid) {
                            if (file.exists()) {
                                // Reads whatever the ImageView shows at write time; a drawable
                                // that is not a BitmapDrawable leads to false.
                                Drawable drawable = image.getDrawable();
                                if (drawable instanceof BitmapDrawable) {
                                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                    OutputStream fOut = null;
                                    try {
                                        // Passing false truncates rather than appends, so the PNG
                                        // starts at byte zero.
                                        fOut = new FileOutputStream(file, false);
                                        // PNG is lossless, so the quality value 100 has no effect
                                        // here.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                        return true;
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            if (fOut != null) {
                                                fOut.close();
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            return false;
                        }
                    }, new TaskExecutor.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            // A false result deletes the partial or empty file; only a written
                            // file is opened.
                            if (!result) {
                                file.delete();
                            } else {
                                ImageBrowseActivity.openLocalImage(activity, file.getPath());
                            }
                        }
                    }, Looper.getMainLooper(), new Void[0]);
                }
            });
        } else {
            // On this path the summary field carries the image URL, which both the download and
            // the tap listener use.
            final String imageUrl = message.getSummary();
            // Captures the message this download was started for, so the callback can check
            // whether the holder still shows it.
            final Event boundMessage = message;
            image.setImageResource(R.drawable.dk__chat_default_image);
            ImageDownloader.getInstance().load(activity, imageUrl, new ImageDownloader.ImageCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // A recycled holder may have been rebound to another message before the
                    // download finishes; its bitmap is then dropped so the wrong image never
                    // appears.
                    if (message == boundMessage) {
                        image.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onFailure() {
                    Logger.log("====== Message imageLoadedFailed ======  ");
                }
            });

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageBrowseActivity.openRemoteImage(activity, imageUrl);
                }
            });
        }
    }

}
