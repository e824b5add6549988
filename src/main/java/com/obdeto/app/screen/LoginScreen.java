/*
 * Signs the user in. It fetches the list of server locations asynchronously, shows their names in
 * a spinner, and checks the entered username and password against the selected server. Until the
 * location request succeeds mServers is null, so both buttons do nothing beyond an alert. A
 * successful activation stores the user id and the server and analytics URLs, reinitializes the
 * local database and hands over to the splash screen. Any other outcome shows an alert and leaves
 * the form editable.
 */
package com.obdeto.app.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdeto.app.App;
import com.obdeto.app.AppSettings;
import com.obdeto.app.R;
import com.obdeto.app.helper.MySQLiteHelper;
import com.obdeto.app.manager.ServiceManager;
import com.obdeto.app.model.service.ActivationResult;
import com.obdeto.app.model.service.ListServerLocations;
import com.obdeto.app.model.service.ServerLocation;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Login Screen to log on the app.
 */
public class LoginScreen extends IPActivity implements View.OnClickListener {
	private static final String TAG = "LoginScreen";

	private EditText mUsername, mPassword;
	private Spinner mLocations;
	private TextView tvLocation,tvUserName,tvPassword,tvDiscription;
	private RelativeLayout layoutLoginRoot;

	private ImageView ivBottomLogo;

	/**
	 * Kept parallel to the spinner's entries: index i of this list is the spinner's item i, which
	 * getCurrentSelectedServer relies on.
	 */
	private List<ServerLocation> mServers;
	
    private boolean isLogging = false;

	private static final int MSG_UPDATE_SERVERS = 1;

	private static Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_SERVERS:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IPLog.d(this.getClass().getSimpleName(), "onCreate density " + App.getAppContext().getResources().getDisplayMetrics().density);

		setContentView(R.layout.login_screen);

		findViewById(R.id.btn_forgot).setOnClickListener(this);
		findViewById(R.id.btn_go).setOnClickListener(this);

		ivBottomLogo = (ImageView) findViewById(R.id.iv_bottom_logo);
		mUsername = (EditText) findViewById(R.id.text_username);
		mUsername.setTypeface(AppSettings.getAppTypeface(), Typeface.NORMAL);
		mPassword = (EditText) findViewById(R.id.text_password);
		mPassword.setTypeface(AppSettings.getAppTypeface(), Typeface.NORMAL);
		mLocations = (Spinner) findViewById(R.id.spinner_location);

		tvLocation = (TextView) findViewById(R.id.tv_location);
		tvUserName = (TextView) findViewById(R.id.tv_username);
		tvPassword = (TextView) findViewById(R.id.tv_password);
		tvDiscription = (TextView) findViewById(R.id.login_description);
		layoutLoginRoot = (RelativeLayout) findViewById(R.id.rlLoginRoot);

		// Runs once per onCreate. On failure the spinner stays empty and only a no-connection
		// alert is shown, with no retry here.
		ServiceManager.getInstance().getServerLocations(new Callback<ListServerLocations>() {
			@Override
			public void success(ListServerLocations listServerLocations, Response response) {
				IPLog.d(LoginScreen.TAG, "success " + response.toString() + " " + listServerLocations.mServers.size());
				for (ServerLocation s: listServerLocations.mServers) {
					IPLog.d(LoginScreen.TAG, "server " + s.mCode + " " + s.mName + " " + s.mUrl);
				}
				updateServer(listServerLocations.mServers);
			}

			@Override
			public void failure(RetrofitError error) {
				IPLog.d(LoginScreen.TAG, "failure " + error.getMessage());
				MiscUtils.alert(LoginScreen.this, R.string.no_connection);
			}
		});
		viewsAccordingToFlavors();
	}

	/**
	 * Sets a fixed visibility for the logo, the labels and the description, and sets the root
	 * background colour.
	 */
	private void viewsAccordingToFlavors() {
		ivBottomLogo.setVisibility(View.GONE);
		tvLocation.setVisibility(View.VISIBLE);
		tvPassword.setVisibility(View.VISIBLE);
		tvUserName.setVisibility(View.VISIBLE);
		tvDiscription.setVisibility(View.VISIBLE);
		layoutLoginRoot.setBackgroundColor(getResources().getColor(com.obdeto.app.R.color.screen_bkg_color));

	}

	public void updateServer(List<ServerLocation> servers) {
		mServers = servers;
		// Names are added in list order so that spinner positions line up with the entries of
		// mServers.
		List<String> serverNames = new ArrayList<String>();
		for (ServerLocation server: mServers) {
			serverNames.add(server.mName);
		}
		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, serverNames);
		mLocations.setAdapter(adapter);
	}

	/**
	 * Returns null before the locations load or when the server sent none; otherwise returns the
	 * entry at the spinner's selected position.
	 */
	private ServerLocation getCurrentSelectedServer() {
		if (mServers == null || mServers.size() == 0) {
			return null;
		}
		return mServers.get(mLocations.getSelectedItemPosition());
	}

	@Override
	public void onClick(View v) {
		MiscUtils.playButtonClickSound();
		switch (v.getId()) {
			case R.id.btn_forgot:
				// Forgot password opens the selected server's URL in a browser, or does nothing
				// while no location is known.
				if (getCurrentSelectedServer() == null) {
					return;
				}
				String url = getCurrentSelectedServer().mUrl;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				break;
			case R.id.btn_go:
				if (getCurrentSelectedServer() == null) {
					MiscUtils.alert(this, R.string.location_require);
					return;
				}
				IPLog.d(LoginScreen.TAG, "Go location " + getCurrentSelectedServer().mName);
				// The username is trimmed before the empty check, so spaces alone are rejected.
				// The password is compared untrimmed, so a password of only spaces passes.
				if (mUsername.getText().toString().trim().equals("")) {
					MiscUtils.alert(this, R.string.username_required);
				} else if (mPassword.getText().toString().equals("")) {
					MiscUtils.alert(this, R.string.password_required);
				} else {
					// The modal progress dialog stays up until one of the callbacks dismisses it.
					// The user name is stored before the server answers.
					final ProgressDialog pd = ProgressDialog.show(this, null, "Processing", true);
					AppSettings.setUserName(mUsername.getText().toString());
					ServiceManager.getInstance().setServer(getCurrentSelectedServer());
					ServiceManager.getInstance().activationUser(mUsername.getText().toString(),
							mPassword.getText().toString(), new Callback<ActivationResult>() {

								@Override
								public void success(ActivationResult activationResult, Response response) {
									IPLog.d(LoginScreen.TAG, "Login success " + activationResult.mStatus + " " + activationResult.mRemain + " " + activationResult.mId);
									pd.dismiss();
									// Only the status string "success" counts as a login. The
									// server selection is read again at this point, so the stored
									// URLs follow the spinner's item when the response arrives.
									if (activationResult.mStatus.equals("success")) {
										AppSettings.setUserId(activationResult.mId);
										AppSettings.setServerLocation(getCurrentSelectedServer().mUrl);
										AppSettings.setAnalyticsServerLocation(getCurrentSelectedServer().mAnalyticsUrl);
										// The database is reinitialized before the splash screen
										// starts, and this screen finishes so that Back cannot
										// return to it.
										MySQLiteHelper.reinitializeDb();
										Intent intent = new Intent(LoginScreen.this, SplashScreen.class);
										startActivity(intent);
										LoginScreen.this.finish();
									} else {
										MiscUtils.alert(LoginScreen.this, R.string.login_failed);
									}
								}

								@Override
								public void failure(RetrofitError error) {
									IPLog.d(LoginScreen.TAG, "Login failure " + error.getMessage());
									pd.dismiss();
									MiscUtils.alert(LoginScreen.this, R.string.login_error);
								}
							});
				}

				break;
		}
	}
}
