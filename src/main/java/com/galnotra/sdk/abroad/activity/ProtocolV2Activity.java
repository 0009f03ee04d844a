/*
 * Shows the terms-and-privacy screen and reports the player's choice to the SDK, either by
 * broadcast or by storing a EULA version. onCreate picks a portrait or landscape layout. It then
 * calls resetScreenOrientation, which loads the feature switches, orientation, intent options and
 * link URLs into fields. Only after that does isTranslucentOrFloating bind the views and build the
 * text, because it reads those fields. Buttons and the back key drive one set of rules over two
 * panels: the agreement text and a confirm-to-leave panel. Most exits go through
 * refreshImmersiveMode, which sets RESULT_OK and finishes; the refuse button on the confirm panel
 * ends the process instead.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.NoUnderlineSpan;
import com.galnotra.sdk.R;
import com.galnotra.sdk.FileUtils;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.common.util.LLog;

import java.util.Locale;

public class ProtocolV2Activity extends BaseActivity implements View.OnClickListener{
	
	public static final int STYLE_CONFIRM_ONLY = 1;
	public static final int STYLE_CONFIRM_CANCEL = 2;
	
	public static final String KEY_PROTOCOL_STYLE = "protocol_style";
	public static final String KEY_PROTOCOL_USE_CALLBACK = "protocol_use_callback";
	public static final String TAG4="ProtocolV2Activity";
	public boolean hideLogo=false;
	public boolean showOriProtocol=false;   //是否开启原始隐私协议界面
	public boolean showBananaLogo=false;   //设置是否显示lilith 香蕉logo

	public LinearLayout contentShowLayout;
	public LinearLayout contentConfirmLayout;
	
	public ImageView logoView;
	public TextView contentText;
	
	public LinearLayout btnGroup1;
	public LinearLayout btnGroup2;
    public Button btnNoAgree;
    public Button btnBack;
	public Button btnGroup1Confirm;
	public Button btnGroup2Cancel;
	public Button btnGroup2Confirm;

	/**
	 * Orientation handed to each browser screen opened from the links; set in
	 * resetScreenOrientation, and UNSPECIFIED if reading it throws.
	 */
	public int orientation2;
	
	/**
	 * Chooses which button row onCreate shows; it comes from the intent, and when a EULA version
	 * is supplied its default becomes CONFIRM_CANCEL.
	 */
	public int style = STYLE_CONFIRM_ONLY;
	/**
	 * When true, cancel and confirm broadcast the result; when false, cancel opens the confirm
	 * panel instead. It is cleared whenever eulaVersion is set.
	 */
	public boolean useCallback = true;
	
	/**
	 * -1 means no version was passed; any other value is saved to preferences when the player taps
	 * confirm.
	 */
	public long eulaVersion = -1L;
	
	public static final String DEFAULT_TERMS_URL =  "https://www.gamevendor.example/termofservice";
	public static final String DEFAULT_PRIVACY_URL =  "https://www.gamevendor.example/privacy";
	/**
	 * These URLs are filled in resetScreenOrientation and read only when a link is tapped.
	 */
	public String termUrl ;
	public String privacyUrl ;
	public String userRuleUrl ;

	@Override
	public void onClick(View v) {
		// The confirm-only button sends nothing; it falls through to finish the screen.
		if (v == btnGroup1Confirm) {
        } else if (v == btnGroup2Cancel) {
            // user disagreed
            if (useCallback) {
                sendDisagreeBroadcast();
            } else {
                // Without a callback the player must decide on the second panel; returning here
                // keeps the screen open.
                showConfirmPanel(true);
                return;
            }
        } else if (v == btnGroup2Confirm) {
            // user agreed
            if (useCallback) {
                sendAgreeBroadcast();
            }
            // Only a real version is stored; the game's own protocol screen has none (-1).
            if (eulaVersion != -1L) {
                // Written synchronously before the screen finishes below.
                saveEulaVersion(eulaVersion);
            }
        } else if (v == btnBack) {
            // Back on the confirm panel returns to the agreement text without closing.
            showConfirmPanel(false);
            return;
        } else if (v == btnNoAgree) {
            // User don't agree the protocol and exit the process.
            saveEulaVersion(-1L);

            // The stored version was reset to -1 just above; this broadcast carries type 2 on the
            // same action the agree and disagree broadcasts use.
            Intent intent = new Intent(
                    BroadcastActions.StorageNames.getSdkDirName(this));
            intent.putExtra("type", 2);
            sendBroadcast(intent);             // notify the main sdk about the result.
            // Callbacks are released, then the process is ended after a 300 ms delay; the screen
            // is never finished on this path.
            BaseActivity.releaseSdkCallbacks();
            SdkRuntime.getInstance().killProcessDelayed(300L);
            return;
        } else {
            return;
        }
		// Reached by the confirm-only button, by a cancel that broadcast, and by confirm.
		refreshImmersiveMode();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Only ORIENTATION_PORTRAIT gets the portrait layout; every other configuration value gets
        // the landscape one.
        Configuration configuration = this.getResources().getConfiguration();
        int layoutId = 0;
        layoutId = configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.lilith_sdk_abroad_activity_protocol_v2
                : R.layout.lilith_sdk_abroad_activity_protocol_v2_land;
        setContentView(layoutId);
        // Must run before isTranslucentOrFloating, which reads the switch flags and style set
        // here.
        resetScreenOrientation();
		// Binds the views and builds the agreement text and button rows.
		isTranslucentOrFloating();
		hideLogoIfNeeded(this);
	}
	
	private void isTranslucentOrFloating(){
		contentShowLayout = (LinearLayout)findViewById(R.id.ll_abroad_protocol_content_show);
		contentConfirmLayout = (LinearLayout)findViewById(R.id.ll_abroad_protocol_content_confirm);
		
		btnGroup1 = (LinearLayout)findViewById(R.id.ll_abroad_protocol_btn_group1);
		btnGroup2 = (LinearLayout)findViewById(R.id.ll_abroad_protocol_btn_group2);
		btnGroup1Confirm = (Button)findViewById(R.id.btn_abroad_protocol_g1_confirm);
		btnGroup2Cancel = (Button)findViewById(R.id.btn_abroad_protocol_g2_cancel);
		btnGroup2Confirm = (Button)findViewById(R.id.btn_abroad_protocol_g2_confirm);
		logoView = (ImageView)findViewById(R.id.iv_abroad_protocol_logo);
		
		contentText = (TextView)findViewById(R.id.tv_abroad_protocol_content);
		btnNoAgree = (Button) findViewById(R.id.btn_protocol_confirm_noagree);
		btnBack = (Button) findViewById(R.id.btn_protocol_confrim_back);
		
		// Starts on the agreement panel; the confirm panel appears only through showConfirmPanel.
		contentShowLayout.setVisibility(View.VISIBLE);
		contentConfirmLayout.setVisibility(View.GONE);

		String content =   getResources().getString(R.string.lilith_sdk_abroad_protocol_tips) ;
		// Example: with hide-logo and original-protocol on and banana-logo off, the original tips
		// replace the default; if original and banana are both on, neither branch matches and the
		// default stays.
		if (showOriProtocol && !showBananaLogo && hideLogo){
			content = getResources().getString(R.string.lilith_sdk_abroad_protocol_ori_tips);
		}
		if (showBananaLogo && !showOriProtocol && hideLogo){
			contentShowLayout.setVisibility(View.VISIBLE);
			// The banana variant reads its text from a raw resource rather than a string resource.
			content = FileUtils.readRawResource(ProtocolV2Activity.this, R.raw.lilith_sdk_abroad_banana_protocol);
		}
		final String protocolTitle_Terms = getResources().getString(R.string.lilith_sdk_abroad_protocol_terms);
		final String protocolTitle_policy = getResources().getString(R.string.lilith_sdk_abroad_protocol_policy);
		final String protocolTitle_manage = getResources().getString(R.string.lilith_sdk_abroad_protocol_manage_rule);
		// Set first so the link titles are appended after it.
		contentText.setText(content);

		ForegroundColorSpan defaultSpan = new ForegroundColorSpan(Color.parseColor("#007AFF"));
		ForegroundColorSpan policySpan = new ForegroundColorSpan(Color.parseColor("#007AFF"));
		ForegroundColorSpan manageSpan = new ForegroundColorSpan(Color.parseColor("#007AFF"));

		SpannableString url = new SpannableString(protocolTitle_Terms);
		// Each title becomes a tappable span that opens the SDK browser with the current URL field
		// and orientation2.
		NoUnderlineSpan span = new NoUnderlineSpan() {
			@Override
			public void onClick(View v) {
				Log.d(TAG4, "protocolTermUrl==" + termUrl);
				LilithSDK.getInstance().startBrowserActivity(ProtocolV2Activity.this, termUrl, protocolTitle_Terms, orientation2);
			}
		};

		// Both spans cover the whole title: NoUnderlineSpan takes the tap and the color span makes
		// it blue.
		url.setSpan(span, 0, url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		url.setSpan(defaultSpan, 0, url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString url1 = new SpannableString(protocolTitle_policy);
		NoUnderlineSpan span1 = new NoUnderlineSpan() {
			@Override
			public void onClick(View v) {
				Log.d(TAG4, "protocolPolicyUrl==" + privacyUrl);
				LilithSDK.getInstance().startBrowserActivity(ProtocolV2Activity.this, privacyUrl, protocolTitle_policy, orientation2);
			}
		};

		url1.setSpan(span1, 0, url1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		url1.setSpan(policySpan, 0, url1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString url2 = new SpannableString(protocolTitle_manage);
		// span1 is reused for the third link; the second title already holds its own span
		// instance.
		span1 = new NoUnderlineSpan() {
			@Override
			public void onClick(View v) {
				Log.d(TAG4, "protocolManagerRules==" + userRuleUrl);
				LilithSDK.getInstance().startBrowserActivity(ProtocolV2Activity.this, userRuleUrl, protocolTitle_manage, orientation2);
			}
		};

		url2.setSpan(span1, 0, url2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		url2.setSpan(manageSpan, 0, url2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		contentText.append(url);
		contentText.append(" ");					// 空格
		contentText.append(url1);					// 隐私政策
		// The rules link is appended only with the original-protocol switch, whatever the logo
		// switches say.
		if (showOriProtocol){			// 开启原始隐私协议界面
			contentText.append(" ");			// 空格
			contentText.append(url2);
		}
		// Without LinkMovementMethod the clickable spans would not receive taps.
		contentText.setMovementMethod(LinkMovementMethod.getInstance());

		btnGroup1Confirm.setOnClickListener(this);
		btnGroup2Cancel.setOnClickListener(this);
		btnGroup2Confirm.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnNoAgree.setOnClickListener(this);
		
		// Any other style value leaves both rows as the layout defines them.
		if (style == STYLE_CONFIRM_ONLY) {
            btnGroup2.setVisibility(View.GONE);
            btnGroup1.setVisibility(View.VISIBLE);
		} else if (style == STYLE_CONFIRM_CANCEL) {
            btnGroup1.setVisibility(View.GONE);
            btnGroup2.setVisibility(View.VISIBLE);
		}
        // Later checks can override this: the original or banana logo, and finally the FarLight
        // title image, make the logo visible again.
        if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_HIDE_LOGO)
                ) {
            logoView.setVisibility(View.INVISIBLE);
        }
        if (showOriProtocol && hideLogo && !showBananaLogo){
			logoView.setVisibility(View.VISIBLE);
			logoView.setImageResource(R.drawable.lilith_sdk_abroad_logo_ori);
		}
		if (showBananaLogo && hideLogo && !showOriProtocol){
			logoView.setVisibility(View.VISIBLE);
			logoView.setImageResource(R.drawable.lilith_sdk_abroad_banana_logo_title);
		}
        if (SdkRuntime.getInstance().isFarLight()){
            logoView.setVisibility(View.VISIBLE);
            logoView.setImageResource(R.drawable.lilith_sdk_sp_uiless_title_far_light_title);
        }
	}
	
	/**
	 * Exactly one of the two panels is visible after each call.
	 */
	private void showConfirmPanel(boolean show) {
		contentConfirmLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		contentShowLayout.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Loads all the state the screen needs, not only orientation: switch flags, orientation,
	 * intent options and link URLs.
	 */
	private void resetScreenOrientation() {
        hideLogo = StrategyFactory
                .getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_HIDE_LOGO);
        showOriProtocol = StrategyFactory
                .getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_SHOW_ORI_PROTOCOL);
        showBananaLogo = StrategyFactory
                .getInstance().isSwitchEnabled(SdkFlag.TYPE_SHOW_LILITH_BAN_LOGO);
        final Resources resources = getResources();
        final Configuration configuration = resources.getConfiguration();

		try {
            // A result of -1 means no orientation was set, so the current configuration decides.
            orientation2 = getOrientation();
            if (orientation2 == -1) {
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    orientation2 = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;    // 竖屏
                } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    orientation2 = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;   // 横屏
                } else {
                    orientation2 = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; // 不限制
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
			orientation2 = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; // 不限制
		}
		
		
		Intent intent = getIntent();
		if (intent.hasExtra(KEY_PROTOCOL_STYLE)) {
			this.style = intent.getIntExtra(KEY_PROTOCOL_STYLE, STYLE_CONFIRM_ONLY);
		}
		
		if (intent.hasExtra(KEY_PROTOCOL_USE_CALLBACK)) {
			this.useCallback = intent.getBooleanExtra(KEY_PROTOCOL_USE_CALLBACK, true);
		}
		
		if (intent.hasExtra("eula_version")) {
			this.eulaVersion = intent.getLongExtra("eula_version", -1L);
		}

		// Example: an intent with eula_version 5 and no protocol_style ends with style
		// CONFIRM_CANCEL and useCallback false, even if protocol_use_callback was true; an
		// explicit protocol_style still wins.
		if (eulaVersion != -1L) {
			useCallback = false;
			style = intent.getIntExtra(KEY_PROTOCOL_STYLE, STYLE_CONFIRM_CANCEL);
		}

        termUrl = SdkRuntime.getInstance().getAppConfig().getTermUrl();
		privacyUrl =  SdkRuntime.getInstance().getAppConfig().getPrivacyUrl();
        userRuleUrl = SdkRuntime.getInstance().getAppConfig().getUserRuleUrl();
        // With the Vietnam switch on, the configured URLs are used unchanged: empty ones get no
        // default and none gets the locale query.
        if(StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_IS_VIETNAM)){
            return;
        }

		if (TextUtils.isEmpty(termUrl)) {
			
			LLog.w("ProtocolV2", " config custom url ,protocolTermUrl -->"+ termUrl + " cant matches REGEXSTR ,can use dealutUrl ,defalutTermsUrl-->" +DEFAULT_TERMS_URL);
			
			 termUrl = DEFAULT_TERMS_URL;
			
		}
		if (TextUtils.isEmpty(privacyUrl)) {
			
			LLog.w("ProtocolV2", " config custom url ,protocolPolicyUrl -->" + privacyUrl+ " cant matches REGEXSTR ,can use dealutUrl ,defalutPrivateUrl-->" +DEFAULT_PRIVACY_URL);
			 privacyUrl = DEFAULT_PRIVACY_URL;
			
		}

		// Example: an empty configured term URL becomes DEFAULT_TERMS_URL followed by
		// "?locale=en-US", and with a Japanese locale "&selected=ja" is added after that.
		termUrl += "?locale=en-US";
        privacyUrl += "?locale=en-US";
        try {
            String language = locale.getLanguage();
            if (language.equals(Locale.JAPANESE.getLanguage())) {
                termUrl += "&selected=ja";
                privacyUrl += "&selected=ja";
            }
        } catch (Exception e) {
            // locale is null
            e.printStackTrace();
            LLog.reportErrorLog(TAG4, "cp set Locale is null=" + e.toString());
        }

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Only the back key is handled here; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A confirm-only screen closes on back as if confirmed.
            if (style == STYLE_CONFIRM_ONLY) {
                refreshImmersiveMode();
                return true;
            } else {
                // Back first closes an open confirm panel, and otherwise behaves like the cancel
                // button.
                if (contentConfirmLayout.getVisibility() == View.VISIBLE) {
                    showConfirmPanel(false);
                    return true;
                }

                if (useCallback) {
                    sendDisagreeBroadcast();
                } else {
                    showConfirmPanel(true);
                    return true;
                }
                refreshImmersiveMode();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void refreshImmersiveMode() {
    	
    	// Only sets RESULT_OK and finishes, so the caller sees OK whether the player agreed or
    	// not.
    	setResult(RESULT_OK);
    	finish();
	}

    /**
     * Type 29 is sent on cancel or back when useCallback is on, on the action from getSdkDirName.
     */
    private void sendDisagreeBroadcast() {
    	
    	LLog.re("ProtocolV2Activity", "sendUserConfirmBroadcast");
    	Intent intent = new Intent(
    			BroadcastActions.StorageNames.getSdkDirName(this));
    	intent.putExtra("type", 29);
    	sendBroadcast(intent);	    	// notify the main sdk about the result.
    }
    
    /**
     * Type 30 is sent on confirm when useCallback is on.
     */
    private void sendAgreeBroadcast() {
    	
    	LLog.re("ProtocolV2Activity", "sendUserConfirmBroadcast");
    	Intent intent = new Intent(
    			BroadcastActions.StorageNames.getSdkDirName(this));
    	intent.putExtra("type", 30);
    	sendBroadcast(intent);	    	// notify the main sdk about the result.
    }
    /**
     * commit writes synchronously, so the value is stored before the screen finishes or the
     * process is killed; a null preferences object skips the write.
     */
    private void saveEulaVersion(long version) {
        SharedPreferences prefs = SdkRuntime.getInstance()
                .getSharedPreferences(BroadcastActions.PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            prefs.edit().putLong("eula_version", version).commit();
        }
    }
}
