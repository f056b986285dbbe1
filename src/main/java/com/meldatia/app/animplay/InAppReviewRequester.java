package com.meldatia.app.animplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Asks for a Play in-app review based on how many distinct calendar days the app has been opened.
 */
public class InAppReviewRequester {

    Context context;
    SharedPreferences sharedPreferences;

    private static final String LAST_OPEN_DATE_KEY = "IARR_LAST_OPEN_DATE";
    private static final String OPEN_DAYS_COUNT_KEY = "IARR_OPEN_DAYS_COUNT";
    private static final String LAST_REQUESTED_AT_COUNT_KEY = "IARR_LAST_REQUESTED_AT_COUNT";
    private static final String NUM_REQUESTS_KEY = "IARR_NUM_REQUESTS";
    private static final String REVIEW_REQUESTED_KEY = "IARR_REVIEW_REQUESTED";


    public InAppReviewRequester(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * With these values, the first request comes on the 3rd open day, and the next once the day
     * count exceeds the last request's count by more than 30. For example, a request on day 3
     * allows the next one on day 34.
     */
    public void requestReview() {
        this.requestForAppReview(
                3, // minimum # of days before requesting for review for very first time
                30, // minimum # of days before requesting for review after
                3, // maximum # of review requests
                false // do we still request even when rated once?
        );
    }

    // can only be called from an activity
    public void requestForAppReview(int initialDays, int repeatAfter, int maxRequests, boolean keepRequestingIfRated) {
        // request for an app review, counting each day the app is opened at most once

        String lastOpenDate = sharedPreferences.getString(LAST_OPEN_DATE_KEY, "");
        // The date is a local "yyyy-MM-dd" string, so opens are counted per local calendar day.
        String today = getToday();

        // avoid multiple times same day counts
        if (lastOpenDate.equals(today)) return;

        // The date is stored before any early return, so each day is counted exactly once even
        // when no review is requested.
        setPref(LAST_OPEN_DATE_KEY, today);
        int opendaysCount = sharedPreferences.getInt(OPEN_DAYS_COUNT_KEY, 0);
        ++opendaysCount;
        setPref(OPEN_DAYS_COUNT_KEY, opendaysCount);


        if (keepRequestingIfRated || opendaysCount < initialDays) return;

        int requestCount = sharedPreferences.getInt(NUM_REQUESTS_KEY, 0);
        // if the max number of requests is reached, then return
        if (maxRequests > 0 && requestCount >= maxRequests) return;


        boolean shouldStart = false;

        // can show it on the open day that reaches initialDays
        if (opendaysCount == initialDays) shouldStart = true;
            // if repeatAfter > 0, and if max requests is not done
        else if (repeatAfter > 0 && opendaysCount - sharedPreferences.getInt(LAST_REQUESTED_AT_COUNT_KEY, 0) > repeatAfter)
            shouldStart = true;

        if (!shouldStart) return;


        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        int finalOpendaysCount = opendaysCount;
        // The counters are written only when requestReviewFlow succeeds. If the first attempt
        // fails, the repeat rule compares against 0, so the next try comes on open day 31.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();

                setPref(LAST_REQUESTED_AT_COUNT_KEY, finalOpendaysCount);
                setPref(NUM_REQUESTS_KEY, requestCount + 1);

                // The context passed to the constructor must be an Activity, or this cast throws.
                Task<Void> flow = manager.launchReviewFlow((Activity)context, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });
            }
        });

    }


    private static String getToday() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(Calendar.getInstance().getTime());
    }

    private void setPref(String pref, int value) {
        SharedPreferences.Editor prefsPrivateEditor = sharedPreferences.edit();
        prefsPrivateEditor.putInt(pref, value);
        prefsPrivateEditor.commit();
    }

    private void setPref(String pref, Boolean value) {
        SharedPreferences.Editor prefsPrivateEditor = sharedPreferences.edit();
        prefsPrivateEditor.putBoolean(pref, value);
        prefsPrivateEditor.commit();
    }

    private void setPref(String pref, String value) {
        SharedPreferences.Editor prefsPrivateEditor = sharedPreferences.edit();
        prefsPrivateEditor.putString(pref, value);
        prefsPrivateEditor.commit();
    }

}
