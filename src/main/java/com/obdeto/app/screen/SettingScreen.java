/*
 * Settings screen whose buttons open the help and terms screens, a contact email, the store page,
 * a share message, a logout confirmation and a toggle for read-to-me highlighting. Each screen
 * button routes through onClick, which plays a click sound and switches on the view id. Logout
 * first shows a popup built once on demand; confirming it stores an empty user id, reinitialises
 * the database and the book and voice managers, and starts LoginScreen in a new task. Outside
 * activities are launched through MyStartActivity, which reports a missing handler instead of
 * throwing.
 */
package com.obdeto.app.screen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdeto.app.App;
import com.obdeto.app.AppSettings;
import com.obdeto.app.R;
import com.obdeto.app.helper.MySQLiteHelper;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.manager.VoiceRecordManager;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.MiscUtils;

import java.util.Locale;

public class SettingScreen extends IPActivity implements View.OnClickListener {

	private final static String TAG = "SettingScreen";
	private Button buttonHelp;
	private ImageView imagePoo;
	private ImageView imagePoo2;
	private Button buttonTerm;
	private Button mHighlightingButton;
	/**
	 * Built once by initPopup; a non-null mPopupView means the popup already exists and is reused.
	 */
	private PopupWindow mPopup;
	private View mPopupView;

	private TextView userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_settings);
		buttonHelp = (Button) this.findViewById(R.id.btn_help);
		buttonHelp.setOnClickListener(this);
		this.findViewById(R.id.btn_rate).setOnClickListener(this);
		this.findViewById(R.id.btn_share).setOnClickListener(this);
		buttonTerm = (Button) this.findViewById(R.id.btn_term);
		buttonTerm.setOnClickListener(this);
		this.findViewById(R.id.btn_contact).setOnClickListener(this);
		this.findViewById(R.id.btn_library).setOnClickListener(this);
		this.findViewById(R.id.btn_logout).setOnClickListener(this);
		imagePoo = (ImageView) findViewById(R.id.image_poo);
		imagePoo2 = (ImageView) findViewById(R.id.image_poo2);
		mHighlightingButton = ((Button) this.findViewById(R.id.btn_highlighting));
		userName = (TextView) this.findViewById(R.id.user_name);
		mHighlightingButton.setOnClickListener(this);

		viewsAccordingToFlavors();
		// Runs after viewsAccordingToFlavors, so the background chosen from the highlighting
		// setting replaces the yellow one set there.
		updateHighlightingButtonView();
		userName.setText(AppSettings.getUserName());
	}

	private void viewsAccordingToFlavors() {
	
			imagePoo.setVisibility(View.VISIBLE);
			imagePoo2.setVisibility(View.VISIBLE);
		
		mHighlightingButton.setBackground(getResources().getDrawable(R.drawable.btn_long_yellow));

	}

	/**
	 * Returns false when no activity can handle the intent, so callers can fall back or show a
	 * toast instead of crashing.
	 */
	private boolean MyStartActivity(Intent aIntent) {
		try {
			startActivity(aIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	private void initPopup() {
		if (mPopupView != null) {
			return;
		}

		mPopupView = LayoutInflater.from(this).inflate(R.layout.popup_logout_confirm, null, false);
		// Width and height come from dimension resources in pixels; the popup is touchable but not
		// outside-touchable.
		mPopup = new PopupWindow(mPopupView, getResources().getDimensionPixelSize(R.dimen.logout_popup_width), getResources().getDimensionPixelSize(R.dimen.logout_popup_height));

		mPopup.setOutsideTouchable(false);
		mPopup.setTouchable(true);
		mPopup.setContentView(mPopupView);

		mPopupView.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MiscUtils.playButtonClickSound();
				mPopup.dismiss();
			}
		});

		mPopupView.findViewById(R.id.btn_logout_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is dismissed before logout, which clears the task that holds this
				// activity.
				mPopup.dismiss();
				logout();
			}
		});
		
		mPopupView.findViewById(R.id.rlrootlogout).setBackground(getResources().getDrawable(R.drawable.bkg_white_box_brown_curve_border));
		TextView tvlogoutmsg = (TextView) mPopupView.findViewById(R.id.tvlogoutmsg);
		// The cast requires the message view's parent to be a RelativeLayout, and the changed
		// params must be set back on the view to take effect.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvlogoutmsg.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tvlogoutmsg.setLayoutParams(layoutParams);
		
	}

	/**
	 * Resets the database and both managers before LoginScreen starts; NEW_TASK with CLEAR_TASK
	 * removes every activity in the current task, so Back cannot return here.
	 */
	private void logout() {
		AppSettings.setUserId("");
		MySQLiteHelper.reinitializeDb();
		BookManager.reinitialize();
		VoiceRecordManager.reinitialize();
		Intent intent = new Intent(this, LoginScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private void onLogoutClicked() {
		initPopup();
		// mPopup is null until initPopup runs, so that call must come first; the popup is centred
		// over the activity's content view.
		mPopup.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
	}

	private void updateHighlightingButtonView() {
		boolean highlighting = AppSettings.getHighlighting();
		if (highlighting) {
			mHighlightingButton.setBackgroundResource(R.drawable.btn_long_yellow);
			mHighlightingButton.setText(R.string.read_to_me_highlighting_on);
		} else {
			mHighlightingButton.setBackgroundResource(R.drawable.btn_long_grey_normal);
			mHighlightingButton.setText(R.string.read_to_me_highlighting_off);
		}
	}

	@Override
	public void onClick(View v) {
		MiscUtils.playButtonClickSound();

		// The intent declared in the btn_term case is scoped to the whole switch, so the contact
		// and share cases assign it rather than declaring their own.
		switch (v.getId()) {
		case R.id.btn_help: {
			Intent intent = new Intent(this, HelpScreen.class);
			startActivity(intent);
			break;
		}
		case R.id.btn_term:
			Intent intent = new Intent(this, ScreenTermOfUse.class);
			startActivity(intent);
			break;
		case R.id.btn_contact:
			String versioncode = "";

			try {
				// If the package lookup fails, the error is logged and versioncode keeps its
				// initial value in the message.
				versioncode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				IPLog.e(TAG, "Error", e);
			}

			String deviceLanguage = Locale.getDefault().getDisplayLanguage();
			String brand = android.os.Build.BRAND;
			String deviceModel = android.os.Build.DEVICE;
			String productModel = android.os.Build.PRODUCT;
			String display = android.os.Build.MODEL;
			int apiLevel = android.os.Build.VERSION.SDK_INT;
			String packageName = App.getAppContext().getPackageName();
			// The email_contact_content resource must take these eight values in this order:
			// version name, language, brand, device, product, model, API level and package name.
			String content = String.format(getString(R.string.email_contact_content), versioncode, deviceLanguage, brand, deviceModel, productModel, display, apiLevel, packageName);
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_contact_subject));
			intent.putExtra(Intent.EXTRA_TEXT, content);
			if (!MyStartActivity(Intent.createChooser(intent, "Send mail..."))) {
				Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.btn_rate:
			// The store app's market URI is tried first; if nothing handles it, the same intent is
			// pointed at the Play web page and tried again, and the toast shows only when both
			// fail. For a package name p, both URIs end in details?id=p.
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + App.getAppContext().getPackageName()));
			if (!MyStartActivity(marketIntent)) {
				marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
						+ App.getAppContext().getPackageName()));
				if (!MyStartActivity(marketIntent)) {
					Toast.makeText(this, "Could not open Android market, please install the market app.",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.btn_share:
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_share_subject));
			intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_share_content));
			if (!MyStartActivity(Intent.createChooser(intent, "Send mail..."))) {
				Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_library:
			finish();
			break;
		case R.id.btn_logout:
			onLogoutClicked();
			break;
		case R.id.btn_highlighting:
			// Flips the stored setting, then redraws the button so its background and label match
			// the new value.
			AppSettings.setHighlighting(!AppSettings.getHighlighting());
			updateHighlightingButtonView();
			break;
		}
	}
}
