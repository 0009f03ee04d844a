/*
 * Maps fixed integer indexes to manager objects and groups some of them for pay and login lookups.
 * create builds the manager for one index, constructing two classes directly and loading the rest
 * by class name through reflection, so a manager whose class cannot be loaded or instantiated
 * yields null instead of an error. getLoginManagers and getPayManagers collect the non-null
 * results of get for their index arrays, and onCreateAll calls onCreate on every index from 0
 * through LAST_MANAGER_INDEX.
 */
package com.galnotra.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager center . creates and holds all managers by index
 */
public class ManagerCenter extends AbstractInvocableCenter {

    public static final String TAG = "ManagerCenter";

    // User
    public static final int USER_MANAGER = 0;
    /**
     * Has the same value 0, so it names the same slot as USER_MANAGER.
     */
    public static final int USER_MANAGER_ALIAS = USER_MANAGER;

    // Google play manager
    public static final int GOOGLE_PAY_MANAGER = 1;

    // version check
    public static final int LOCAL_MANAGER = 2;

    // playphone
    public static final int PLAYPHONE_PAY_MANAGER = 3;

    // facebook
    public static final int FACEBOOK_LOGIN_MANAGER = 4;

    // mycard
    public static final int MYCARD_PAY_MANAGER = 5;

    // GG login
    public static final int GOOGLE_GAMES_LOGIN_MANAGER = 6;

    // anti-addiction
    public static final int ABUSE_PREVENTION_MANAGER = 7;

    // Samsung Pay
    public static final int SAMSUNG_PAY_MANAGER = 8;

    // vip
    public static final int VIP_RED_POINT_MANAGER = 9;

    // common
    public static final int COMMON_MANAGER = 10;

    // status code
    public static final int SERVER_ERROR_CODE_MANAGER = 11;

    //阿里诊断上报
    public static final int ALI_REPORT_DIAGNOSE_MANAGER = 12;

    /**
     * onCreateAll loops up to this value inclusive, so it must be raised when a higher index is
     * added, or the new manager never gets onCreate.
     */
    public static final int LAST_MANAGER_INDEX = 12;

    // manager with the same type
    public static int[] PAY_MANAGER_INDEXES = new int[]{GOOGLE_PAY_MANAGER, PLAYPHONE_PAY_MANAGER, MYCARD_PAY_MANAGER, SAMSUNG_PAY_MANAGER};

    /**
     * Both index arrays are public and not final; the getters below guard against either being
     * replaced with null or an empty array.
     */
    public static int[] LOGIN_MANAGER_INDEXES = new int[]{FACEBOOK_LOGIN_MANAGER};

    @Override
    public AbstractInvocable create(int index) {
        // Every case either returns a manager or breaks to the final null; the catch blocks also
        // take a ClassCastException when a loaded class is not an AbstractInvocable.
        switch (index) {
            case VIP_RED_POINT_MANAGER:
                try {
                    // newInstance needs an accessible no-argument constructor; without one the
                    // exception is caught and null is returned.
                    Class<?> cls = Class.forName("com.galnotra.sdk.base.vip.VipRedPointManager");
                    return (AbstractInvocable) cls.newInstance();
                } catch (Exception e) {
                }
                break;
            case FACEBOOK_LOGIN_MANAGER:
                try {
                    Class<?> cls = Class.forName("com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginManager");
                    return (AbstractInvocable) cls.newInstance();
                } catch (Exception e) {
                }
                break;
            // These two are constructed directly rather than loaded by name.
            case USER_MANAGER:
                try {
                    return new UserManager();
                } catch (Exception e) {
                }
                break;
            case GOOGLE_PAY_MANAGER:
                try {
                    Class<?> cls = Class
                            .forName("com.galnotra.sdk.base.strategy.pay.google.GooglePayManager");
                    return (AbstractInvocable) cls.newInstance();
                } catch (Exception e) {
                }
                break;
            case PLAYPHONE_PAY_MANAGER:
                try {
                    Class<?> cls = Class
                            .forName("com.galnotra.sdk.base.strategy.pay.playphone.PlayPhonePayManager");
                    return (AbstractInvocable) cls.newInstance();
                } catch (Exception e) {
                }
                break;
            case LOCAL_MANAGER:
                try {
                    return new VersionCheckManager();
                } catch (Exception e) {
                }
                break;
            case MYCARD_PAY_MANAGER:
                try {
                    Class<?> cls = Class
                            .forName("com.galnotra.sdk.base.strategy.pay.mycard.MyCardPayManager");
                    return (AbstractInvocable) cls.newInstance();
                } catch (Exception e) {
                }
                break;
            case GOOGLE_GAMES_LOGIN_MANAGER:
                try {
                    Class<?> cls = Class.forName("com.galnotra.sdk.base.strategy.login.google_games.GoogleGamesLoginManager");
                    return (AbstractInvocable) cls.newInstance();
                } catch (Exception e) {
                }
                break;
            case ABUSE_PREVENTION_MANAGER:
                try {
                    Class<?> cls = Class.forName("com.galnotra.sdk.domestic.abuse.AbusePreventionManager");
                    return (AbstractInvocable) cls.newInstance();
                } catch (Exception e) {
                }
                break;
            case SAMSUNG_PAY_MANAGER:
                try {
                    Class<?> cls = Class.forName("com.galnotra.sdk.base.strategy.pay.samsung.SamsungPayManager");
                    return (AbstractInvocable) cls.newInstance();
                } catch (Exception e) {
                }
                break;
            case SERVER_ERROR_CODE_MANAGER:
                try {
                    Class<?> cls = Class.forName("com.galnotra.sdk.abroad.manager.ServerErrorCodeManager");
                    return (AbstractInvocable) cls.newInstance();
                } catch (Exception e) {
                }
                break;
            case COMMON_MANAGER:
                try {
                    Class<?> cls = Class.forName("com.galnotra.sdk.e");
                    return (AbstractInvocable) cls.newInstance();
                } catch (Exception e) {
                }
                break;
            case ALI_REPORT_DIAGNOSE_MANAGER:
                try {
                    Class<?> cls = Class.forName("com.galnotra.sdk.base.report.ali.AliReportDiagnoseManager");
                    return (AbstractInvocable) cls.newInstance();
                } catch (Exception e) {
                }
                break;
            // Unknown indexes, negative ones included, also give null.
            default:
                break;
        }
        return null;
    }

    public List<AbstractInvocable> getLoginManagers() {
        List<AbstractInvocable> managers = new ArrayList<>();
        // Managers come back in array order, skipping indexes for which get returns null.
        if (LOGIN_MANAGER_INDEXES != null && LOGIN_MANAGER_INDEXES.length > 0) {
            AbstractInvocable invocable;
            for (int index : LOGIN_MANAGER_INDEXES) {
                invocable = get(index);
                if (invocable != null)
                    managers.add(invocable);
            }
        }
        return managers;
    }

    public List<AbstractInvocable> getPayManagers() {
        List<AbstractInvocable> managers = new ArrayList<>();
        if (PAY_MANAGER_INDEXES != null && PAY_MANAGER_INDEXES.length > 0) {
            AbstractInvocable invocable;
            for (int index : PAY_MANAGER_INDEXES) {
                invocable = get(index);
                if (invocable != null)
                    managers.add(invocable);
            }
        }
        return managers;
    }

    /**
     * Notify all manager to create
     */
    public void onCreateAll() {
        for (int i = USER_MANAGER; i <= LAST_MANAGER_INDEX; i++) {
            // Each non-null manager must implement Lifecycle; the cast is outside any try, so one
            // that does not throws ClassCastException and stops the loop.
            Lifecycle lifecycle = (Lifecycle) get(i);
            if (lifecycle != null) {
                lifecycle.onCreate();
            }
        }
    }
}
