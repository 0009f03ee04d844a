/*
 * Lets the signed-in user replace their avatar from the camera or the photo album: it asks for the
 * needed permission, opens the camera component or the image picker, sends the chosen picture to
 * the cropper, uploads the cropped file and then tells the server the new URL. Activity results
 * arrive as ACTIVITY_RESULT_CALLBACK messages from MessageQueue; they are handed to the main
 * thread, routed by request code and then forwarded to the camera component. Request codes chain
 * the steps: 2001/2002 for permissions, 2003 for the picker, 2004 for the camera, 2005/2006 for
 * the settings screen and 2007 for the cropper. The owner must call release() when done so the
 * permission checker, message listener and component are detached, and the outcome of an upload
 * reaches AvatarUploaderListener on the main thread.
 */
package sh.lilith.lilithchat.common.avatar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.component.base.Components;
import sh.lilith.component.camera.CameraApi;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.IPermissionCheck;
import sh.lilith.lilithchat.activities.ImageCropperActivity;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.common.api.ApiCallback;
import sh.lilith.lilithchat.common.api.ApiClient;
import sh.lilith.lilithchat.common.api.ApiEndpoints;
import sh.lilith.lilithchat.common.cache.BitmapCache;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageListener;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.common.util.ToastHelper;
import sh.lilith.lilithchat.config.ConfigHolder;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.upload.FileUploader;
import sh.lilith.lilithchat.lib.upload.UploadCallback;
import sh.lilith.lilithchat.lib.util.DensityUtils;
import sh.lilith.lilithchat.lib.util.FileUtils;
import sh.lilith.lilithchat.lib.util.ImageSizeUtil;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.react.util.ReactJsonConverter;
import sh.lilith.lilithchat.sdk.LocalizedStrings;
import sh.lilith.lilithchat.session.UserSession;

/**
 * A helper class to upload avatar file.
 */
public class AvatarUploader implements
        CameraApi.CameraComponentListener2, IPermissionCheck, MessageListener {
    /**
     * Holds the camera component built in the constructor; its lifecycle calls (create, activity
     * result, destroy) are forwarded to it by hand from this class.
     */
    private Components components;

    /**
     * Read once when the class loads; with DefaultPathConfig this is 200. It is passed to the
     * cropper only for album images, not for camera photos.
     */
    private static final int avatarSize = ConfigHolder.getInstance().getPathConfig().getMaxSize();

    /**
     * Camera output file for the capture in progress; set lazily by launchCamera and cleared by
     * onPictureTaken, so the next capture asks FileUtils for a path again.
     */
    private String cameraOutputPath;
    /**
     * Stays -1 until startCameraCapture or pickAlbumImage records the signed-in uid; both the
     * upload key and the setAvatar request use this value.
     */
    private long userId = -1;

    /**
     * Weak, so this helper does not keep a finished activity alive; every user of getActivity must
     * cope with null.
     */
    private WeakReference<Activity> activityRef;

    private AvatarUploaderListener listener;

    private PermissionChecker permissionChecker;

    /**
     * Construction starts all listening at once: the permission checker resumes, this object
     * subscribes to activity-result messages, and the camera component is created and given the
     * activity's create event with its intent extras.
     */
    public AvatarUploader(Activity activity, AvatarUploaderListener listener) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.listener = listener;
        this.permissionChecker = new PermissionChecker(this);
        this.permissionChecker.resumeListen();
        MessageQueue.getInstance().addListener(Message2.MessageType.ACTIVITY_RESULT_CALLBACK, this);

        components = new Components.Builder(activity)
                .withComponent(CameraApi.API, this)
                .build();
        components.onActivityCreate(activity, activity.getIntent().getExtras());
    }

    /**
     * Undoes the constructor's registrations; without it MessageQueue keeps a reference to this
     * uploader. The component gets onActivityDestroy with whatever getActivity returns, which may
     * be null.
     */
    public void release() {
        this.permissionChecker.pauseListen();
        MessageQueue.getInstance().removeListenerFromAll(this);
        if(components != null){
            components.onActivityDestroy(getActivity());
        }
    }

    /**
     * Returns null when the reference was never set or the activity has been collected.
     */
    private Activity getActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    /**
     * Does nothing unless the session holds a user with a positive uid. The camera opens later, in
     * onRequestPermissionsResult, once request 2002 is granted.
     */
    public void startCameraCapture() {
        UserInfo2 user = UserSession.getInstance().getUser();
        if (user == null || user.uid <= 0) {
            return;
        }
        userId = user.uid;
        permissionChecker.checkPermission(2002,
                new String[]{"android.permission.CAMERA"});
    }

    /**
     * Same guard as startCameraCapture; album access is gated on the storage permission under
     * request 2001, and the picker opens from onRequestPermissionsResult.
     */
    public void pickAlbumImage() {
        UserInfo2 user = UserSession.getInstance().getUser();
        if (user == null || user.uid <= 0) {
            return;
        }
        userId = user.uid;
        permissionChecker.checkPermission(2001,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
    }

    /**
     * Runs on the main thread, posted from onReceiveMessage. Request 2003 is the picker's answer
     * and 2007 the cropper's; each moves on only when the result is RESULT_OK and the file exists.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        if (requestCode == 2003) {
            if (activity == null) {
                return;
            }
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // The picker's size is only logged; the size used for upload comes from the cropper's
            // output in the 2007 branch.
            int width = data.getIntExtra("result_selected_image_width", 0);
            int height = data.getIntExtra("result_selected_image_height", 0);
            Logger.log("CropImage", "imageWidth = " + width + ", imageHeight = " + height);
            List<String> selectedPaths = data.getStringArrayListExtra("result_selected_images");
            // Only the first selected image is cropped and uploaded.
            String selectedImage = selectedPaths.size() > 0 ? selectedPaths.get(0) : null;
            if (selectedImage != null) {
                Logger.log("selected image: " + "%s", selectedImage);
                final File imageFile = new File(selectedImage);
                // A path that no longer exists on disk shows a localized toast and stops before
                // cropping.
                if (!imageFile.exists()) {
                    ToastHelper.showToast(LocalizedStrings
                            .getString("failed_to_send_message_file_not_existing"));
                    return;
                }
                // Like the camera's photo, it goes to the cropper and returns as request 2007.
                ImageCropperActivity.startCrop(activity, 2007, selectedImage, avatarSize);
            }
        } else if (requestCode == 2007) {
            if (resultCode == Activity.RESULT_OK) {
                // The output width and height become the ImageSize that FileUploader.buildKey
                // folds into the upload key.
                String path = ImageCropperActivity.getCroppedImagePath(data);
                int width = ImageCropperActivity.getOutputImageWidth(data);
                int height = ImageCropperActivity.getOutputImageHeight(data);
                Logger.log("CropImage", "imageWidth = " + width + ", imageHeight = " + height);
                ImageSize imageSize = new ImageSize(width, height);
                final File imageFile = new File(path);
                // If the cropped file is missing nothing happens and the listener is not called.
                if (imageFile.exists()) {
                    uploadAvatarFile(activity, imageFile, imageSize);
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // A crop failure is only printed; the listener hears nothing.
                Throwable cropError = UCrop.getError(data);
                if (cropError != null) {
                    cropError.printStackTrace();
                }
            }
        }
        // Results that reach this point are forwarded so the camera component sees its own
        // request, such as 2004; the early returns in the 2003 branch skip this step.
        if (components != null) {
            components.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Supplies the activity to PermissionChecker; null once the activity is gone.
     */
    @Override
    public Activity getOwnerActivity() {
        return getActivity();
    }

    /**
     * The three rational* methods map 2001 to album or storage texts and 2002 to camera texts; any
     * other code, or a missing activity, gives null.
     */
    @Override
    public String onShowRationalDialog(int requestCode, String[] permissions) {
        if(getActivity() != null) {
            if (requestCode == 2001) {
                return LocalizedStrings.getString("extension_menu_album_permission_explain");
            } else if (requestCode == 2002) {
                return LocalizedStrings.getString("extension_menu_camera_permission_explain");
            }
        }
        return null;
    }

    /**
     * Text for a denial where shouldShowRationale is false; shown in a plain snackbar.
     */
    @Override
    public String onShowRationalTips(int requestCode, String[] permissions) {
        if(getActivity() != null) {
            if (requestCode == 2001) {
                return LocalizedStrings.getString("extension_menu_storage_permission_request");
            } else if (requestCode == 2002) {
                return LocalizedStrings.getString("extension_menu_camera_permission_request");
            }
        }
        return null;
    }

    /**
     * Text for a denial where shouldShowRationale is true; shown with a settings action.
     */
    @Override
    public String onShowRationalGuide(int requestCode, String[] permissions) {
        if(getActivity() != null) {
            if (requestCode == 2001) {
                return LocalizedStrings.getString("extension_menu_storage_permission_guide");
            } else if (requestCode == 2002) {
                return LocalizedStrings.getString("extension_menu_camera_permission_guide");
            }
        }
        return null;
    }

    /**
     * Only the first grant result is checked, and an empty array does nothing. A grant opens the
     * image picker for 2001 or starts the camera for 2002; a denial shows a snackbar whose text
     * and action depend on shouldShowRationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                           boolean shouldShowRationale, boolean isResumeTriggered) {
        final Activity activity = getActivity();
        if(activity == null){
            return;
        }
        switch (requestCode) {
            case 2001:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The picker's answer returns as request 2003 through the message queue and
                    // handleActivityResult.
                    ImagePickerActivity.show(activity, 2003,
                            ImagePickerActivity.OpeningOption.IMAGE_PICKER, 1, true);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // In this case the tips text is shown without any action button.
                    if (!shouldShowRationale) {
                        final Snackbar snackbar = DensityUtils.makeSnackbar(activity, onShowRationalTips(requestCode, null));
                        snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                        snackbar.show();
                    } else {
                        // In this case the guide text is shown with a settings button, which opens
                        // the settings screen under request 2005.
                        Snackbar snackbar = DensityUtils.makeSnackbar(activity, onShowRationalGuide(requestCode, null))
                                .setAction(LocalizedStrings.getString("settings"), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        permissionChecker.gotoSettings(2005);
                                    }
                                }).setActionTextColor(activity.getResources().getColor(
                                        R.color.lilithchat_sdk_snackbar_action_color_orange));
                        snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                        snackbar.show();
                    }
                }
                break;
            // Mirrors case 2001 for the camera, with 2006 as the settings request.
            case 2002:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera(activity);
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (!shouldShowRationale) {
                        final Snackbar snackbar = DensityUtils.makeSnackbar(activity, onShowRationalTips(requestCode, null));
                        snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                        snackbar.show();
                    } else {
                        Snackbar snackbar = DensityUtils.makeSnackbar(activity, onShowRationalGuide(requestCode, null))
                                .setAction(LocalizedStrings.getString("settings"), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        permissionChecker.gotoSettings(2006);
                                    }
                                })
                                .setActionTextColor(activity.getResources().getColor(
                                        R.color.lilithchat_sdk_snackbar_action_color_orange));
                        snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                        snackbar.show();
                    }
                }
                break;
        }
    }

    private void uploadAvatarFile(final Activity activity, final File imageFile, ImageSize imageSize) {
        // The key is computed on the calling thread before the upload runs on ThreadHelper's
        // executor. The listener is reached through the main looper: with (null, -1, network error
        // text) on upload failure, or later from updateAvatarUrl on success.
        final String key = FileUploader.buildKey(userId, imageSize);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                FileUploader.upload(key, imageFile, new UploadCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (!result) {
                            ToastHelper.showToast(LocalizedStrings.getString("network_error"));
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onComplete(null, -1, LocalizedStrings.getString("network_error"));
                                    }
                                }
                            });
                        } else {
                            // After a successful upload the public URL is derived from the same
                            // key.
                            final String avatarUrl = FileUploader.getUrl(key);   // file avatar url
                            // Decoding the local file and caching it under the URL plus "!big"
                            // fills that cache entry with the just-uploaded image; a failed decode
                            // just skips the cache.
                            Bitmap bitmap = ImageSizeUtil.decodeBitmap(imageFile.getAbsolutePath(),getActivity());
                            if (bitmap!=null) {
                                BitmapCache.getInstance().put(avatarUrl + "!big",bitmap);
                            }
                            // Files ending in .imgcap are deleted after upload; other files are
                            // left in place.
                            if (imageFile.getPath().endsWith(".imgcap")) {
                                imageFile.delete();
                            }
                            updateAvatarUrl(activity, avatarUrl);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends uid and avatar_url to the setAvatar endpoint; a JSONException while building params is
     * only printed and the request is still sent. An errorCode of 0 is treated as success.
     */
    private void updateAvatarUrl(Activity activity, final String avatarUrl){
        final JSONObject params = new JSONObject();
        try {
            params.put("uid", userId);
            params.put("avatar_url",avatarUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = "/whmp/user.setAvatar";
        ApiClient.requestAsync(url, params.toString(), new ApiCallback() {
            @Override
            public void onResponse(JSONObject json, final int errorCode, final String errorMessage) {
                if (errorCode == 0) {
                    // On success the session user gets the new URL, a USER_BASIC_INFO request is
                    // sent for this uid and USER_AVATAR_UPDATED is posted with the same params,
                    // all before the listener is told.
                    UserSession.getInstance().getUser().avatarUrl = avatarUrl;
                    ApiEndpoints.sendRequestByKey(ApiEndpoints.USER_BASIC_INFO, userId);
                    try {
                        MessageQueue.getInstance().post(Message2.MessageType.USER_AVATAR_UPDATED, ReactJsonConverter.convert(params));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onComplete(avatarUrl, 0, null);
                            }
                        }
                    });
                } else {
                    // A null or empty server message shows no toast, but the listener still gets
                    // the error code and message.
                    if(errorMessage!=null && errorMessage.length()>0) {
                        ToastHelper.showToast(errorMessage);
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onComplete(null, errorCode, errorMessage);
                            }
                        }
                    });
                }
            }
        });
    }

    private void launchCamera(Activity activity) {
        // A missing SD card only shows a toast; the capture still goes ahead. The output path is
        // kept across calls until onPictureTaken clears it.
        if (!FileUtils.isSdcardMounted()) {
            ToastHelper.showToast(LocalizedStrings.getString("sdcard_not_installed"));
        }
        if (cameraOutputPath == null) {
            cameraOutputPath = FileUtils.getCameraOutputPath(activity);
        }

        CameraApi.CameraRequest request = new CameraApi.CameraRequest();
        // Quality 80 and a square bound equal to the display's longer side: on a 1080x1920 display
        // both maxWidth and maxHeight become 1920. A zero size leaves those fields at the
        // request's defaults.
        request.quality = 80;
        request.outputPath = cameraOutputPath;

        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay()
                .getSize(point);
        int maxSize = Math.max(point.x, point.y);
        if (maxSize > 0) {
            request.maxWidth = maxSize;
            request.maxHeight = maxSize;
        }

        if(components != null) {
            // The capture runs under request 2004; its activity result is passed on to the
            // component by handleActivityResult.
            components.getComponent(CameraApi.API).startCamera(2004,
                    request, DensityUtils.createCallback());
        }
    }


    /**
     * MessageQueue broadcasts results for every activity; arg2 carries the sending activity and is
     * compared by identity.
     */
    @Override
    public void onReceiveMessage(Message2 message) {
        // 由于需要接收 ActivityResult，因此只需要处理本 Activity 的请求
        if(getActivity() != message.arg2) {
            return;
        }

        if (message.type == Message2.MessageType.ACTIVITY_RESULT_CALLBACK) {
            // obj is an Object[] of request code, result code and Intent, in that order; handling
            // is posted to the main looper, where it starts activities and shows toasts.
            Object[] args = (Object[]) message.obj;
            final int requestCode = (int) args[0];
            final int resultCode = (int) args[1];
            final Intent data = (Intent) args[2];

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleActivityResult(requestCode, resultCode, data);
                }
            });
        }
    }

    /**
     * Takes the pending camera path and clears the field so a later capture gets a fresh path;
     * with no pending path nothing happens.
     */
    @Override
    public void onPictureTaken(CameraApi.CameraRequest request) {
        if(getActivity() == null){
            return;
        }
        String path = cameraOutputPath;
        if(path != null){
            cameraOutputPath = null;
        }else {
            // no pending camera output
            path = null;
        }
        if(path != null) {
            Logger.log("selected image: " + "%s", path);
            final File imageFile = new File(path);
            if (!imageFile.exists()) {
                ToastHelper.showToast(LocalizedStrings
                        .getString("failed_to_send_message_file_not_existing"));
                return;
            }
            // Camera photos are cropped under request 2007 like album images, but without the
            // avatarSize argument.
            ImageCropperActivity.startCrop(getActivity(), 2007, path);
        }
    }

    @Override
    public void onCameraOpened(CameraApi.CameraConfigs configs) {
        // The camera callbacks below only log to ErrorLogger; opening logs the camera configs and
        // closing logs the same type without details.
        ErrorLogger.logDetailed("llc_log_type_info_avatar_open_camera",configs.toString());
    }

    @Override
    public void onCameraClosed() {
        ErrorLogger.logMessage("llc_log_type_info_avatar_open_camera");
    }

    @Override
    public void onCameraError(String msg) {
        ErrorLogger.logDetailed("llc_log_type_info_avatar_camera_error",msg);
    }

    /**
     * A failed capture is ignored: no toast and no listener call.
     */
    @Override
    public void onPictureTakeFail(int errorCode, CameraApi.CameraRequest request) {

    }

    /**
     * avatarUrl is non-null only on success, when errorCode is 0; -1 marks an upload failure and
     * other codes come from the server.
     */
    public interface AvatarUploaderListener {
        void onComplete(String avatarUrl, int errorCode, String errorMessage);
    }
}
