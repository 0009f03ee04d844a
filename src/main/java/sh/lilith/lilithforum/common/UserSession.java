/*
 * Single eagerly created holder of the current user's fields. All fields are public and mutable,
 * so every caller shares and overwrites the same values.
 */
package sh.lilith.lilithforum.common;

/**
 * The forum user given to LilithForum.login.
 */
public final class UserSession {

    private static final UserSession instance = new UserSession();

    public static UserSession getInstance() {
        return instance;
    }

    private UserSession() {
    }

    public String userId;
    public String token;
    public String nickname;
    public String channel;
    public long timestamp;
    public String language;
}
