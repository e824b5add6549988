package com.obdeto.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (see README): Robolectric is its host. It launches the manifest's launcher activity
 * against the stand-in school server, follows the screen it opens, prints the screen's texts and saves
 * a screenshot as target/screen.png. With -Dstart.signin=true it signs in with the shipped
 * user first and shows the bookshelf.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppDriver {

	@Test
	public void start() throws Exception {
		// The sign-in happens only if the property is "true" (in any case); otherwise the login
		// screen is shown.
		Activity screen = Boolean.getBoolean("start.signin") ? LoginTest.signIn() : LoginTest.loginScreen();
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(root);
		// The screen must already be laid out: a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory. The target directory must exist, because
		// FileOutputStream does not create it.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// Views that are hidden, or gone, are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
