/*
 * Lets an activity obtain one image from the camera or the album, shrink it and upload it,
 * reporting through CustomImageUploaderListener.onComplete. takePhoto and pickFromAlbum record the
 * user's id and start a permission check. onRequestPermissionsResult then opens the image picker
 * or the camera component, or shows a snackbar on denial. Activity results arrive as
 * ACTIVITY_RESULT_CALLBACK messages and are handled on the main thread; picker results are handled
 * here and all results are forwarded to the camera component. Both routes meet in
 * compressAndUpload, which uploads in the background and passes the result URL and file content to
 * uploadFile, and destroy undoes the constructor's registrations.
 */
package sh.lilith.lilithchat.common.upload;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.List;

import sh.lilith.component.base.Components;
import sh.lilith.component.camera.CameraApi;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.IPermissionCheck;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageListener;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.common.util.ToastHelper;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.async.Deferred;
import sh.lilith.lilithchat.lib.async.TaskBody;
import sh.lilith.lilithchat.lib.async.TaskCallback;
import sh.lilith.lilithchat.lib.async.TaskEmitter;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.upload.ImageUploader;
import sh.lilith.lilithchat.lib.upload.UploadListener;
import sh.lilith.lilithchat.lib.util.DensityUtils;
import sh.lilith.lilithchat.lib.util.FileUploadUtils;
import sh.lilith.lilithchat.lib.util.FileUtils;
import sh.lilith.lilithchat.lib.util.ImageSizeUtil;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.sdk.LocalizedStrings;
import sh.lilith.lilithchat.session.UserSession;

public class CustomImageUploader implements CameraApi.CameraComponentListener2, IPermissionCheck, MessageListener {

    // request codes for permissions, activity results, camera and settings screens
    private static final int REQUEST_ALBUM = 5001;
    private static final int REQUEST_CAMERA = 5002;
    private static final int REQUEST_PICK_IMAGE = 5003;
    private static final int REQUEST_TAKE_PHOTO = 5004;
    private static final int REQUEST_GOTO_ALBUM_SETTING = 5005;
    private static final int REQUEST_GOTO_CAMERA_SETTING = 5006;

    /**
     * Held weakly so the uploader does not keep the activity alive; getActivity returns null once
     * it is gone, and the entry points then stop early.
     */
    private WeakReference<Activity> activityRef;
    private Components components;
    private CustomImageUploaderListener listener;
    /**
     * Set from the session before each permission request and used in the upload key; stays -1
     * until takePhoto or pickFromAlbum finds a user with a positive uid.
     */
    private long uploadUserId = -1;
    private PermissionChecker permissionChecker;
    /**
     * Longest side allowed for uploaded images, clamped by the constructor to 1..1920: maxSize
     * 4000 gives 1920, 800 gives 800, and 0 or a negative value gives 1920.
     */
    private int maxImageSize;
    /**
     * Output file for the current capture; created on the first launchCamera and cleared in
     * onPictureTaken, so each taken photo gets a new temp path.
     */
    private String cameraOutputPath;

    public CustomImageUploader(Activity activity, int maxSize, CustomImageUploaderListener listener) {
        activityRef = new WeakReference<>(activity);
        this.listener = listener;

        if (maxSize > 0) {
            maxImageSize = Math.min(maxSize, 1920);
        } else {
            maxImageSize = 1920;
        }

        permissionChecker = new PermissionChecker(this);
        // Started here and paused again in destroy.
        permissionChecker.resumeListen();

        // Activity results do not reach this class directly; they arrive as queue messages that
        // onReceiveMessage filters by activity.
        MessageQueue.getInstance().addListener(Message2.MessageType.ACTIVITY_RESULT_CALLBACK, this);

        components = new Components.Builder(activity).withComponent(CameraApi.API, this).build();
        // The launching intent's extras are handed to the component in place of a saved state.
        Bundle savedInstanceState = activity.getIntent().getExtras();
        components.onActivityCreate(activity, savedInstanceState);
    }

    /**
     * Undoes the constructor's listener registrations and ends the component; until it runs, the
     * queue keeps this object registered.
     */
    public void destroy() {
        permissionChecker.pauseListen();
        MessageQueue.getInstance().removeListenerFromAll(this);
        if (components != null) {
            components.onActivityDestroy(getActivity());
        }
    }

    private Activity getActivity() {
        Activity activity = activityRef == null ? null : activityRef.get();
        return activity;
    }

    public void takePhoto() {
        UserInfo2 user = UserSession.getInstance().getUser();
        // Without a user whose uid is positive nothing happens and the listener is not called.
        if (user != null && user.uid > 0) {
            uploadUserId = user.uid;
            permissionChecker.checkPermission(REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA});
        }
    }

    public void pickFromAlbum() {
        UserInfo2 user = UserSession.getInstance().getUser();
        if (user != null && user.uid > 0) {
            uploadUserId = user.uid;
            permissionChecker.checkPermission(REQUEST_ALBUM, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    /**
     * Only picker results are handled here; every other request code, and a picker result that
     * reaches the end, goes on to the components so the camera component sees its results.
     */
    private void handleActivityResult(int requestCode, int resultCode, final Intent data) {
        Activity activity = getActivity();
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (activity == null) {
                if (listener != null) {
                    listener.onComplete(null, true, false);
                }
                return;
            }

            if (resultCode == Activity.RESULT_OK) {

                List<String> paths = data.getStringArrayListExtra("result_selected_images");
                // Only the first selected path is used; an empty list leaves imagePath null, and
                // then no upload starts.
                String imagePath = paths.size() > 0 ? paths.get(0) : null;
                if (imagePath != null) {
                    Logger.log("selected image: %s", imagePath);

                    final File imageFile = new File(imagePath);
                    // A missing file ends the request as a cancel, (null, true, false).
                    if (!imageFile.exists()) {
                        if (listener != null) {
                            listener.onComplete(null, true, false);
                        }
                        return;
                    }
                    compressAndUpload(activity, imageFile);
                }
            } else {
                if (listener != null) {
                    listener.onComplete(null, true, false);
                }
                return;
            }
        }

        if (components != null) {
            components.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public Activity getOwnerActivity() {
        return getActivity();
    }

    /**
     * The three rationale methods map the album and camera request codes to localized strings and
     * return null for any other code or once the activity is gone.
     */
    @Override
    public String onShowRationalDialog(int requestCode, final String[] permissions) {
        if (getActivity() == null) {
            return null;
        }

        if (requestCode == REQUEST_ALBUM) {
            return LocalizedStrings.getString("extension_menu_album_permission_explain");
        } else if (requestCode == REQUEST_CAMERA) {
            return LocalizedStrings.getString("extension_menu_camera_permission_explain");
        }
        return null;
    }

    @Override
    public String onShowRationalTips(int requestCode, String[] permissions) {
        if (getActivity() == null) {
            return null;
        }

        if (requestCode == REQUEST_ALBUM) {
            return LocalizedStrings.getString("extension_menu_storage_permission_request");
        } else if (requestCode == REQUEST_CAMERA) {
            return LocalizedStrings.getString("extension_menu_camera_permission_request");
        }
        return null;
    }

    @Override
    public String onShowRationalGuide(int requestCode, String[] permissions) {
        if (getActivity() == null) {
            return null;
        }

        if (requestCode == REQUEST_ALBUM) {
            return LocalizedStrings.getString("extension_menu_storage_permission_guide");
        } else if (requestCode == REQUEST_CAMERA) {
            return LocalizedStrings.getString("extension_menu_camera_permission_guide");
        }

        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                           boolean granted, boolean canceled) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Only the first grant result is read. When granted, the album opens the image picker,
        // whose result comes back under REQUEST_PICK_IMAGE; on denial the granted flag picks a
        // plain tips snackbar (false) or a guide snackbar whose action opens the settings screen
        // (true).
        if (requestCode == REQUEST_ALBUM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImagePickerActivity.show(activity, REQUEST_PICK_IMAGE,
                        ImagePickerActivity.OpeningOption.IMAGE_PICKER, 1);
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!granted) {
                    Snackbar sb = DensityUtils.makeSnackbar(activity, onShowRationalTips(requestCode, null));
                    sb.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                    sb.show();
                } else {
                    Snackbar sb =
                            DensityUtils.makeSnackbar(activity, onShowRationalGuide(requestCode, null)).setAction(LocalizedStrings.getString("settings"),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            permissionChecker.gotoSettings(REQUEST_GOTO_ALBUM_SETTING);
                                        }
                                    }).setActionTextColor(activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                    sb.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                    sb.show();
                }
            }
        } else if (requestCode == REQUEST_CAMERA) {
            // Same pattern for the camera, with REQUEST_GOTO_CAMERA_SETTING for the settings
            // action.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera(activity);
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!granted) {
                    Snackbar sb = DensityUtils.makeSnackbar(activity, onShowRationalTips(requestCode, null));
                    sb.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                    sb.show();
                } else {
                    Snackbar sb =
                            DensityUtils.makeSnackbar(activity, onShowRationalGuide(requestCode, null)).setAction(LocalizedStrings.getString("settings"),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            permissionChecker.gotoSettings(REQUEST_GOTO_CAMERA_SETTING);
                                        }
                                    }).setActionTextColor(activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                    sb.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                    sb.show();
                }
            }
        }
    }

    /**
     * Images whose width or height exceeds the limit are resized into a temp file; otherwise the
     * source is uploaded. With a limit of 1920, a 4000x3000 image is scaled and resized, while
     * 1200x900 goes unchanged. The key uses the size after scaling, and an unreadable size or a
     * failed resize ends as a cancel.
     */
    private void compressAndUpload(Activity activity, final File imageFile) {
        File target;
        ImageSize size = ImageSizeUtil.getImageSize(imageFile.getAbsolutePath());
        int maxSize = Math.min(maxImageSize, 1920);
        if (size != null && (size.width > maxSize || size.height > maxSize)) {
            size = ImageSizeUtil.scaleImageSize(size, maxSize);
            String newPath = FileUtils.getTempPath(LilithChatInternal.getAppContext());
            boolean isOk = ImageSizeUtil.resizeImage(imageFile.getAbsolutePath(), newPath, maxSize);
            if (!isOk) {
                Logger.error("resize image failed");
                if (listener != null) {
                    listener.onComplete(null, true, false);
                }
                return;
            }
            target = new File(newPath);
        } else {
            target = imageFile;
        }

        if (size == null) {
            if (listener != null) {
                listener.onComplete(null, true, false);
            }
            return;
        }

        final String key = ImageUploader.buildUploadKey(uploadUserId, size);
        final File finalTarget = target;
        // The upload is started from ThreadHelper's executor rather than the calling thread.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ImageUploader.upload(key, finalTarget, new UploadListener() {
                    @Override
                    public void onUploadFinished(boolean success) {
                        if (!success) {
                            // On failure only a resized copy is removed, and only if its path ends
                            // in .imgcap; the source file is kept.
                            if (finalTarget != imageFile && finalTarget.getPath().endsWith(".imgcap")) {
                                finalTarget.delete();
                            }
                            ToastHelper.showToast(LocalizedStrings.getString("network_error"));
                            if (listener != null) {
                                listener.onComplete(null, true, false);
                            }
                            return;
                        }
                        // The result URL for the key and the uploaded file's content, read as a
                        // string, go to uploadFile; if the file cannot be read, data stays null
                        // and uploadFile still runs.
                        String result = ImageUploader.getResultUrl(key);
                        String data = null;
                        try {
                            data = DensityUtils.readFileToString(finalTarget);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        uploadFile(result, data);

                        // After success, source and target are each removed when their path ends
                        // in .imgcap; files without that suffix stay.
                        if (imageFile.getPath().endsWith(".imgcap")) {
                            imageFile.delete();
                        }
                        if (finalTarget.getPath().endsWith(".imgcap")) {
                            finalTarget.delete();
                        }
                    }
                });
            }
        });
    }

    private void launchCamera(Activity activity) {
        // A missing SD card only shows a toast; the camera is still started.
        if (!FileUtils.isSdcardMounted()) {
            ToastHelper.showToast(LocalizedStrings.getString("sdcard_not_installed"));
        }

        // A path left from an earlier launch that never reached onPictureTaken is reused.
        if (cameraOutputPath == null) {
            cameraOutputPath = FileUtils.getTempPath(activity);
        }

        CameraApi.CameraRequest request = new CameraApi.CameraRequest();
        request.quality = 80;
        request.outputPath = cameraOutputPath;
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // The longer screen side bounds both dimensions, so a 1080x2340 display gives 2340 for
        // each; a zero length leaves the request's defaults.
        int length = Math.max(size.x, size.y);
        if (length > 0) {
            request.maxWidth = length;
            request.maxHeight = length;
        }

        if (components != null) {
            // The photo comes back under REQUEST_TAKE_PHOTO through the activity-result message
            // path and components.onActivityResult.
            components.getComponent(CameraApi.API).startCamera(REQUEST_TAKE_PHOTO, request, DensityUtils.createCameraCallback());
        }
    }

    @Override
    public void onReceiveMessage(Message2 msg) {
        // Only messages whose arg2 is this uploader's activity are taken. obj carries
        // {requestCode, resultCode, intent}, and the handling is posted to the main looper
        // whichever thread delivered the message.
        if (getActivity() == msg.arg2 && msg.type == Message2.MessageType.ACTIVITY_RESULT_CALLBACK) {
            Object[] results = (Object[]) msg.obj;
            final int requestCode = (Integer) results[0];
            final int resultCode = (Integer) results[1];
            final Intent data = (Intent) results[2];

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    handleActivityResult(requestCode, resultCode, data);
                }
            });

        }
    }

    @Override
    public void onPictureTaken(CameraApi.CameraRequest request) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Taking and clearing the path means one capture is processed once and the next
        // launchCamera makes a new file.
        String cameraImagePath = this.cameraOutputPath;
        if (cameraImagePath != null) {
            this.cameraOutputPath = null;
        }

        if (cameraImagePath != null) {
            Logger.log("selected image: %s", cameraImagePath);

            final File file = new File(cameraImagePath);
            if (file.exists()) {
                compressAndUpload(activity, file);
            } else {
                // A missing photo only shows a toast; the listener is not told.
                ToastHelper.showToast(LocalizedStrings.getString("failed_to_send_message_file_not_existing"));
            }
        }
    }

    @Override
    public void onPictureTakeFail(int requestCode, CameraApi.CameraRequest request) {
        // Camera failures and errors end as a cancel, (null, true, false), like the other failure
        // paths that notify the listener.
        if (listener != null) {
            listener.onComplete(null, true, false);
        }
    }

    @Override
    public void onCameraOpened(CameraApi.CameraConfigs configs) {
        ErrorLogger.logDetailed("llc_log_type_info_avatar_open_camera", configs.toString());
    }

    @Override
    public void onCameraClosed() {
        // The result follows in onPictureTaken or onPictureTakeFail.
        ErrorLogger.logMessage("llc_log_type_info_avatar_close_camera");
    }

    @Override
    public void onCameraError(String toString) {
        if (listener != null) {
            listener.onComplete(null, true, false);
        }

        ErrorLogger.logDetailed("llc_log_type_info_avatar_camera_error", toString);
    }

    /**
     * Wraps FileUploadUtils.upload in a Deferred task whose emitter carries the callback's success
     * flag; the then callback receives that flag as the first element of the results array and
     * reports to the listener.
     */
    private void uploadFile(final String url, final String data) {
        Deferred.wrap(Deferred.create(new TaskBody<Boolean>() {
            @Override
            public void run(final TaskEmitter<Boolean> emitter) {
                FileUploadUtils.upload(url, data, new FileUploadUtils.UploadCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            emitter.emit(true);
                        } else {
                            emitter.emit(false);
                        }
                    }
                });
            }
        })).then(new TaskCallback<Object[]>() {
            @Override
            public Object[] handle(Object[] results) {
                boolean result = (Boolean) results[0];

                if (listener != null) {
                    // The content check answers true when the server rejects the image: the
                    // listener then gets no URL and its third flag set (the caller's rejected
                    // content); a passed image gets its URL.
                    if (result) {
                        listener.onComplete(null, false, true);
                    } else {
                        listener.onComplete(url, false, false);
                    }
                }
                return null;
            }
        });
    }

    public interface CustomImageUploaderListener {
        /**
         * Called with canceled set and no image on the cancel and failure paths above, and from
         * uploadFile either with the URL or with null and the third flag set.
         */
        void onComplete(String imageRes, boolean canceled, boolean failed);
    }
}
