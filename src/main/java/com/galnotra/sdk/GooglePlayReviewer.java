/*
 * Starts a Google Play in-app review for the Activity passed through invoke("appReviewer",
 * activity), and sends a broadcast carrying "type" 35 once that attempt ends. The request runs on
 * a new thread. ReviewFlowRunnable creates the ReviewManager and requests ReviewInfo,
 * ReviewTaskListener hands a successful result to showReviewFlow, and the launch listener there
 * sends the broadcast. A failed ReviewInfo request, or a failure to start the thread, sends the
 * same broadcast directly.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.galnotra.sdk.common.util.LLog;

public class GooglePlayReviewer extends AbstractInvocable {
    /**
     * Assigned by ReviewFlowRunnable.run on the worker thread and read later by showReviewFlow. It
     * stays null until a request has run, and each new request replaces it.
     */
    public ReviewManager reviewManager;

    private void startReviewRequest(Activity activity) {
        try {
            // The catch only covers creating and starting the thread; exceptions thrown inside run
            // happen on the worker thread and never reach it.
            new Thread(new ReviewFlowRunnable(activity)).start();
        } catch (Exception e) {
            openStoreFallback(activity);
            LLog.e("GooglePlayReviewerHelper", " >>> " + e.toString());
        }
    }

    private void showReviewFlow(final Activity activity, ReviewInfo reviewInfo) {
        // The listener does not look at the task's outcome, so it fires the same way whether the
        // flow was shown, skipped or failed.
        this.reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                GooglePlayReviewer.this.openStoreFallback(activity);
                LLog.d("GooglePlayReviewerHelper", "launchReviewFlow >>> onComplete");
            }
        });
    }

    private void openStoreFallback(Activity activity) {
        // The action string is derived from the application context, so only receivers registered
        // for that SDK-specific action get the "type" 35 extra.
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(activity.getApplicationContext()));
        intent.putExtra("type", 35);
        activity.sendBroadcast(intent);
    }

    @Override
    public Object invoke(String action, Object... params) {
        if ("appReviewer".equals(action) && params.length > 0) {
            // params[0] must be an Activity; any other type throws ClassCastException here.
            Activity activity = (Activity) params[0];
            if (activity != null) {
                startReviewRequest(activity);
            } else {
                LLog.d("GooglePlayReviewerManager", "activity is null");
            }
            return null;
        }
        // Other actions, and "appReviewer" with an empty params array, go to the base class.
        return super.invoke(action, params);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    public class ReviewFlowRunnable implements Runnable {
        private final Activity activity;

        public ReviewFlowRunnable(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            GooglePlayReviewer.this.reviewManager = ReviewManagerFactory.create(this.activity);
            GooglePlayReviewer.this.reviewManager.requestReviewFlow().addOnCompleteListener(new ReviewTaskListener());
        }

        public class ReviewTaskListener implements OnCompleteListener<ReviewInfo> {
            public ReviewTaskListener() {
            }

            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // When the request fails, no review UI is shown and the broadcast is sent at once.
                if (task.isSuccessful()) {
                    ReviewInfo result = task.getResult();
                    LLog.d("GooglePlayReviewerHelper", "task >>> " + result.toString());
                    GooglePlayReviewer.this.showReviewFlow(ReviewFlowRunnable.this.activity, result);
                    return;
                }
                GooglePlayReviewer.this.openStoreFallback(ReviewFlowRunnable.this.activity);
            }
        }
    }
}
