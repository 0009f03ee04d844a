/*
 * Base for the SDK's activities: it applies a shared static orientation and locale, keeps the
 * window in immersive mode, and reports each lifecycle step to SdkRuntime. onCreate clears the
 * declared orientation on Oreo before super.onCreate, requests the stored orientation, installs a
 * transparent content view when translucent is set, registers with the callback center and
 * dispatches lifecycle code 0. onDestroy unregisters and dispatches 5. Every setContentView or
 * addContentView call, and each regain of window focus, reapplies the immersive flags. Lifecycle
 * events reach SdkRuntime only for subclasses annotated with NotifyLifeCycle.
 */
package com.galnotra.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.ThreadedUpdateListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public abstract class BaseActivity extends Activity {
	public static final String TAG = "BaseActivity";

	public static final int ORIENTATION_UNSPECIFIED = 0;
	public static final int ORIENTATION_LANDSCAPE = 1;
	public static final int ORIENTATION_PORTRAIT = 2;
	public static final int ORIENTATION_REVERSE_LANDSCAPE = 3;
	public static final int ORIENTATION_REVERSE_PORTRAIT = 4;
	public static final int ORIENTATION_SENSOR_LANDSCAPE = 5;
	public static final int ORIENTATION_SENSOR_PORTRAIT = 6;
	public static final int ORIENTATION_SENSOR = 7;
	public static final int ORIENTATION_REVERSE_SENSOR_PORTRAIT = 8;
	public static final int ORIENTATION_PORTRAIT_MODE = 1;
	public static final int ORIENTATION_LANDSCAPE_MODE = 2;

	/**
	 * 屏幕方向
	 */
	public static int orientation = -1;

	/**
	 * 是否启用沉浸模式
	 */
	public boolean immersiveEnabled = true;

	/**
	 * Read only in onCreate, so setTranslucent has to be called before super.onCreate for the
	 * transparent content view to be installed.
	 */
	public boolean translucent = false;

	public int systemUiFlags = 0;

	/**
	 * Static and read in attachBaseContext, so setLocale must run before an activity is attached
	 * to affect it; null keeps the system locale.
	 */
	public static Locale locale;

	/**
	 * Requests landscape (ActivityInfo value 0) or portrait (value 1) to match the configuration.
	 * Any other configuration orientation requests nothing, and exceptions are only printed.
	 */
	private void applyOrientationFromConfig(Configuration config){
		try{
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
				setRequestedOrientation(0);
			}
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
				setRequestedOrientation(1);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void setLocale(Locale locale) {
		BaseActivity.locale = locale;
	}

	private void hideLogo(Context context) {
		try {
			// The view is looked up by resource name at runtime; an id of 0 means this package has
			// no such view.
			int logoId = context.getResources().getIdentifier("iv_lilith_logo", "id", context.getPackageName());
			if (logoId > 0) {
				ImageView logoView = (ImageView)findViewById(logoId);
				if (logoView != null) {
					logoView.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置屏幕方向
	 */
	public static void setOrientation(int ornt) {
		BaseActivity.orientation = ornt;
		LLog.d(TAG, "orientation set to " + BaseActivity.orientation);
	}

	/**
	 * Strips the brand name from the bind-phone title, checking the Chinese form first and then
	 * the English one case-insensitively. In the English case the whole title is lowercased, e.g.
	 * "Bind X Phone" with the English brand word as X becomes "bind  phone" with two spaces.
	 * Exceptions are ignored.
	 */
	private void hideBrandName(Context context) {
		try {
			int titleId = context.getResources().getIdentifier("tv_domestic_bind_bindphone_title", "id", context.getPackageName());
			if (titleId > 0) {
				TextView titleView = (TextView)findViewById(titleId);
				if (titleView != null) {
					String titleStr = titleView.getText().toString();
					if (titleStr.contains("奈索拉")) {
						titleStr = titleStr.replaceAll("奈索拉", "");
					} else if (titleStr.toLowerCase().contains("nexora")) {
						titleStr = titleStr.toLowerCase().replaceAll("nexora", "");
					}
					titleView.setText(titleStr);
				}
			}
		} catch (Exception e) {
		}
	}
	
	private void showLogo(Context context) {
		try {
			int logoId = context.getResources().getIdentifier("iv_lilith_logo", "id", context.getPackageName());
			if (logoId > 0) {
				final ImageView logoView = (ImageView)findViewById(logoId);
				if (logoView != null) {
					// Posted through runOnUiThread so the view change happens on the UI thread;
					// when called from the UI thread it runs at once.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							logoView.setVisibility(View.VISIBLE);
							logoView.setImageResource(R.drawable.lilith_sdk_sp_uiliess_farlight);	
						}
					});
					
				}
			}
		} catch (Exception e) {
		}
	}

	private void refreshImmersiveMode() {
		applyImmersiveFlags();
	}

	public static void releaseSdkCallbacks() {
		SdkRuntime.getInstance().getCallbackCenter().clear();
	}

	/**
	 * Set mActivityInfo.screenOrientation
	 * to SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	private void resetScreenOrientation() {
		try {
			// Writes the platform's private Activity field by reflection; if the field is missing
			// or inaccessible, the exception is printed and the declared orientation stays.
			Field mActivityInfoField = Activity.class.getDeclaredField("mActivityInfo");
			mActivityInfoField.setAccessible(true);
			ActivityInfo mActivityInfo = (ActivityInfo) mActivityInfoField.get(this);
			mActivityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取屏幕方向
	 */
	public static int getOrientation() {
		return BaseActivity.orientation;
	}

	/**
	 * Determines whether the current activity is translucent or floating
	 */
	private boolean isTranslucentOrFloating() {
		boolean isTranslucent = false;
		try {
			// Resolves the platform's hidden Window styleable array against this activity's theme
			// and calls the hidden ActivityInfo.isTranslucentOrFloating by reflection. Any failure
			// leaves the result false, which lets orientation requests through.
			Class<?> styleableClass = Class.forName("com.android.internal.R$styleable");
			Field windowField = styleableClass.getDeclaredField("Window");
			windowField.setAccessible(true);
			int[] windowStyle = (int[]) windowField.get(null);

			TypedArray taStyle = obtainStyledAttributes(windowStyle);

			Method mIsTranslucentOrFloating = ActivityInfo.class.getDeclaredMethod("isTranslucentOrFloating", TypedArray.class);
			mIsTranslucentOrFloating.setAccessible(true);
			isTranslucent = Boolean.parseBoolean(mIsTranslucentOrFloating.invoke(null, taStyle).toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTranslucent;
	}

	public int getImmersiveFlags() {
		// Hides the status and navigation bars and lays content out behind them; with
		// IMMERSIVE_STICKY the bars come back only briefly after a swipe.
		return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	}

	public void addSystemUiFlags(int systemUiFlags) {
		// Only ORs bits in and never clears them, e.g. starting from 0, adding 4 and then 2 leaves
		// 6; setSystemUiFlags replaces the whole mask.
		this.systemUiFlags |= systemUiFlags;
	}

	/**
	 * SDK的生命周期进行通知
	 */
	public void notifyLifeCycle(int lifeCycle, Object... parameters){
        // The annotation is looked up on the runtime class, so only subclasses marked
        // NotifyLifeCycle dispatch. The event id is 100, followed by the class name, the lifecycle
        // code and the callback's arguments.
        NotifyLifeCycle nlc = (NotifyLifeCycle) this.getClass().getAnnotation(NotifyLifeCycle.class);
        if (nlc != null) {
            SdkRuntime.getInstance().dispatchEvent(100, this.getClass().getName(), lifeCycle, parameters);
        }
    }

	/**
	 * The two checks are independent. When both hold, showLogo's change comes after hideLogo's, so
	 * the logo ends up visible with its drawable replaced, and hideBrandName runs twice.
	 */
	public void hideLogoIfNeeded(Context context) {
		if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_HIDE_LOGO)) {
			hideLogo(context);
			hideBrandName(context);
		}
		if (SdkRuntime.getInstance().isFarLight()) {
			showLogo(context);
			hideBrandName(context);
		}	
	}

	public void addActivityListener(ThreadedUpdateListener listener) {
		SdkRuntime.getInstance().addCallback(listener);
    }
    
    public void addActivityListener(ThreadedUpdateListener listener, int eventId) {
		SdkRuntime.getInstance().addCallbackWithCode(listener, eventId);
	}

	/**
	 * Only records the flag that onCreate reads; unlike Activity.setTranslucent the window is not
	 * converted. Returns true, as the flag always takes effect.
	 */
	@Override
	public boolean setTranslucent(boolean translucent) {
		this.translucent = translucent;
		return true;
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		super.addContentView(view, params);
		refreshImmersiveMode();
	}

	/**
	 * Modify the display language
	 */
	@Override
	public void attachBaseContext(Context newBase) {
		// From API 24 a new configuration context carrying the locale is attached. Below that, the
		// resources' configuration is updated in place and newBase itself is attached.
		if (locale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Configuration config = newBase.getResources().getConfiguration();
			config.setLocale(locale);
			config.setLocales(new LocaleList(locale));
			Context context = newBase.createConfigurationContext(config);
			super.attachBaseContext(context);
		} else {
			if (locale != null) {
				if (newBase == null) {
					return;
				}
				Resources resources = newBase.getResources();
				if (resources == null) {
					return;
				}
				Configuration configuration = resources.getConfiguration();
				if (configuration == null) {
					return;
				}
				configuration.locale = locale;
				resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			}

			super.attachBaseContext(newBase);
		}

	}

	public int getSystemUiFlags() {
		return systemUiFlags;
	}

	public void setSystemUiFlags(int systemUiFlags) {
		this.systemUiFlags = systemUiFlags;
	}

	public void removeActivityListener(ThreadedUpdateListener listener) {
		SdkRuntime.getInstance().removeListener(listener);
	}

	/**
	 * 默认启用沉浸模式，设置为false 关闭沉浸模式
	 */
	public void setImmersiveEnabled(boolean enabled) {
		this.immersiveEnabled = enabled;
	}

	/**
	 * 应用沉浸模式
	 */
	public void applyImmersiveFlags() {
		// setSystemUiVisibility replaces the decor view's whole flag set with getImmersiveFlags,
		// so flags set on it elsewhere are overwritten. KitKat is the first level with
		// IMMERSIVE_STICKY.
		if (immersiveEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window mywindow = getWindow();
			if (mywindow != null) {
				View decorView = mywindow.getDecorView();
				if (decorView != null) {
					decorView.setSystemUiVisibility(this.getImmersiveFlags());
				}
			}
		}
	}

	/**
	 * Called before super.onCreate, so on API 26 a translucent or floating activity has its
	 * declared orientation cleared before the base Activity.onCreate runs.
	 */
	public void fixOreoOrientation() {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O 
			&& isTranslucentOrFloating()) {
			resetScreenOrientation();
		}
	}

	/**
	 * SDK是否启用沉浸模式
	 */
	public boolean isImmersiveEnabled() {
		return immersiveEnabled;
	}

	/**
	 * 是否横屏状态
	 * 
	 * @return orientation 值为 0,6,8,11 时返回 true；为 4 时按当前配置判断
	 */
	public boolean isLandscape() {
		// -1 and any value not listed give false, e.g. an orientation of 1 returns false.
		switch (BaseActivity.orientation) {
		case 4:
			return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		case 0:
		case 6:
		case 8:
		case 11:
			return true;
		default:
			return false;
		}
	}

	public boolean isTranslucent() {
		return translucent;
	}

	/**
	 * A subclass returns true here to let setRequestedOrientation through even on API 26 with a
	 * translucent or floating window.
	 */
	public boolean shouldSkipOrientationFix() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LLog.d(this.getClass().getSimpleName(), "onActivityResult...");
		// This is lifecycle code 7. The other codes used are 0 create, 1 start, 2 resume, 3 pause,
		// 4 stop, 5 destroy, 6 new intent and 8 permission result.
		notifyLifeCycle(7, requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate so the cleared orientation is already in place when the
		// base Activity runs.
		fixOreoOrientation();
		super.onCreate(savedInstanceState);
		
		// The values 0, 1, 6, 7, 8, 9, 11 and 12 go straight to setRequestedOrientation as
		// ActivityInfo screen orientations: landscape, portrait, sensor landscape, sensor
		// portrait, reverse landscape, reverse portrait, user landscape and user portrait.
		// Anything else, including the initial -1, falls back to the current configuration.
		switch (BaseActivity.orientation) {
		case 0:
		case 1:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
			setRequestedOrientation(BaseActivity.orientation);
			break;

		default:
			applyOrientationFromConfig(this.getResources().getConfiguration());
			break;
		}

		// Gives a translucent activity a full-size transparent content view; the overridden
		// setContentView also reapplies the immersive flags.
		if (translucent) {
			View v = new View(this);
			v.setBackgroundColor(Color.TRANSPARENT);
			setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		Intent intent = getIntent();
		// A loginInterface extra of 1 stores false under the show-protocol key in the writable SDK
		// config; any other value or a missing extra leaves the key unchanged.
		if (intent.hasExtra("loginInterface") && intent.getIntExtra("loginInterface", -1) == 1) {
			SdkRuntime.getInstance().getWritableConfig().putBoolean("lilith_sdk_show_protocol", false);
		}
		

		// Registered here and unregistered at the start of onDestroy, so the callback center holds
		// this activity only between the two.
		SdkRuntime.getInstance().getCallbackCenter().register(this);
		LLog.d(this.getClass().getSimpleName(), "onCreate...");
		notifyLifeCycle(0, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		SdkRuntime.getInstance().getCallbackCenter().unregister(this);
		super.onDestroy();
		LLog.d(this.getClass().getSimpleName(), "onDestroy...");
		notifyLifeCycle(5);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LLog.d(this.getClass().getSimpleName(), "onNewIntent...");
		notifyLifeCycle(6, intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		LLog.d(this.getClass().getSimpleName(), "onPause...");
		notifyLifeCycle(3);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LLog.d(this.getClass().getSimpleName(), "onRequestPermissionsResult...");
		notifyLifeCycle(8, requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		LLog.d(this.getClass().getSimpleName(), "onResume...");
		notifyLifeCycle(2);
	}

	@Override
	public void onStart() {
		super.onStart();
		LLog.d(this.getClass().getSimpleName(), "onStart...");
		notifyLifeCycle(1);
	}

	@Override
	public void onStop() {
		super.onStop();
		LLog.d(this.getClass().getSimpleName(), "onStop...");
		notifyLifeCycle(4);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only regaining focus reapplies the immersive flags; losing focus leaves them as they
		// are.
		if (hasFocus) {
			applyImmersiveFlags();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		refreshImmersiveMode();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		refreshImmersiveMode();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		refreshImmersiveMode();
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// On API 26, when the window is translucent or floating and shouldSkipOrientationFix
		// returns false, the request is logged and dropped. For example, onCreate's orientation
		// request then has no effect.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O 
			&& isTranslucentOrFloating() 
			&& !shouldSkipOrientationFix()) {
			LLog.w(TAG, "avoid calling setRequestedOrientation when Oreo.");
			return;
		}
		super.setRequestedOrientation(requestedOrientation);
	}
}
