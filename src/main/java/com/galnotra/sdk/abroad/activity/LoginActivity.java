/*
 * Builds the login screen from switches in the shared strategy factory: an agreement widget, one
 * button for each enabled login type, and a separate main login button. Each button's strategy is
 * created with this activity as its callback and passed to addLoginButton in the base class.
 * Before a login goes ahead, clicks pass the same gate: if the agreement widget is visible and
 * validateProtocol rejects its checked state, the click is dropped.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galnotra.sdk.ErrorToastHelper;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.abroad.widget.ProtocolWidget;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

@NotifyLifeCycle
public class LoginActivity extends BaseLoginActivity implements View.OnClickListener {

    public ViewGroup loginBtnGroup;
    public Button loginButton;
    public ProtocolWidget protocolWidget;

    /**
     * Returning true stops the base class from starting the chosen strategy. Because of the null
     * and visibility checks, a hidden or absent widget does not block login here.
     */
    @Override
    public boolean interceptLoginClick(final View view, final BaseLoginStrategy baseLoginStrategy) {
        if (protocolWidget != null && protocolWidget.getVisibility() == View.VISIBLE
                && !ErrorToastHelper.validateProtocol(this, protocolWidget.getChecked())) {
            return true;
        } else {
            return super.interceptLoginClick(view, baseLoginStrategy);
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == loginButton) {
            if (protocolWidget != null && protocolWidget.getVisibility() == View.VISIBLE
                    && !ErrorToastHelper.validateProtocol(this, protocolWidget.getChecked())) {
                return;
            }
            // The main button opens RegisterActivity with show_register set to false rather than
            // running a strategy here, after passing the same agreement check as
            // interceptLoginClick.
            final Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("show_register", false);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.lilith_sdk_abroad_activity_login);

        loginBtnGroup = (ViewGroup) this.findViewById(R.id.login_btn_group);
        protocolWidget = (ProtocolWidget) this.findViewById(R.id.widget_protocol);
        loginButton = (Button) this.findViewById(R.id.lilith_login_btn);

        // The agreement widget is shown only when this logo switch is off. Both click paths skip
        // the check while the widget is GONE.
        if (!StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_SHOW_LILITH_BAN_LOGO)) {
            protocolWidget.setVisibility(View.VISIBLE);
        } else {
            protocolWidget.setVisibility(View.GONE);
        }

        // Buttons are added in a fixed order: quick login first, then the three third-party types.
        // Each is added only if its login type is enabled.
        if (StrategyFactory.getInstance().isLoginTypeEnabled(LoginType.TYPE_QUICK_LOGIN)) // 无需登录看情况添加
        {
            final BaseLoginStrategy loginStrategy = StrategyFactory.getInstance().createLoginStrategy(this,
                    LoginType.TYPE_QUICK_LOGIN, this);
            addLoginButton(loginStrategy, loginBtnGroup, null);
        }

        if (StrategyFactory.getInstance().isLoginTypeEnabled(LoginType.TYPE_FACEBOOK_LOGIN)) // facebook登录，看情况添加
        {
            final BaseLoginStrategy loginStrategy = StrategyFactory.getInstance().createLoginStrategy(this,
                    LoginType.TYPE_FACEBOOK_LOGIN, this);
            addLoginButton(loginStrategy, loginBtnGroup, null);
        }

        if (StrategyFactory.getInstance().isLoginTypeEnabled(LoginType.TYPE_GOOGLE_LOGIN)) {
            final BaseLoginStrategy loginStrategy = StrategyFactory.getInstance().createLoginStrategy(this,
                    LoginType.TYPE_GOOGLE_LOGIN, this);
            addLoginButton(loginStrategy, loginBtnGroup, null);
        }

        if (StrategyFactory.getInstance().isLoginTypeEnabled(LoginType.TYPE_GOOGLE_PLUS_OR_GAMES_LOGIN)) {
            final BaseLoginStrategy loginStrategy = StrategyFactory.getInstance().createLoginStrategy(this,
                    LoginType.TYPE_GOOGLE_PLUS_OR_GAMES_LOGIN, this);
            addLoginButton(loginStrategy, loginBtnGroup, null);
        }

        // The main button is not a strategy button. Its visibility and click handler follow its
        // own login type, and clicks reach onClick through a SingleClickListener wrapping this
        // activity.
        if (StrategyFactory.getInstance().isLoginTypeEnabled(LoginType.TYPE_LILITH_LOGIN)) {
            // LILITH登录，看情况添加
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setOnClickListener(new SingleClickListener(this));
        } else {
            loginButton.setVisibility(View.GONE);
        }

    }
}
