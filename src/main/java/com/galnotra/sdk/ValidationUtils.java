/*
 * Static helpers for the SDK's forms: building and showing alert dialogs, toasts and
 * focus-adjusted dialogs, looking up strings and drawables, and a set of input checks. The checks
 * cover usernames, passwords, phone numbers, emails, numeric codes, URLs, Chinese names and
 * 18-character ID numbers. isValidIdCard chains isNumeric, isValidBirthday and a weighted checksum
 * over ID_WEIGHTS and ID_CHECK_CODES, while isAdult repeats the birthday parse to compare it with
 * today. The shared state is the static tables, filled in the static block.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotra.sdk.common.callback.DialogCallback;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {
    public static final int MIN_ACCOUNT_LENGTH = 6;
    /**
     * Upper bound for isValidUsername, which pairs it with MIN_ACCOUNT_LENGTH for an inclusive
     * range of 6 to 32.
     */
    public static final int MAX_NAME_LENGTH = 32;
    public static final int MIN_PASSWORD_LENGTH = 6;
    public static final int MAX_PASSWORD_LENGTH = 16;
    /**
     * Exact length isPhoneNumber requires.
     */
    public static final int PHONE_NUMBER_LENGTH = 11;
    /**
     * Used by isSixDigitCode as an exact length, not as a minimum.
     */
    public static final  int MIN_CODE_LENGTH = 6;
    /**
     * Punctuation isValidUsername accepts besides ASCII letters and digits; filled in the static
     * block below.
     */
    public static final Set<Character> ALLOWED_SYMBOLS = new HashSet<>();
    /**
     * One weight per leading character of an ID number; its 17 entries set how many characters the
     * checksum loop reads.
     */
    public static int[] ID_WEIGHTS = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /**
     * Indexed by the weighted sum modulo 11, so it needs all 11 entries; a remainder of 2 selects
     * 'X'.
     */
    public static char[] ID_CHECK_CODES = new char[]{'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    static {
        ValidationUtils.ALLOWED_SYMBOLS.add('-');
        ValidationUtils.ALLOWED_SYMBOLS.add('_');
        ValidationUtils.ALLOWED_SYMBOLS.add('@');
        ValidationUtils.ALLOWED_SYMBOLS.add('.');
    }

    public static Builder createAlertBuilder(Context context) {
        Builder builder;
        // From API 21 the builder uses the platform Material light alert theme; older devices get
        // the context's default dialog theme.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new Builder(context);
        }

        return builder;
    }

    public static AlertDialog showConfirmDialog(Context context, String agreeText, String cancelText,
                                                String content, final DialogCallback dialogCallback) {
        Builder builder;

        if (Build.VERSION.SDK_INT >= 21) {
            builder = new Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new Builder(context);
        }

        // The agree text goes on the negative button and calls agree, the cancel text on the
        // positive button and calls cancel; with a null callback both buttons just close the
        // dialog.
        builder.setCancelable(false).setMessage(content).
                setNegativeButton(agreeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogCallback != null) {
                            dialogCallback.agree();
                        }
                    }
                }).setPositiveButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialogCallback != null) {
                    dialogCallback.cancel();
                }
            }
        });

        AlertDialog dialog = builder.create();
        // Back presses and outside touches are both blocked, so the two buttons are the only way
        // out; the dialog is already showing when returned.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        return dialog;
    }

    /**
     * Picks the Chinese or English resource name by isChinese and resolves it as a string resource
     * in the context's package. Returns null when context is null, the chosen name is empty, or no
     * resource has that name, since getIdentifier then gives 0.
     */
    public static String getStringResource(Context context, boolean isChinese, String chs, String en) {
        if (context == null) {
            return null;
        } else {
            int stringId = 0;

            if (isChinese) {
                if (!TextUtils.isEmpty(chs)) {
                    stringId = context.getResources().getIdentifier(chs, "string", context.getPackageName());
                }
            } else if (!TextUtils.isEmpty(en)) {
                stringId = context.getResources().getIdentifier(en, "string", context.getPackageName());
            }

            return stringId > 0 ? context.getResources().getString(stringId) : null;
        }
    }

    /**
     * 优先取需要的国家语言 其次从备用的语言取
     */
    public static String getStringResourceWithFallback(Context context, boolean isChinese, String chs, String en, String other) {
        if (context == null) {
            return null;
        } else {
            int stringId = 0;

            if (isChinese) {
                if (!TextUtils.isEmpty(chs)) {
                    stringId = context.getResources().getIdentifier(chs, "string", context.getPackageName());
                }
            } else if (!TextUtils.isEmpty(en)) {
                stringId = context.getResources().getIdentifier(en, "string", context.getPackageName());
            }

            // The fallback name is tried whenever the first lookup gave 0, including when the
            // chosen name was empty; for example isChinese true, empty chs and a set other
            // resolves other.
            if (stringId == 0 && !TextUtils.isEmpty(other)) {
                stringId = context.getResources().getIdentifier(other, "string", context.getPackageName());
            }

            return stringId > 0 ? context.getResources().getString(stringId) : null;
        }
    }

    /**
     * 显示TOAST信息
     */
    public static void showToastMessage(final int code, final String errorMessage, final Context context) {
        // Foreign mode translates the message and shows it for any code; otherwise only code 100
        // is shown, untranslated. Both branches post to the main looper, so callers may be on any
        // thread.
        if (SdkRuntime.getInstance().isForeign()) {
            Handler handler = new Handler(Looper.getMainLooper());

            String message = translateMessage(errorMessage);

            // The raw text is used when the translation is empty or just echoes the code: code 100
            // with translation "100" shows errorMessage.
            if (TextUtils.isEmpty(message) ||
                    message.equals(String.valueOf(code))) {
                message = errorMessage;
            }
            final String message1 = message;
            // The null-context exit comes after the translation call, so translateMessage still
            // runs.
            if (context == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomToast.makeText(context, message1, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            if (code != 100 || context == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomToast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * 只用于在对话框显示之前调用
     * 方法: 给dialog加一个OnShowListener, 用于改变flags和after show listener.
     */
    public static void setDialogShowListener(Dialog dialog, DialogInterface.OnShowListener listener) {
        setDialogShowListenerWithFlags(dialog, listener, 0);
    }

    /**
     * 只用于在对话框显示之前调用
     * 方法: 给dialog加一个OnShowListener, 用于改变flags和after show listener.
     */
    public static void setDialogShowListenerWithFlags(Dialog dialog, final DialogInterface.OnShowListener listener, final int flags) {
        // Does nothing for a null or already showing dialog, and below API 19 it neither changes
        // flags nor registers the listener, so the caller's listener never runs there.
        if (dialog == null || dialog.isShowing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The window starts not focusable; onShow first copies the activity's system UI
                // visibility onto the dialog's decor view and only then clears the flag.
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    if (!(dialog instanceof Dialog)) {
                        return;
                    }
                    Window window = ((Dialog) dialog).getWindow();
                    if (window != null) {
                        Context context = ((Dialog) dialog).getContext();
                        // When the dialog's context is not an Activity, such as a wrapper context,
                        // the not-focusable flag stays set and the extra flags are not added.
                        if (context instanceof Activity) {
                            Activity activity = (Activity) ((Dialog) dialog).getContext();
                            if (!activity.isFinishing()) {
                                try {
                                    // Skipped when the activity is finishing, but the flag is
                                    // still cleared below.
                                    window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }

                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                            if (flags != 0) {
                                // Extra flags are added after the clear, so passing
                                // FLAG_NOT_FOCUSABLE here leaves the window unfocusable.
                                window.addFlags(flags);
                            }

                        }
                    }
                    // The caller's listener runs last, also when the window is null or the context
                    // is not an Activity.
                    if (listener != null) {
                        listener.onShow(dialog);
                    }
                }
            });
        }
    }

    /**
     * @param valueId : which can get drawable
     */
    public static void setLeftDrawableRes(TextView v, int valueId) {
        if (v != null) {
            Context c = v.getContext();
            if (c != null) {
                Drawable drawable = c.getResources().getDrawable(valueId);
                setLeftDrawable(v, drawable);
            }
        }
    }


    public static void setLeftDrawable(TextView v, Drawable d) {
        if (v == null) {
            return;
        }

        // getCompoundDrawables returns left, top, right and bottom; only the left slot is
        // replaced, the others keep their current drawables, and all are sized to their intrinsic
        // bounds.
        Drawable[] res = v.getCompoundDrawables();
        if (res == null) {
            return;
        }

        if (res.length < 4) {
            return;
        }
        v.setCompoundDrawablesWithIntrinsicBounds(d, res[1], res[2], res[3]);
    }

    /**
     * 根据年判断是否为闰年
     */
    public static boolean isLeapYear(int year) {
        // Century years must divide by 400: 2000 is a leap year, 1900 is not.
        return year % 400 == 0 || (year % 4 == 0 && year % 100 != 0);
    }

    /**
     * 校验是否是电子邮件或者是手机号码
     */
    public static boolean isEmailOrPhone(CharSequence input) {
        return isEmail(input) || isPhoneNumber(input);
    }

    /**
     * 校验生日合法性
     */
    public static boolean isValidBirthday(CharSequence birthday, int currYear) {
        // Reads yyyyMMdd from the first eight characters, and a shorter input throws from
        // subSequence. An unparsable part stays -1 and fails its range check; the year must lie
        // between 1900 and currYear.
        int year = -1, month = -1, day = -1;
        CharSequence tmp = birthday.subSequence(0, 4);
        try {
            if (tmp != null) {
                year = Integer.parseInt(tmp.toString());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (year < 1900 || year > currYear) {
            return false;
        }

        tmp = birthday.subSequence(4, 6);
        try {
            if (tmp != null) {
                month = Integer.parseInt(tmp.toString());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (month < 1 || month > 12) {
            return false;
        }

        tmp = birthday.subSequence(6, 8);
        try {
            if (tmp != null) {
                day = Integer.parseInt(tmp.toString());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (day < 1 || day > 31) {
            return false;
        }

        // Only February gets a tighter day limit; other months accept days 1 to 31. A February 29
        // passes only in a leap year such as 2000.
        if (month != 2) {
            return true;
        }

        if (isLeapYear(year)) {
            return day <= 29;
        } else {
            return day <= 28;
        }
    }

    public static boolean isEightCharAlphanumeric(String nick) {

        if (TextUtils.isEmpty(nick)) {
            return false;
        }

        // Exactly eight characters, each an ASCII letter or digit; anything else, including
        // non-ASCII letters, fails.
        int param = 8;
        if (nick.length() != param) {
            return false;
        }
        char[] c = nick.toCharArray();

        for (char ch : c) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {

            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 国际化提示内容
     */
    public static String translateMessage(String msgCode) {
        // Manager 11 is asked through invoke with a method name; a missing manager or any thrown
        // exception yields an empty string, which showToastMessage treats as no translation.
        AbstractInvocable fundManager = SdkRuntime.getInstance().getManager(11);
        if (fundManager != null) {
            String message;
            try {
                message = (String) fundManager.invoke("getMessageForMsg", msgCode);
                return message;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 只用于在对话框显示之前调用
     * 方法: 给dialog加一个OnShowListener, 用于改变flags和after show listener.
     */
    public static void setDialogShowListenerExtra(Dialog dialog, DialogInterface.OnShowListener listener) {
        setDialogShowListenerWithExtraFlags(dialog, listener, 0);
    }

    /**
     * 只用于在对话框显示之前调用
     * 方法: 给dialog加一个OnShowListener, 用于改变flags和after show listener.
     */
    public static void setDialogShowListenerWithExtraFlags(Dialog dialog, final DialogInterface.OnShowListener listener, final int flags) {
        if (dialog == null || dialog.isShowing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = dialog.getWindow();

            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    if (!(dialog instanceof Dialog)) {
                        return;
                    }
                    Window window = ((Dialog) dialog).getWindow();
                    if (window != null) {
                        Context context = ((Dialog) dialog).getContext();
                        if (context instanceof Activity) {
                            Activity activity = (Activity) ((Dialog) dialog).getContext();
                            if (!activity.isFinishing()) {
                                try {
                                    window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                            if (flags != 0) {
                                window.addFlags(flags);
                            }

                        }
                    }
                    if (listener != null) {
                        listener.onShow(dialog);
                    }
                }
            });
        }
    }

    public static void setRightDrawableRes(TextView v, int valueId) {
        if (v != null) {
            Context c = v.getContext();
            if (c != null) {
                Drawable drawable = c.getResources().getDrawable(valueId);
                setRightDrawable(v, drawable);
            }
        }
    }

    public static void setRightDrawable(TextView v, Drawable d) {
        if (v == null) {
            return;
        }

        Drawable[] res = v.getCompoundDrawables();
        if (res == null) {
            return;
        }

        if (res.length < 4) {
            return;
        }
        v.setCompoundDrawablesWithIntrinsicBounds(res[0], res[1], d, res[3]);
    }

    /**
     * 判断是否为邮箱
     */
    public static boolean isEmail(CharSequence input) {
        if (TextUtils.isEmpty(input)) return false;

        Pattern p = Pattern.compile("\\S+@\\S+\\.\\S+");
        Matcher m = p.matcher(input);
        return m.matches();
    }

    /**
     * 检验新版18位身份证格式, 不验证地区编码准确性
     */
    public static boolean isValidIdCard(CharSequence idNo) {

        if (TextUtils.isEmpty(idNo)) {
            return false;
        }

        //18 digits
        if (idNo.length() != 18) {
            return false;
        }

        // Only the first 17 characters must be digits; the last is the check character, which may
        // be 'X'.
        if (!ValidationUtils.isNumeric(idNo.subSequence(0, 17))) {
            return false;
        }

        int year = Calendar.getInstance().get(Calendar.YEAR);

        // Characters 6 to 13 hold the birthday as yyyyMMdd, checked with the current year as the
        // upper year bound.
        if (!ValidationUtils.isValidBirthday(idNo.subSequence(6, 14), year)) {
            return false;
        }

        //check sum
        int sum = 0;
        for (int i = 0; i < ID_WEIGHTS.length; i++) {
            // Character.digit gives 0 to 9 here because the first 17 characters were already
            // checked as digits.
            sum += Character.digit(idNo.charAt(i), 10) * ID_WEIGHTS[i];
        }

        int mod = sum % 11;

        // A sum of 189 leaves 189 % 11 = 2, so the last character must be 'X'; toUpperCase lets a
        // lowercase 'x' pass too.
        return Character.toUpperCase(idNo.charAt(17)) == ID_CHECK_CODES[mod];
    }

    /**
     * 判断是否是网址
     *
     * @param web string
     * @return boolean
     */
    public static boolean isUrl(String web) {
        // Both pattern and input are trimmed and the whole input must match, and a null web
        // throws. Path segments may not contain whitespace, commas, semicolons or CJK ideographs
        // from U+4E00 to U+9FA5.
        String regex = "(((https|http)?://)?([a-z0-9]+[.])|(www.))"
                + "\\w+[.|\\/]([a-z0-9]{0,})?[[.]([a-z0-9]{0,})]+((/[\\S&&[^,;\u4E00-\u9FA5]]+)+)?([.][a-z0-9]{0,}+|/?)";
        Pattern p = Pattern.compile(regex.trim());
        Matcher matcher = p.matcher(web.trim());
        return matcher.matches();
    }

    /**
     * 判断是否为汉字
     */
    public static boolean isChineseName(CharSequence name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if (name.length() < 2) {
            return false;
        }
        // Needs at least two characters, all CJK ideographs from U+4E00 to U+9FA5 or the
        // separators '.', '·' and '、'.
        Pattern p = Pattern.compile("^[\\u4e00-\\u9fa5\\.·、]+$");
        Matcher matcher = p.matcher(name);

        return matcher != null && matcher.matches();
    }

    /**
     * 校验密码
     */
    public static boolean isValidPasswordLength(CharSequence pwd) {

        // Inclusive range of 6 to 16; null or empty fails.
        return !(TextUtils.isEmpty(pwd) || pwd.length() < MIN_PASSWORD_LENGTH || pwd.length() > MAX_PASSWORD_LENGTH);
    }

    /**
     * 判断是否为电话号码
     */
    public static boolean isPhoneNumber(CharSequence input) {
        if (TextUtils.isEmpty(input)) {
            return false;
        }
        // Exactly 11 ASCII digits, with no check on the leading digits.
        if (input.length() != PHONE_NUMBER_LENGTH) {
            return false;
        }
        for (int i = 0; i < input.length(); ++i) {
            char c = input.charAt(i);
            if (c > '9' || c < '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否为数字
     */
    public static boolean isNumeric(CharSequence s) {
        // Unlike isDigitsOnly, an empty sequence returns true here; only null returns false.
        if (s == null)
            return false;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }

        return true;
    }

    /**
     * 判断是否为正整数
     */
    public static boolean isDigitsOnly(CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }

        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c > '9' || c < '0') {
                return false;
            }
        }

        return true;
    }

    /**
     * 校验账号名或者昵称
     */
    public static boolean isValidUsername(CharSequence name) {
        // Length 6 to 32 inclusive, made only of ASCII letters, digits and the symbols in
        // ALLOWED_SYMBOLS.
        if (TextUtils.isEmpty(name) || name.length() < MIN_ACCOUNT_LENGTH || name.length() > MAX_NAME_LENGTH) {
            return false;
        }

        char c;
        for (int i = 0; i < name.length(); ++i) {
            c = name.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                    && !ALLOWED_SYMBOLS.contains(c)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 判断数字验证码是否合法
     */
    public static boolean isSixDigitCode(CharSequence code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        if (code.length() != MIN_CODE_LENGTH) {
            return false;
        }
        for (int i = 0; i < code.length(); ++i) {
            char c = code.charAt(i);
            if (c > '9' || c < '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否满足18岁
     */
    public static boolean isAdult(CharSequence idNo) {

        if (TextUtils.isEmpty(idNo)) {
            return false;
        }

        if (idNo.length() != 18) {
            return false;
        }

        // Same shape checks as isValidIdCard, but neither the checksum nor the February day limit
        // is applied here.
        if (!ValidationUtils.isNumeric(idNo.subSequence(0, 17))) {
            return false;
        }

        int currYear, currMonth, currDay;
        Calendar c = Calendar.getInstance();
        currYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to compare with the 1-based month in the ID.
        currMonth = 0 + c.get(Calendar.MONTH) + 1;
        currDay = c.get(Calendar.DATE);

        //yyyyMMdd
        CharSequence birthday = idNo.subSequence(6, 14);

        int year = -1, month = -1, day = -1;
        CharSequence tmp = birthday.subSequence(0, 4);
        try {
            if (tmp != null) {
                year = Integer.parseInt(tmp.toString());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (year < 1900 || year > currYear) {
            return false;
        }

        tmp = birthday.subSequence(4, 6);
        try {
            if (tmp != null) {
                month = Integer.parseInt(tmp.toString());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (month < 1 || month > 12) {
            return false;
        }

        tmp = birthday.subSequence(6, 8);
        try {
            if (tmp != null) {
                day = Integer.parseInt(tmp.toString());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (day < 1 || day > 31) {
            return false;
        }

        int target = 18;
        // Age is first taken from years alone; at exactly 18 the month decides, then the day. With
        // current month 5 and day 10, a birth on month 5 day 11 gives false and day 10 gives true,
        // so the 18th birthday itself counts.
        int currAge = currYear - year;
        if (currAge > target) {
            return true;
        } else if (currAge < target) {
            return false;
        } else {
            if (currMonth > month) {
                return true;
            } else if (currMonth < month) {
                return false;
            } else {
                return currDay >= day;
            }
        }

    }
}
