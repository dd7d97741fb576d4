package com.calsanix.aaplichwadi.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Asks for a Play Store review once the user has done enough searches. The count and whether the
 * review was asked for are kept in the AAPLI_CHAWADI_PREF preferences, so the review is asked for
 * once only.
 */
public class Appirater {

    private static final int EVENTS_UNTIL_PROMPT = 3;
    private static final String SIGNIFICANT_EVENTS = "significant_events";
    private static final String REVIEW_ASKED = "review_asked";

    public static void significantEvent(Context context, Activity activity) {
        SharedPreferences preferences = context.getSharedPreferences(CommonData.AAPLI_CHAWADI_PREF, Context.MODE_PRIVATE);
        preferences.edit().putInt(SIGNIFICANT_EVENTS, preferences.getInt(SIGNIFICANT_EVENTS, 0) + 1).apply();
    }

    public static void showInAppReview(Context context, final Activity activity) {
        SharedPreferences preferences = context.getSharedPreferences(CommonData.AAPLI_CHAWADI_PREF, Context.MODE_PRIVATE);
        if (preferences.getBoolean(REVIEW_ASKED, false) || preferences.getInt(SIGNIFICANT_EVENTS, 0) < EVENTS_UNTIL_PROMPT) {
            return;
        }
        preferences.edit().putBoolean(REVIEW_ASKED, true).apply();
        final ReviewManager reviewManager = ReviewManagerFactory.create(context);
        reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // Without the Play Store the request fails, and no review is shown.
                if (task.isSuccessful()) {
                    reviewManager.launchReviewFlow(activity, task.getResult());
                }
            }
        });
    }
}
