/*
 * Pairs an Activity with a listener and an enum-valued type; the Activity is held through a
 * WeakReference, so getActivity returns null once it has been collected.
 */
package com.galnotra.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

public abstract class ActivityHolder<T,S  extends  Enum> {

    public WeakReference<Activity> activityRef;
    public T listener;
    public S type;

    public ActivityHolder(Activity activity,S type,T listener) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.listener = listener;
        this.type = type;
    }


    public Activity getActivity(){
        if (activityRef==null){
            return null;
        }
        return activityRef.get();
    }

    public void setListener(T listener){
        this.listener = listener;
    }

    public S getType(){
        return type;
    }
}
