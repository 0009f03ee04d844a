/*
 * Supplies the React instance builder used while developing the JavaScript package. The first
 * loadBundle call creates a builder with developer support that points at the "index" module, and
 * later calls reuse it. The callback always gets a meta object holding only the configured
 * version, if there is one.
 */
package sh.lilith.lilithchat.react.loader;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BundleLoader for react-native javascript package development.
 *
 */
class DevBundleLoader implements BundleLoader {

  private ReactInstanceManagerBuilder instanceBuilder;

  DevBundleLoader() {
  }

  @Override
  public void initialize(Context context) {

  }

  @Override
  public void loadBundle(final BundleLoadConfig config, final BundleLoadCallback callback) {
    // True only on the call that creates the builder, so the callback can tell a new builder from
    // a reused one.
    boolean hasRebuild = false;
    if (instanceBuilder == null) {
      hasRebuild = true;
      instanceBuilder = ReactInstanceManager.builder()
          .setJSMainModulePath("index")
          .setUseDeveloperSupport(true);
    }

    if (callback != null) {
      BundleInfo bundleInfo = new BundleInfo();
      bundleInfo.meta = new JSONObject();
      if (config.version != null) {
        try {
          bundleInfo.meta.put("version", config.version);
        } catch (JSONException ignore) {
        }
      }
      callback.onBundleLoaded(instanceBuilder, bundleInfo, hasRebuild);
    }

  }

  @Override
  public void resume() {
  }

  @Override
  public void pause() {
  }

}
