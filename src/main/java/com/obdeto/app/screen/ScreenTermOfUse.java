/*
 * Shows the terms-of-use layout with two buttons: btn_back closes this screen and btn_library
 * opens StartScreenActivity.
 */
package com.obdeto.app.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdeto.app.R;
import com.obdeto.app.util.MiscUtils;

public class ScreenTermOfUse extends IPActivity implements View.OnClickListener {
	private TextView tvTermOfUse;
	private Button buttonLib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_term);
		tvTermOfUse = (TextView) this.findViewById(R.id.tvterm_of_user);
		buttonLib = (Button) this.findViewById(R.id.btn_library);
		buttonLib.setOnClickListener(this);

		this.findViewById(R.id.btn_back).setOnClickListener(this);

		viewsAccordingToFlavors();
	}

	/**
	 * The library button is made visible here, whatever visibility the layout gives it.
	 */
	private void viewsAccordingToFlavors() {

			buttonLib.setVisibility(View.VISIBLE);
	
	}

	@Override
	public void onClick(View v) {
		MiscUtils.playButtonClickSound();

		// StartScreenActivity is started without calling finish, so this screen stays in the back
		// stack beneath it.
		if (v.getId() == R.id.btn_library) {
			Intent intent = new Intent(this, StartScreenActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
