// Stand-in for the Tencent captcha SDK (com.tencent.captchasdk): a plain dialog in place of the web captcha; "Verify" answers ret 0 with a ticket made here, closing it answers ret -1001.
package com.tencent.captchasdk;

import org.json.JSONObject;

public interface TCaptchaVerifyListener {
    void onVerifyCallback(JSONObject result);
}
