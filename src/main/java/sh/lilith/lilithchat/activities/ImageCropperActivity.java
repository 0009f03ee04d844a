/*
 * Launches a square image-crop screen built on the uCrop library and reads back its result.
 * startCrop resolves the source path, takes the destination from FileUtils, and sets uCrop
 * options: a circle mask, or a frame and grid, depending on config. It forces a 1:1 ratio and caps
 * the output at side pixels, then points the uCrop intent at this subclass. The activity registers
 * itself with LilithChatInternal for its lifetime and goes fullscreen. It also adds its own bottom
 * bar with rotate and reset buttons. Callers read the output path and size from the result Intent
 * through the static getters.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.GestureCropImageView;

import java.io.File;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.config.ConfigHolder;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.FileUtils;

public class ImageCropperActivity extends UCropActivity implements View.OnClickListener {
    public static final int MIN_SIZE = 10;

    /**
     * Request code used when the caller supplies none.
     */
    public static final int DEFAULT_REQUEST_CODE = 69;
    /**
     * Default maximum output side, in pixels, read once from the path config.
     */
    private static final int AVATAR_ICON_SIDE_LENGTH =
            ConfigHolder.getInstance().getPathConfig().getAvatarIconSideLength();
    private static final boolean IS_SHOW_CIRCLE_CROP_FRAME =
            ConfigHolder.getInstance().getToggleConfig().isShowCircleCropFrame();
    /**
     * The same duration is passed to both the rotate and the reset animation.
     */
    private static final int ROTATE_DURATION = 200;
    /**
     * Each tap on the rotate button turns the image a quarter turn in the negative direction.
     */
    private static final float ROTATE_ANGLE = -90f;



    private GestureCropImageView mGestureCropImageView;

    /**
     * 使用默认的截图大小
     */
    public static void startCrop(Activity activity, String imagePath) {
        startCrop(activity, DEFAULT_REQUEST_CODE, imagePath, AVATAR_ICON_SIDE_LENGTH);
    }

    /**
     * 使用默认的截图大小
     */
    public static void startCrop(Activity activity, int requestCode, String imagePath) {
        startCrop(activity, requestCode, imagePath, AVATAR_ICON_SIDE_LENGTH);
    }

    /**
     * 裁剪
     */
    public static void startCrop(Activity activity, int requestCode, String imagePath, int side) {
        UCrop uCrop = UCrop.of(getSource(imagePath), getDestination(activity));
        UCrop.Options options = new UCrop.Options();
        // The three arguments are the gestures allowed on uCrop's scale, rotate and aspect-ratio
        // tabs.
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ALL, UCropActivity.ALL);
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);
        options.setToolbarTitle("");
        options.setToolbarWidgetColor(activity.getResources().getColor(android.R.color.white));
        // In circle mode the rectangular frame and the grid are hidden, so only the round dimmed
        // mask shows. Otherwise the frame and the grid are shown without the mask.
        if (IS_SHOW_CIRCLE_CROP_FRAME) {
            options.setCircleDimmedLayer(true);
            options.setShowCropFrame(false);
            options.setShowCropGrid(false);
        } else {
            options.setCircleDimmedLayer(false);
            options.setShowCropFrame(true);
            options.setShowCropGrid(true);
        }
        uCrop.withOptions(options);

        // The square ratio plus the side cap bound the output. For example, side 200 yields an
        // image of at most 200×200.
        uCrop.withAspectRatio(1,1);
        uCrop.withMaxResultSize(side, side);
        Intent intent = uCrop.getIntent(activity);
        // uCrop builds an intent for its own activity. Replacing the class keeps uCrop's extras
        // but opens this subclass, so the custom controls are used.
        intent.setClass(activity, ImageCropperActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns an empty string rather than null when the result carries no output Uri.
     */
    public static String getCroppedImagePath(Intent intent) {
        Uri fileUrl = UCrop.getOutput(intent);
        return fileUrl == null ? "" : fileUrl.getPath();
    }

    public static int getOutputImageWidth(Intent intent) {
        return UCrop.getOutputImageWidth(intent);
    }

    public static int getOutputImageHeight(Intent intent) {
        return UCrop.getOutputImageHeight(intent);
    }



    private static Uri getSource(String imagePath) {
        imagePath = FileUtils.resolveImagePath(imagePath);
        return Uri.fromFile(new File(imagePath));
    }

    private static Uri getDestination(Context context) {
        String imagePath = FileUtils.getCropImagePath(context);
        return Uri.fromFile(new File(imagePath));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy. The two calls must stay paired.
        LilithChatInternal.getInstance().addActivity(this);


        // 隐藏系统栏，全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // These views exist only after super.onCreate has set uCrop's layout, so this code must
        // stay after that call.
        findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(android.R.color.black));
        mGestureCropImageView = findViewById(R.id.image_view_crop);

        initCustomControlViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LilithChatInternal.getInstance().removeActivity(this);
    }

    /**
     * The inflated bar is pinned to the bottom of uCrop's photobox. The crop frame is then laid
     * out above the view with id lilithchat_sdk_layout_crop_control, so the bar does not cover the
     * image.
     */
    private void initCustomControlViews() {
        ViewGroup photoBoxLayout = findViewById(R.id.ucrop_photobox);
        View customControlLayout = LayoutInflater.from(this).inflate(R.layout.lilithchat_sdk_crop_bottom_control, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        photoBoxLayout.addView(customControlLayout, params);

        // 调整图片显示区域
        ViewGroup frameLayout = findViewById(R.id.ucrop_frame);
        RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
        frameLayoutParams.addRule(RelativeLayout.ABOVE, R.id.lilithchat_sdk_layout_crop_control);
        frameLayout.setLayoutParams(frameLayoutParams);


        findViewById(R.id.iv_anticlockwise_rotate).setOnClickListener(this);
        findViewById(R.id.iv_restore_state).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_anticlockwise_rotate) {
            // Rotate and reset are the only two clicks handled here; the other controls keep
            // uCrop's default handling.
            mGestureCropImageView.postRotateRunnable(ROTATE_ANGLE, ROTATE_DURATION);
        } else if (v.getId() == R.id.iv_restore_state) {
            mGestureCropImageView.reset(ROTATE_DURATION);
        }
    }
}
