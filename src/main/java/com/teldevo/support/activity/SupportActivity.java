package com.teldevo.support.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.teldevo.support.R;
import com.teldevo.support.Support;

import altenor.obfuscated.core.Sdk;
import altenor.obfuscated.crash.ActivityCrashHandler;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.storage.Analytics;
import altenor.obfuscated.util.DeviceInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SupportActivity extends AppCompatActivity {
    public boolean submitEnabled = false;
    protected TextView unreadBadge;
    protected MenuItem chatMenuItem;
    protected MenuItem submitMenuItem;
    protected MenuItem sendMailMenuItem;
    protected ImageView actionIcon;
    private ActivityCrashHandler crashReporter = new ActivityCrashHandler(SupportActivity.this);
    private Thread.UncaughtExceptionHandler previousExceptionHandler;

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            config.setLocale(Sdk.getConfig().locale);
            config.setLocales(new LocaleList(Sdk.getConfig().locale));
            Context context = newBase.createConfigurationContext(config);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    private String supportEmail = "support_japan@studio.example";

    protected void sendFeedbackEmail() {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                TextUtils.isEmpty(Sdk.contactEmail) ? supportEmail : Sdk.contactEmail});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.dk__article_send_email_subject));
        String attachedInfo = "";
        try {
            AppCache settings = AppCache.getInstance();
            JSONObject additionalInfo = settings.getJson("properties");
            if (additionalInfo != null) {
                Iterator<String> infoIterator = additionalInfo.keys();
                while (infoIterator.hasNext()) {
                    String key = infoIterator.next();
                    String value = additionalInfo.getString(key);
                    attachedInfo += (key + ":" + value + "\n");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mailIntent.putExtra(Intent.EXTRA_TEXT, attachedInfo
                + (TextUtils.isEmpty(DeviceInfo.getOsVersion()) ? "" : "Android_OSVersion：" + DeviceInfo.getOsVersion() + "\n")
                + (TextUtils.isEmpty(DeviceInfo.getAppVersion(this)) ? "" : "APPVersion：" + DeviceInfo.getAppVersion(this) + "\n"));
        startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.dk__article_send_email_title)));
    }

    protected void refreshUnreadBadge() {
        if (unreadBadge == null) {
            return;
        }
        int messageTotal = Sdk.getUnreadCount();
        if (messageTotal == 0) {
            unreadBadge.setVisibility(View.GONE);
        } else {
            unreadBadge.setText(messageTotal > 9 ? "9+" : messageTotal + "");
            unreadBadge.setVisibility(View.VISIBLE);
        }
    }

    protected abstract boolean shouldShowChatAction();

    protected abstract boolean shouldShowSubmitAction();

    protected void submitTicket() {
    }

    protected void openChat() {
        openChatOrTicket();
    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.dk__home_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.dk__icon_back_button);
        }
    }

    public void openChatOrTicket() {
        AppCache settings = AppCache.getInstance();
        if (settings.getBoolean("has_tickets")) {
            ChatActivity.startChatActivity(SupportActivity.this);
        } else {
            try {
                Analytics.getInstance().track(new JSONObject().put("name", "user.clicked.top_chat"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TicketActivity.startTicketActivity(SupportActivity.this);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(Sdk.getConfig().orientation);
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.dk__home_actionbar_menu, menu);
        chatMenuItem = menu.findItem(R.id.dk__action_home_chat);
        if (shouldShowChatAction()) {
            unreadBadge = (TextView) (chatMenuItem.getActionView().findViewById(R.id.dk__chat_unread_count));
            chatMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menu.performIdentifierAction(chatMenuItem.getItemId(), 0);
                }
            });
            refreshUnreadBadge();
        } else {
            chatMenuItem.setVisible(false);
        }

        submitMenuItem = menu.findItem(R.id.dk__action_submit_ticket);
        sendMailMenuItem = menu.findItem(R.id.dk__action_send_mail);
        Locale language = Sdk.getConfig().locale;
        MenuItem hideActionItem = sendMailMenuItem;
        if (Locale.JAPAN.getLanguage().equals(language.getLanguage()) && shouldShowChatAction()) {
            actionIcon = (ImageView) (sendMailMenuItem.getActionView().findViewById(R.id.dk__chat_icon_sendmail));
            sendMailMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menu.performIdentifierAction(sendMailMenuItem.getItemId(), 1);
                }
            });
            hideActionItem = Sdk.enabled ? chatMenuItem : sendMailMenuItem;
        }
        hideActionItem.setVisible(false);
        if (shouldShowSubmitAction()) {
            actionIcon = (ImageView) (submitMenuItem.getActionView().findViewById(R.id.dk__commit_icon));
            submitMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menu.performIdentifierAction(submitMenuItem.getItemId(), 2);
                }
            });
            if (submitEnabled) {
                actionIcon.setImageResource(R.drawable.dk__btn_commit_enabled);
                submitMenuItem.getActionView().setEnabled(true);
            } else {
                actionIcon.setImageResource(R.drawable.dk__btn_commit_disabled);
                submitMenuItem.getActionView().setEnabled(false);
            }
        } else {
            submitMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (itemId == R.id.dk__action_home_chat) {
            openChat();
            return true;
        }

        if (itemId == R.id.dk__action_submit_ticket) {
            submitTicket();
            return true;
        }

        if (itemId == R.id.dk__action_send_mail) {
            sendFeedbackEmail();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Restore the previous exception handler
        Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        Sdk.removeNewMessageListener(newMessageListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register exception handler to collect crashes
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        crashReporter.setDefaultHandler(previousExceptionHandler);
        Thread.setDefaultUncaughtExceptionHandler(crashReporter);

        refreshUnreadBadge();
        Sdk.addNewMessageListener(newMessageListener);

    }

    private final Support.NewMessageListener newMessageListener = new Support.NewMessageListener() {
        @Override
        public void onUnreadMessagesUpdate(List<Support.Message> unreadMessages) {
            refreshUnreadBadge();
        }
    };
}
