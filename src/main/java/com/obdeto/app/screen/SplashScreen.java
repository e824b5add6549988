/*
 * Shows a splash screen whose percent bar advances on a static handler tick while the level list
 * and each level's book list are fetched. It moves on to the start screen once loading and an
 * optional server message dialog are both done. onCreate sends the first tick, starts the level
 * request and loads a message page into a WebView. The network callbacks raise mMaxProgress, which
 * caps how far the tick lets mProgress climb. Handler messages carry the activity in msg.obj, and
 * navigation happens once, only when progress has reached 100, the page has finished loading and
 * the message dialog is not open.
 */
package com.obdeto.app.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdeto.app.AppSettings;
import com.obdeto.app.R;
import com.obdeto.app.control.IPCPercentView;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.manager.ServiceManager;
import com.obdeto.app.model.service.BookListResult;
import com.obdeto.app.model.service.LevelListResult;
import com.obdeto.app.util.IPLog;

import java.util.Date;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashScreen extends IPActivity {
    private static final String TAG = "SplashScreen";

    /**
     * Message codes understood only by the switch in mHandler; each message carries the activity
     * as its obj.
     */
    private static final int MSG_INCREASE_PROGRESS = 1;
    private static final int MSG_SHOW_ADJUST_DAY = 2;
    private static final int MSG_SHOW_OFFLINE_ERROR = 3;
    private static final int MSG_SHOW_OFFLINE_WARNING = 4;
    private static final int MSG_DIALOG_CLOSED = 5;
    private static final int MSG_DIALOG_URL_LOADED = 6;
    private static final int MSG_DIALOG_URL_FAILED = 7;

    /**
     * PROGRESS_LEVEL is the ceiling set when the level list arrives, and PROGRESS_BOOKS is split
     * evenly across the levels, so after every book callback the ceiling is 30 + 71 = 101, just
     * past the 100 at which loading can end.
     */
    private static final float PROGRESS_BOOKS = 71;
    private static final int PROGRESS_LEVEL = 30;
    /**
     * Tick delay in milliseconds: 100 ticks take at least about 3 seconds, and the first tick is
     * sent after 30 / 10 = 3 ms.
     */
    private static int SPLASH_TIME_OUT = 30;


    private RelativeLayout rlRoot;
    private LinearLayout llDialog;
    private ImageView ivSpalshTitle;
    private ImageView ivLabel;
    private IPCPercentView mPercentView;
    /**
     * mMaxProgress is the ceiling raised by the network callbacks; mProgress is the shown value,
     * stepped by one per tick while below the ceiling, so it can pass a fractional ceiling by less
     * than one (47 < 47.75 gives 48).
     */
    private float mMaxProgress = 0, mProgress = 0;
    /**
     * Level count from the last successful level list; each book callback divides by it.
     */
    private int mTotalLevel = 0;

    /**
     * Message dialog state: loading stays true until the first page-finished message, error is set
     * by any WebView error, open is true while the dialog is visible, shown keeps it to one
     * appearance, and activity_finished keeps navigation to one time.
     */
    private boolean popupDialog_error = false;
    private boolean popupDialog_loading = true;
    private boolean popupDialog_open = false;
    private boolean popupDialog_shown = false;
    private boolean activity_finished = false;

    /**
     * Builder whose view is the message WebView and whose Close button reports back; the handler
     * shows it.
     */
    private AlertDialog.Builder alert;


    /**
     * Adds a level's share of progress whether or not the request succeeds, so one failed level
     * does not stall the bar; only success hands the result to BookManager with this level's id.
     */
    private class BookListCallback implements Callback<BookListResult> {
        private String levelId;

        public BookListCallback(String _levelId) {
            levelId = _levelId;
        }

        @Override
        public void failure(RetrofitError error) {
            // Example: with 4 levels each callback adds 71 / 4 = 17.75.
            mMaxProgress += PROGRESS_BOOKS / mTotalLevel;
            IPLog.e(TAG, "Fail to get BookList", error);
        }

        @Override
        public void success(BookListResult result, Response response) {
            mMaxProgress += PROGRESS_BOOKS / mTotalLevel;
            BookManager.getInstance().processBook(result, levelId);
        }
    }

    private class LevelListCallback implements Callback<LevelListResult> {
        /**
         * Chooses by how long ago the last successful update was stored: past 45 days, a dialog
         * that exits; past 30 days, a warning; otherwise it continues offline.
         */
        @Override
        public void failure(RetrofitError error) {
            IPLog.e(TAG, "Fail to get LevelList", error);
            Date now = new Date();

            // Example: 40 days since the last update gives the warning, 50 days the error, and 10
            // days sets the ceiling straight to 100.
            long noCache = 45 * DateUtils.DAY_IN_MILLIS;
            long userWarning = 30 * DateUtils.DAY_IN_MILLIS;

            if (now.getTime() - AppSettings.getLastUpdated().getTime() > noCache) {
                IPLog.d(TAG, "last time " + AppSettings.getLastUpdated().toString() + " device time "
                        + now.toString() + " diff " + (now.getTime() - AppSettings.getLastUpdated().getTime()));
                mHandler.sendMessage(Message.obtain(mHandler, MSG_SHOW_OFFLINE_ERROR, SplashScreen.this));
            } else if (now.getTime() - AppSettings.getLastUpdated().getTime() > userWarning) {
                IPLog.d(TAG, "last time " + AppSettings.getLastUpdated().toString() + " device time "
                        + now.toString() + " diff1 " + (now.getTime() - AppSettings.getLastUpdated().getTime()));
                mHandler.sendMessage(Message.obtain(mHandler, MSG_SHOW_OFFLINE_WARNING, SplashScreen.this));
            } else {
                // With a recent enough update the ceiling jumps to 100 and no book lists are
                // requested.
                mMaxProgress = 100;
            }
        }

        @Override
        public void success(LevelListResult result, Response response) {
            Date now = new Date();
            long timeDiff = 7 * DateUtils.DAY_IN_MILLIS;
            // Checks both directions, so a device clock 8 days ahead of or behind the server date
            // triggers the dialog.
            if (Math.abs(now.getTime() - result.getServerDate().getTime()) > timeDiff) {
                IPLog.d(TAG, "server time " + result.getServerDate().toString() + " device time " + now.toString());
                mHandler.sendMessage(Message.obtain(mHandler, MSG_SHOW_ADJUST_DAY, SplashScreen.this));
                // Returning leaves the ceiling where it was, so the bar stops behind the dialog,
                // whose OK exits the process.
                return;
            } else {
                // Stores the server date and the device's current time only when the clocks agree;
                // failure later measures the offline age from this stored time.
                AppSettings.setServerTime(result.getServerDate());
                AppSettings.setLastUpdated(new Date());
            }

            BookManager.getInstance().processLevel(result);

            mMaxProgress = PROGRESS_LEVEL;
            // Set before the requests go out because each BookListCallback divides by it.
            mTotalLevel = result.mLevels.size();
            for (LevelListResult.Level l : result.mLevels) {
                ServiceManager.getInstance().getBookList(AppSettings.getUserId(), l.mId, new BookListCallback(l.mId));
            }
        }
    }


    /**
     * One static handler serves every instance; all state it changes lives on the activity passed
     * in msg.obj.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INCREASE_PROGRESS: {

                    SplashScreen t = (SplashScreen) msg.obj;
                    // Stepping only while below the ceiling makes the bar wait for the network.
                    if (t.mProgress < t.mMaxProgress) {
                        t.mProgress++;
                    }

                    // The check runs after the step so that reaching 100 is acted on in the same
                    // tick.
                    checkLoadingProgress(msg);

                    // Rescheduling stops once progress passes 100 or the activity is finishing;
                    // after that, a waiting navigation can still be triggered by the page-loaded
                    // or dialog-closed messages.
                    if (t.mProgress <= 100 && !t.isFinishing()) {
                        t.mPercentView.setPercentage(t.mProgress);
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INCREASE_PROGRESS, t), SPLASH_TIME_OUT);
                    }
                    break;
                }
                // Not cancelable; OK finishes the activity and ends the process.
                case MSG_SHOW_ADJUST_DAY: {
                    final SplashScreen t = (SplashScreen) msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(t);
                    builder.setMessage(R.string.adjust_your_date);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            t.finish();
                            System.exit(0);
                        }
                    });
                    builder.show();
                    break;
                }
                case MSG_SHOW_OFFLINE_ERROR: {
                    final SplashScreen t = (SplashScreen) msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(t);
                    builder.setMessage(R.string.offline_error);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            t.finish();
                            System.exit(0);
                        }
                    });
                    builder.show();
                    break;
                }
                // OK raises the ceiling to 100, so the still-running ticks carry the bar to
                // completion.
                case MSG_SHOW_OFFLINE_WARNING: {
                    final SplashScreen t = (SplashScreen) msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(t);
                    builder.setMessage(R.string.offline_warning);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            t.mMaxProgress = 100;
                        }
                    });
                    builder.show();
                    break;
                }
                // Closing the message dialog may be the last thing blocking navigation.
                case MSG_DIALOG_CLOSED: {
                    checkLoadingProgress(msg);
                    break;
                }

                case MSG_DIALOG_URL_LOADED: {
                    IPLog.i(TAG, "LOADING_URL : FINISHED LOADING");
                    openDialogOrCheckLoadingProgress(msg);

                    break;
                }

                case MSG_DIALOG_URL_FAILED: {
                    IPLog.i(TAG, "LOADING_URL : RECEIVED ERROR");
                    SplashScreen t = (SplashScreen) msg.obj;
                    // With the error flag set, the next page-finished message skips the dialog and
                    // only checks progress.
                    t.popupDialog_error = true;
                    break;
                }
            }


            super.handleMessage(msg);
        }

        public void openDialogOrCheckLoadingProgress(Message msg) {
            SplashScreen t = (SplashScreen) msg.obj;
            // Acts only on the first page-finished message; pages loaded later in the same WebView
            // do not reopen the dialog.
            if (t.popupDialog_loading == true) {
                t.popupDialog_loading = false;
                if (t != null && !t.popupDialog_open && !t.popupDialog_loading && !t.popupDialog_shown && !t.popupDialog_error)
                {
                    // Once the dialog is open, navigation waits until Close clears
                    // popupDialog_open.
                    t.alert.show();
                    t.popupDialog_open = true;
                    t.popupDialog_shown = true;

                } else {
                    // A failed page load skips the dialog and lets loading end without it.
                    checkLoadingProgress(msg);
                }
            }
        }


        public void checkLoadingProgress(Message msg) {
            // Ignores messages whose obj is not the activity.
            if (!(msg.obj instanceof SplashScreen)) return;
            SplashScreen t = (SplashScreen) msg.obj;
            if (t != null && t.mProgress >= 100 && !t.popupDialog_open && !t.popupDialog_loading && !t.activity_finished) {
                // Set before starting the next screen so later ticks or dialog messages cannot
                // launch it twice.
                t.activity_finished = true;
                IPLog.i(TAG, "LOADING_URL : FINISH ACTIVITY : " + msg.what);
                Intent i = new Intent(t, StartScreenActivity.class);
                t.startActivity(i);
                t.finish();
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These defaults are sent if the package lookup fails.
        String language = "unknown";
        String appVersion = "unknown";

        super.onCreate(savedInstanceState);

        // Without a user id or server locations the app goes to the login screen; returning skips
        // the tick, the requests and the message dialog.
        if (AppSettings.getUserId() == null || AppSettings.getUserId().isEmpty()
                || AppSettings.getServerLocation() == null || AppSettings.getAnalyticsServerLocation() == null) {

            startActivity(new Intent(this, LoginScreen.class));
            finish();
            return;

        } else {

            setContentView(R.layout.activity_splash);
            // Set flavor server
            ServiceManager.getInstance().setServer(AppSettings.getServerLocation(),
                    AppSettings.getAnalyticsServerLocation());
            mPercentView = (IPCPercentView) findViewById(R.id.splash_screen_percent_view);
            rlRoot = (RelativeLayout) findViewById(R.id.rlSplashRoot);
            ivSpalshTitle = (ImageView) findViewById(R.id.ivSplashTitle);
            ivLabel = (ImageView) findViewById(R.id.iv_label);


            // First tick; each tick schedules the next.
            mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INCREASE_PROGRESS, this), SPLASH_TIME_OUT / 10);

            viewsAccordingToFlavors();

            BookManager.getInstance().getAllBooks();
            ServiceManager.getInstance().getLevelList(AppSettings.getUserId(), new LevelListCallback());
        }


        // The builder gets its WebView and Close button below; the handler shows it later.
        alert = new AlertDialog.Builder(this);
        Dialog dialog = alert.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        String osVersion = Build.VERSION.RELEASE;
        String packageName = this.getPackageName();
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(
                    packageName, 0);
            appVersion = pInfo.versionName;
            language = Locale.getDefault().getDisplayLanguage();
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        // The message request carries the user id, app version, display language and OS release as
        // query parameters.
        String messageUrl = "https://demo.lms-host.example/lms/book_club/showMessage.pdo?user_id=" + AppSettings.getUserId() + "&version=" + appVersion + "&language=" + language + "&androidos=" + osVersion;
        IPLog.i(TAG, "LOADING_URL : " + messageUrl);


        // The WebView is not placed in the layout; it loads in parallel with the book requests and
        // appears only inside the dialog.
        WebView wv = new WebView(SplashScreen.this);
        wv.loadUrl(messageUrl);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // Sent on every page finish; the handler acts only on the first.
                mHandler.sendMessage(Message.obtain(mHandler, MSG_DIALOG_URL_LOADED, SplashScreen.this));
            }

            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse) {

                IPLog.i(TAG, "LOADING_URL : HTTP ERROR ");
                // HTTP errors and both forms of load error all mark the dialog as failed.
                mHandler.sendMessage(Message.obtain(mHandler, MSG_DIALOG_URL_FAILED, SplashScreen.this));

            }


            public void onReceivedError(WebView view, WebResourceRequest req,
                                        WebResourceError rerr) {

                IPLog.i(TAG, "LOADING_URL : ERROR(a) :  " + rerr.toString());
                mHandler.sendMessage(Message.obtain(mHandler, MSG_DIALOG_URL_FAILED, SplashScreen.this));
            }

            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                IPLog.i(TAG, "LOADING_URL : ERROR(b) :  " + description + " : " + Integer.toString(errorCode));
                mHandler.sendMessage(Message.obtain(mHandler, MSG_DIALOG_URL_FAILED, SplashScreen.this));

            }


        });
        alert.setView(wv);
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The open flag is cleared before the message is sent so the progress check sees
                // the dialog closed.
                dialog.dismiss();
                popupDialog_open = false;
                mHandler.sendMessage(Message.obtain(mHandler, MSG_DIALOG_CLOSED, SplashScreen.this));
            }
        });

    }


    /**
     * Hides the label, sets the screen background color and shows the title image.
     */
    private void viewsAccordingToFlavors() {
        ivLabel.setVisibility(View.GONE);
        rlRoot.setBackgroundColor(getResources().getColor(R.color.screen_bkg_color));
        ivSpalshTitle.setVisibility(View.VISIBLE);
    }
}
