/*
 * Picks the JavaScript bundle for release builds and hands a React instance builder to the
 * callback. The first load moves to a background handler thread when a live context is known.
 * There it unpacks a downloaded zip into the files directory and checks the unpacked bundle
 * against its own meta and the packaged asset meta. If any check fails, it falls back to the
 * bundle packed in the app assets. The chosen builder and its BundleInfo are cached in volatile
 * fields and served unchanged by later calls. A BundleUpdateScheduler is registered on initialize
 * and resume, unregistered on pause, and is given a device report on each fresh load.
 */
package sh.lilith.lilithchat.react.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.lib.downloader.HashUtils;
import sh.lilith.lilithchat.lib.downloader.UnzipTask;

class ProductionBundleLoader implements BundleLoader {

  /**
   * Cached builder; once set, loadBundle returns it at once. It is written on the main thread for
   * an unpacked bundle and on jsThread for the asset bundle.
   */
  private volatile ReactInstanceManagerBuilder contextRef;
  /**
   * BundleInfo returned together with the cached builder; its meta stays null when the asset meta
   * could not be read.
   */
  private volatile BundleInfo loadResult;

  /**
   * Started in the constructor and never stopped; unzipping, hashing and asset reads all run on
   * its looper through jsHandler.
   */
  private final HandlerThread jsThread = new HandlerThread("ProductionJsBundleLoader");
  private final Handler jsHandler;
  private Handler mainHandler;
  /**
   * Context held weakly from initialize; if it was never set or has been collected, loadBundle
   * goes straight to the asset bundle.
   */
  private WeakReference<Context> contextRef2;

  private volatile BundleUpdateScheduler bundleLoader;

  ProductionBundleLoader() {
    jsThread.start();
    jsHandler = new Handler(jsThread.getLooper());
    mainHandler= new Handler(Looper.getMainLooper());
  }

  @Override
  public void initialize(Context context) {
    this.contextRef2 = new WeakReference<>(context);

    // One scheduler is kept across initialize calls; only its context is replaced, and it is
    // registered each time.
    if (bundleLoader == null) {
      bundleLoader = new BundleUpdateScheduler(context);
    } else {
      bundleLoader.setContext(context);
    }
    bundleLoader.register();
  }

  @Override
  public void loadBundle(final BundleLoadConfig config, final BundleLoadCallback callback) {
    // The cached path runs on the caller's thread with hasRebuild false and repeats no file
    // checks.
    if (contextRef != null) {
      if (callback != null) {
        callback.onBundleLoaded(contextRef, loadResult, false);
      }
      return;
    }

    if (contextRef2 != null) {
      final Context context = contextRef2.get();
      if (context != null) {
        jsHandler.post(new Runnable() {
          @Override
          public void run() {
            unzipAndLoad(context, config, callback);
          }
        });
        return;
      }
    }

    // Without a context the asset meta cannot be read either, so the resulting BundleInfo carries
    // no meta and no report is scheduled.
    loadAssetBundle(config, callback);
  }

  @Override
  public void resume() {
    if (bundleLoader != null) {
      bundleLoader.register();
    }
  }

  @Override
  public void pause() {
    if (bundleLoader != null) {
      bundleLoader.unregister();
    }
  }

  /**
   * Each failed check breaks out of the do-while(false) into the asset fallback. The unpacked
   * bundle is used only when the directory exists with no .swp marker, and both meta files are
   * readable and carry a version. Both versions must parse, and the local version must be strictly
   * newer, since an asset version equal or greater falls back. The bundle file must exist, and its
   * hash must match bundle_hash, compared ignoring case.
   */
  private void loadLocalBundle(final Context context, final BundleLoadConfig config,
      final JSONObject moreMetas,
      final BundleLoadCallback callback) {
    final File bundleFile;
    File dir = new File(context.getFilesDir(), "llh_chat_js");
    do {
      if (!dir.exists()) {
        break;
      }

      // unzipAndLoad creates this marker before extracting and removes it only after a successful
      // unzip, so its presence means the directory may be incomplete.
      File swpFile = new File(dir, ".swp");
      if (swpFile.exists()) {
        break;
      }

      // check meta diff
      final JSONObject localMeta;
      File localMetaFile = new File(dir, "meta.json");
      localMeta = BundleMetaJson.readFile(localMetaFile);
      if (localMeta == null) {
        break;
      }

      if (!localMeta.has("bundle_hash")
          || !localMeta.has("version")) {
        break;
      }

      final JSONObject assetMeta;
      InputStream is = null;
      try {
        is = context.getAssets().open("llh_chat_js/meta.json", AssetManager.ACCESS_STREAMING);
        assetMeta = BundleMetaJson.readStream(is);
      } catch (IOException e) { // not found
        break;
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      if (assetMeta == null || !assetMeta.has("version")) {
        break;
      }

      AppVersion localVersion = null;
      try {
        localVersion = AppVersion.parse(localMeta.optString("version"));
      } catch (IllegalArgumentException ignore) {
      }
      if (localVersion == null) {
        break;
      }

      AppVersion assetVersion = null;
      try {
        assetVersion = AppVersion.parse(assetMeta.optString("version"));
      } catch (IllegalArgumentException ignore) {
      }
      if (assetVersion == null || assetVersion.compareTo(localVersion) >= 0) {
        break;
      }

      bundleFile = new File(dir, "lilithchat.android.jsbundle");
      if (!bundleFile.exists()) {
        break;
      }

      String bundleHash = localMeta.optString("bundle_hash", "");
      if (!bundleHash.equalsIgnoreCase((HashUtils.computeHash(bundleFile.getPath())))) {
        break;
      }

      // Set only right after a fresh unzip; keys from the download meta are merged into the local
      // meta, null values are skipped, and the result is written back so later launches read the
      // merged meta.
      if (moreMetas != null) {
        for (Iterator<String> keys = moreMetas.keys(); keys.hasNext(); ) {
          String key = keys.next();
          Object value = moreMetas.opt(key);
          if (value != null) {
            try {
              localMeta.putOpt(key, value);
            } catch (JSONException ignore) {
            }
          }
        }
        BundleMetaJson.writeFile(localMeta, localMetaFile);
      }

      // The report, the cache fields and the callback run on the main thread; hasRebuild is true
      // because a new builder was created.
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          reportDeviceInfo(config, localMeta);

          loadResult = new BundleInfo();
          loadResult.meta = localMeta;
          contextRef = ReactInstanceManager.builder()
              .setJSBundleFile(bundleFile.getPath())
              .setUseDeveloperSupport(false);
          if (callback != null) {
            callback.onBundleLoaded(contextRef, loadResult, true);
          }
        }
      });
      return;
    } while (false);

    loadAssetBundle(config, callback);
  }

  /**
   * Removes everything inside dir, depth first, but leaves dir itself; an empty or unlistable
   * directory is left untouched.
   */
  private void deleteRecursively(File dir) {
    if (dir == null || !dir.exists()) {
      return;
    }

    File[] files = dir.listFiles();
    if (files == null || files.length <= 0) {
      return;
    }

    for (File file : files) {
      if (file.isDirectory()) {
        deleteRecursively(file);
      }
      file.delete();
    }
  }

  /**
   * With no downloaded zip, only the existing unpacked directory is validated. Otherwise the
   * destination is cleared, the .swp marker is created, and the zip is extracted with overwrite.
   * On success the zip, the download meta and the marker are deleted before validating with the
   * extra metas. On failure it goes straight to the asset bundle.
   */
  private void unzipAndLoad(final Context context, final BundleLoadConfig config,
      final BundleLoadCallback callback) {
    File dstDir = new File(context.getFilesDir(), "llh_chat_js");
    File srcDir = new File(context.getFilesDir(), "llh_chat_js_download");
    final File srcZip = new File(srcDir, "lilithchat.android.zip");
    if (!srcZip.exists()) {
      loadLocalBundle(context, config, null, callback);
      return;
    }

    // Old content is wiped rather than merged, so no file from an earlier bundle sits beside the
    // new one.
    if (!dstDir.exists()) {
      dstDir.mkdirs();
    } else {
      deleteRecursively(dstDir);
    }

    File swpFile = new File(dstDir, ".swp");
    try {
      // createNewFile returns false when the marker already exists; loadLocalBundle then sees the
      // marker and falls back to the assets.
      if (!swpFile.createNewFile()) {
        loadLocalBundle(context, config, null, callback);
        return;
      }
    } catch (IOException e) {
      e.printStackTrace();
      loadLocalBundle(context, config, null, callback);
      return;
    }

    new UnzipTask.Builder()
        .setSourcePath(srcZip.getPath())
        .setDestPath(dstDir.getPath())
        .setOverwrite(true)
        .setListener(new UnzipTask.UnzipListener() {
          @Override
          public void onUnzipProgress(double ratio, String tag, String destPath) {

          }

          @Override
          public void onUnzipFinished(boolean success, String tag, String destPath, int count,
              String message) {
            if (success) {
              File metaJsonFile = new File(srcDir, "meta.json");
              JSONObject moreMetas = null;
              if (metaJsonFile.exists()) {
                moreMetas = BundleMetaJson.readFile(metaJsonFile);
                // The download meta is deleted once read, so it is merged into the local meta only
                // on this load.
                metaJsonFile.delete();
              }
              srcZip.delete();
              // Removing the marker last is what lets loadLocalBundle accept the directory.
              swpFile.delete();
              loadLocalBundle(context, config, moreMetas, callback);
            } else {
              // The zip and marker stay in place, so the next load retries the extraction, and the
              // marker keeps a partly written directory from being used.
              loadAssetBundle(config, callback);
            }
          }
        })
        .build()
        .start(jsHandler);
  }

  /**
   * Always produces a builder for the packaged bundle on jsThread, then calls back on the main
   * thread with hasRebuild true. Meta comes from the packaged meta.json when it can be read; a
   * report is scheduled only in that case.
   */
  private void loadAssetBundle(final BundleLoadConfig config, final BundleLoadCallback callback) {
    jsHandler.post(new Runnable() {
      @Override
      public void run() {
        loadResult = new BundleInfo();

        if (contextRef2 != null) {
          Context context = contextRef2.get();
          if (context != null) {
            InputStream is = null;
            try {
              is = context.getAssets().open("llh_chat_js/meta.json", AssetManager.ACCESS_STREAMING);
              JSONObject meta = BundleMetaJson.readStream(is);
              if (meta != null) {
                loadResult.meta = meta;

                reportDeviceInfo(config, meta);
              }
            } catch (IOException ignore) {
            } finally {
              if (is != null) {
                try {
                  is.close();
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }
          }
        }

        // Cached like the unpacked builder, so this loader keeps serving the packaged bundle for
        // the rest of its life.
        contextRef = ReactInstanceManager.builder()
            .setBundleAssetName("llh_chat_js/lilithchat.android.jsbundle")
            .setUseDeveloperSupport(false);

        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (callback != null) {
              callback.onBundleLoaded(contextRef, loadResult, true);
            }
          }
        });
      }
    });
  }

  /**
   * Nothing is scheduled when the scheduler, meta, config or env is missing. Optional fields are
   * added only when non-null, and version is copied from the meta. If a put throws, the remaining
   * fields are skipped but the partial object is still scheduled.
   */
  private void reportDeviceInfo(BundleLoadConfig config, JSONObject meta) {
    if (bundleLoader == null || meta == null || config == null) {
      return;
    }

    JSONObject toBeReport = new JSONObject();
    try {
      if (config.env == null) { // env is required for report
        return;
      }
      toBeReport.put("env", config.env);
      toBeReport.put("platform", "android");

      if (config.uid != null) {
        toBeReport.put("uid", config.uid);
      }
      if (config.androidId != null) {
        toBeReport.put("android_id", config.androidId);
      }
      if (config.googleAid != null) {
        toBeReport.put("google_aid", config.googleAid);
      }
      if (config.brand != null) {
        toBeReport.put("brand", config.brand);
      }
      if (config.model != null) {
        toBeReport.put("model", config.model);
      }
      if (config.osVersion != null) {
        toBeReport.put("os_version", config.osVersion);
      }
      if (meta.has("version")) {
        toBeReport.put("version", meta.optString("version"));
      }
    } catch (JSONException ignore) {
    }
    bundleLoader.schedule(toBeReport);
  }
}
