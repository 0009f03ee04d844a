/*
 * Builds its gallery screen in code: a done button above a three-column grid of every image
 * MediaStore lists, newest first. Tapping a cell toggles it in an ordered selection list. With a
 * limit of one, the first tap ends the screen; otherwise the oldest choice is dropped once the
 * limit is passed. The done button, or that single tap, returns the selection through setResult,
 * or a cancel when nothing is chosen.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.sdk.LocalizedStrings;

/**
 * Picks up to a given number of images from the device's gallery (MediaStore). The result carries
 * the chosen paths in "result_selected_images" and, when asked for, the first image's size in
 * "result_selected_image_width" / "result_selected_image_height".
 */
public class ImagePickerActivity extends Activity {
    public static final String RESULT_SELECTED_IMAGES = "result_selected_images";
    public static final String RESULT_SELECTED_IMAGE_WIDTH = "result_selected_image_width";
    public static final String RESULT_SELECTED_IMAGE_HEIGHT = "result_selected_image_height";
    private static final String EXTRA_OPTION = "opening_option";
    private static final String EXTRA_MAX = "max_count";
    private static final String EXTRA_WITH_SIZE = "with_size";

    public enum OpeningOption {
        IMAGE_PICKER
    }

    private final List<String> images = new ArrayList<>();
    /**
     * An ArrayList so the selection keeps tap order, with index 0 the oldest; the type also fits
     * putStringArrayListExtra.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private int maxCount;
    private BaseAdapter adapter;

    public static void show(Activity activity, int requestCode, OpeningOption option, int maxCount) {
        show(activity, requestCode, option, maxCount, false);
    }

    /**
     * option must be non-null, since its name is written into the intent.
     */
    public static void show(Activity activity, int requestCode, OpeningOption option, int maxCount, boolean withSize) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_OPTION, option.name());
        intent.putExtra(EXTRA_MAX, maxCount);
        intent.putExtra(EXTRA_WITH_SIZE, withSize);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing, zero or negative count becomes 1, e.g. max_count -3 gives a single-pick
        // screen.
        maxCount = Math.max(1, getIntent().getIntExtra(EXTRA_MAX, 1));
        // Filled before the adapter is built, so the grid has every image from its first layout;
        // the query runs on the main thread.
        loadImages();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setText(LocalizedStrings.getString("ok"));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ImagePickerActivity.this);
                // Cells are a third of the grid's current width, e.g. a grid 1080 px wide gives
                // 360 px squares.
                int side = parent.getWidth() / 3;
                view.setLayoutParams(new AbsListView.LayoutParams(side, side));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Decodes at one eighth of each side, e.g. a 4000 x 3000 photo becomes 500 x 375,
                // enough for a thumbnail.
                opts.inSampleSize = 8;
                view.setImageBitmap(BitmapFactory.decodeFile(images.get(position), opts));
                // The blue background shows as a 4 px frame around the padded image of a selected
                // cell.
                view.setBackgroundColor(selected.contains(images.get(position)) ? Color.BLUE : Color.TRANSPARENT);
                view.setPadding(4, 4, 4, 4);
                // The listener is set on every bind because a recycled view may now show a
                // different position.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggle(images.get(position));
                    }
                });
                return view;
            }
        };
        grid.setAdapter(adapter);
        // Height 0 with weight 1 lets the grid take all the space left under the button.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void loadImages() {
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor ends the loop at once, leaving the list empty.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a file path are skipped.
                if (path != null) {
                    images.add(path);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    void toggle(String path) {
        // Tapping a selected image removes it, which also means a path is never in the list twice.
        if (selected.remove(path)) {
            adapter.notifyDataSetChanged();
            return;
        }
        selected.add(path);
        // With a single pick, the first tap returns at once without the done button.
        if (maxCount == 1) {
            finishWithSelection();
            return;
        }
        // Over the limit the oldest pick goes, e.g. with max 3, picking A, B, C then D leaves B,
        // C, D.
        if (selected.size() > maxCount) {
            selected.remove(0);
        }
        adapter.notifyDataSetChanged();
    }

    private void finishWithSelection() {
        // Nothing chosen counts as cancelled, with no result data.
        if (selected.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent data = new Intent();
        data.putStringArrayListExtra(RESULT_SELECTED_IMAGES, selected);
        if (getIntent().getBooleanExtra(EXTRA_WITH_SIZE, false)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only the header is read, so the size comes without decoding the pixels; it is the
            // size of the first kept pick.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(selected.get(0), opts);
            data.putExtra(RESULT_SELECTED_IMAGE_WIDTH, opts.outWidth);
            data.putExtra(RESULT_SELECTED_IMAGE_HEIGHT, opts.outHeight);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
