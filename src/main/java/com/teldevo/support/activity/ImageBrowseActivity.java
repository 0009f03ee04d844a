/*
 * Shows one image full screen, taken from the "path" extra when present and otherwise downloaded
 * from the "url" extra. Each of the two static starters sets one of those extras.
 */
package com.teldevo.support.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.teldevo.support.R;

import altenor.obfuscated.util.ImageDownloader;

/**
 * Shows a chat image full screen, from a local file or a URL; a tap closes it.
 */
public class ImageBrowseActivity extends AppCompatActivity {
    public static void openLocalImage(Activity activity, String path) {
        Intent intent = new Intent(activity, ImageBrowseActivity.class);
        intent.putExtra("path", path);
        activity.startActivity(intent);
    }

    public static void openRemoteImage(Activity activity, String url) {
        Intent intent = new Intent(activity, ImageBrowseActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dk__activity_image_browse);
        final ImageView imageView = findViewById(R.id.dk__image_browse_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String path = getIntent().getStringExtra("path");
        // The path wins: the URL is read only when no path was passed.
        if (path != null) {
            // Decoded on the main thread at full size; if the file can't be decoded, decodeFile
            // gives null and the view shows nothing.
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            // The placeholder shows while the image downloads and remains if the download fails.
            imageView.setImageResource(R.drawable.dk__chat_default_image);
            ImageDownloader.getInstance().load(this, getIntent().getStringExtra("url"), new ImageDownloader.ImageCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // imageView is declared final so this callback can reach it.
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure() {
                }
            });
        }
    }
}
