package sh.lilith.lilithchat.pojo;

/**
 * Immutable outcome of a captcha: a success flag and a token, both fixed at construction.
 */
public class CaptchaResult {
    public final boolean success;
    public final String token;

    public CaptchaResult(boolean success, String token) {
        this.success = success;
        this.token = token;
    }
}
