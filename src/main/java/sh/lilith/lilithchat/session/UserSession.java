/*
 * Process-wide holder of the current user, created lazily on first getInstance. setUserId replaces
 * the user with a fresh UserInfo2 that carries only the uid; getUser returns null until setUserId
 * has been called.
 */
package sh.lilith.lilithchat.session;

import sh.lilith.lilithchat.pojo.UserInfo2;

/**
 * Local temporary session holder.
 */
public class UserSession {

    private static UserSession instance;

    public static UserSession getInstance() {
        if (instance == null) {
            synchronized (UserSession.class) {
                if (instance == null) {
                    instance = new UserSession();
                }
            }
        }
        return instance;
    }

    private UserInfo2 user;

    public void setUserId(long id) {
        user = new UserInfo2();
        user.uid = id;
    }

    public UserInfo2 getUser() {
        return user;
    }

}
