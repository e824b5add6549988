/*
 * Fetches statistics through ServiceManager and passes the server's list of code/value maps to a
 * caller-supplied callback. getStatistic then reads one value from that list by its code. One
 * shared instance is kept; reinitialize replaces it with a fresh one.
 */
package com.obdeto.app.manager;

import android.app.Activity;

import com.google.gson.internal.StringMap;
import com.obdeto.app.util.IPLog;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";
    private static AnalyticsManager mInstance = null;

    public static AnalyticsManager getInstance() {
        if (mInstance == null) {
            mInstance = new AnalyticsManager();
        }
        return mInstance;
    }

    public static void reinitialize() {
        mInstance = new AnalyticsManager();
    }

    public void getStatistics(Activity context, String code, StatisticsCallback callback) {
        ServiceManager.getInstance().getStatistics(code, new AnalyticsCallback(context, callback));
    }

    /**
     * Linear scan that returns the "value" of the first entry whose "code" matches, or "" if none
     * does; with entries {code "a", value "3"} and {code "b", value "7"}, code "b" gives "7". Each
     * entry must carry a String under "code", since equals is called on it.
     */
    public static String getStatistic(String code, ArrayList<StringMap> values) {
        for (StringMap e : values) {
            if (((String)e.get("code")).equals(code)) {
                return (String)e.get("value");
            }
        }
        return "";
    }

    private class AnalyticsCallback implements Callback<Object> {
        private Activity mContext;
        private StatisticsCallback mCallback;

        public AnalyticsCallback(Activity context, StatisticsCallback callback) {
            mContext = context;
            mCallback = callback;
        }

        /**
         * Only logs; the caller's StatisticsCallback is not called on failure.
         */
        @Override
        public void failure(RetrofitError error) {
            IPLog.e(TAG, "Fail to get Stats", error);
        }

        @Override
        public void success(Object result, Response response) {
            IPLog.d(TAG, response.toString());
            // Unchecked cast: the response body must already be a list of Gson string maps.
            ArrayList<StringMap> valueSet = (ArrayList<StringMap>)result;
            mCallback.OnStatisticsFetchComplete(valueSet);
        }
    }

    public interface StatisticsCallback {
        void OnStatisticsFetchComplete(ArrayList<StringMap> result);
    }
}
