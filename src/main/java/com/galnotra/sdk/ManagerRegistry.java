/*
 * Registry of optional managers created by reflection from fixed class names, keyed by type
 * constants 0 to 3. create builds one manager for a type or returns null when its class cannot be
 * loaded or instantiated. initManagers walks every type from FIRST_TYPE to LAST_TYPE through get
 * and calls onCreate on each non-null manager, so an absent class is skipped. attachActivity keeps
 * only a weak reference to the activity.
 */
package com.galnotra.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ManagerRegistry extends LazyRegistry<AbstractInvocable> {
    /**
     * FIRST_TYPE and LAST_TYPE bound the loop in initManagers; a new type must fall within them
     * and get a case in create.
     */
    public static final int FIRST_TYPE = 0;
    public static final int TYPE_GOOGLE_GAMES_LOGIN = 0;
    public static final int TYPE_Y3 = 1;
    public static final int TYPE_ABUSE_PREVENTION = 2;
    public static final int TYPE_D = 3;
    public static final int LAST_TYPE = TYPE_D;
    public WeakReference<Activity> activityRef;

    @Override
    public AbstractInvocable create(int type) {
        Class<?> clazz;
        try {
            switch (type) {
                case TYPE_D:
                    clazz = Class.forName("com.galnotra.sdk.d");
                    break;
                case TYPE_ABUSE_PREVENTION:
                    clazz = Class.forName("com.galnotra.sdk.domestic.abuse.AbusePreventionDialogManager");
                    break;
                case TYPE_GOOGLE_GAMES_LOGIN:
                    clazz = Class.forName("com.galnotra.sdk.base.strategy.login.google_games.GoogleGamesLoginManager");
                    break;
                case TYPE_Y3:
                    clazz = Class.forName("com.galnotra.sdk.GooglePlayReviewer");
                    break;
                default:
                    return null;
            }
            // Needs an accessible no-argument constructor; any reflection failure ends in null.
            return (AbstractInvocable) clazz.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public void initManagers() {
        for (int type = FIRST_TYPE; type <= LAST_TYPE; type++) {
            AbstractInvocable manager = (AbstractInvocable) get(type);
            if (manager != null) {
                manager.onCreate();
            }
        }
    }

    public void attachActivity(Activity activity) {
        super.onCreate();
        // The weak reference lets the activity be collected while the registry lives on.
        this.activityRef = new WeakReference<Activity>(activity);
    }
}
