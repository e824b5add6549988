/*
 * Tests the recording studio opened from the sample book's start screen. It covers naming a new
 * voice, recording pages, playing them back, saving on exit, reading with the saved voice, sharing
 * and deleting it. It also checks discarding unsaved voices, letting go of the microphone and
 * keeping a single default voice. The host has no microphone, so record copies a sample mp3 to the
 * output path the screen gave its MediaRecorder. The page files returned by record are later
 * checked to be gone after a delete or a discard. Every test starts from studio, which answers the
 * microphone permission request as the system would.
 */
package com.obdeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.obdeto.app.control.IPCRecordRow;
import com.obdeto.app.manager.VoiceRecordManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.VoiceRecord;
import com.obdeto.app.screen.BookStartScreen;
import com.obdeto.app.screen.MyStudioScreen;
import com.obdeto.app.screen.ReadingScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyVoicesTest extends AppDriver {
	/**
	 * The path is relative to the working directory the tests run in. record copies this file
	 * where the recorder's output would land.
	 */
	private static final File SOUND = new File("stubs/data/books/sample/page1.mp3");

	private static MyStudioScreen studio() throws Exception {
		BookStartScreen start = ShelfTest.bookStart();
		click(start, R.id.btn_my_voices);
		MyStudioScreen studio = (MyStudioScreen) next(start);
		// the host's part: the system asks for the microphone and the pupil allows it
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(studio).getLastRequestedPermission().requestedPermissions[0]);
		// The permission request is also queued as a started activity intent. Taking it off the
		// queue here means later getNextStartedActivity calls return the screen's own intents.
		shadowOf(studio).getNextStartedActivity();
		shadowOf(studio.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The grant is delivered by hand. The screen must stay open once it holds the permission.
		studio.onRequestPermissionsResult(200, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertFalse(studio.isFinishing());
		return studio;
	}

	/**
	 * Presses a new-voice button, writes the name into the first EditText found in the dialog that
	 * opens, and confirms with the positive button.
	 */
	private static void newVoice(MyStudioScreen studio, int button, String name) {
		click(studio, button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(dialog.getWindow().getDecorView()).setText(name);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Depth-first search over the view tree. It returns the first EditText met, or null if the
	 * subtree has none.
	 */
	private static EditText editText(View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Records the current page; the host's part: the microphone's sound lands where the recorder was told. */
	private static File record(MyStudioScreen studio) throws Exception {
		// The first press starts recording. The screen's recorder is then read by reflection to
		// learn where the recording is written.
		click(studio, R.id.btn_record_red);
		MediaRecorder recorder = ReflectionHelpers.getField(studio, "mRecorder");
		File file = new File(shadowOf(recorder).getOutputPath());
		// REPLACE_EXISTING is needed because the recorder's output file may already exist at that
		// path.
		Files.copy(SOUND.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// One second of clock time passes before the second press stops the recording, so the
		// recording has a length.
		idleFor(1000);
		click(studio, R.id.btn_record_red);
		return file;
	}

	private static int visibility(MyStudioScreen studio, int id) {
		return studio.findViewById(id).getVisibility();
	}

	@Test
	public void recordSaveReadShareAndDeleteAVoice() throws Exception {
		MyStudioScreen studio = studio();
		assertEquals(View.VISIBLE, visibility(studio, R.id.my_studio_empty_view));
		// A name made of a single space is refused: the empty view stays visible and no voice is
		// created.
		newVoice(studio, R.id.btn_new_voice_1, " ");
		assertEquals(View.VISIBLE, visibility(studio, R.id.my_studio_empty_view));
		newVoice(studio, R.id.btn_new_voice_1, "Mum");
		assertEquals(View.VISIBLE, visibility(studio, R.id.my_studio_recording_view));
		File page1 = record(studio);
		// Playing switches the button label to STOP. AppDriver makes every media file one second
		// long, so after 1.1 s playback has completed and the label must read PLAY again.
		click(studio, R.id.btn_record_play);
		assertEquals(string(R.string.STOP), text(studio.getWindow().getDecorView(), R.id.my_studio_text_btn_record_play));
		idleFor(1100);
		assertEquals(string(R.string.PLAY), text(studio.getWindow().getDecorView(), R.id.my_studio_text_btn_record_play));
		click(studio, R.id.btn_next);
		File page2 = record(studio);
		assertEquals(View.VISIBLE, visibility(studio, R.id.btn_save));
		// Exiting asks for confirmation, and the positive answer saves the voice. After that the
		// studio shows its list instead of the recording view.
		click(studio, R.id.btn_exit);
		assertEquals(string(R.string.my_studio_exit_confirm), alertMessage());
		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(View.VISIBLE, visibility(studio, R.id.my_studio_list_view));
		// The book is taken from the first list item's record, so the test needs no book id of its
		// own.
		Book book = ((VoiceRecord) ((ListView) studio.findViewById(R.id.my_studio_list)).getAdapter().getItem(0)).getBook();
		List<VoiceRecord> voices = VoiceRecordManager.getInstance().getRecords(book);
		assertEquals(1, voices.size());
		// The first voice saved for a book is expected to be its default, and to hold one page
		// record for each of the two recorded pages.
		assertTrue(voices.get(0).isDefault());
		assertEquals(2, voices.get(0).getPageRecords().size());

		click(studio, R.id.btn_read_my_choice);
		Intent read = shadowOf(studio).getNextStartedActivity();
		// The read intent must carry the read-my-voice mode and the saved voice's id before it is
		// started as a real activity.
		assertEquals(ReadingScreenActivity.MODE_READ_MY_VOICE, read.getIntExtra("read_mode", 0));
		assertEquals(voices.get(0).getId(), read.getIntExtra("voice", 0));
		ReadingScreenActivity reading = (ReadingScreenActivity) start(read);
		// After 2.1 s of clock time the current page's player must have been given the first
		// recorded file, not the book's own sound.
		idleFor(2100);
		MediaPlayer voice = ReflectionHelpers.getField(reading.getCurrentScreen(), "mPlayer");
		assertEquals(DataSource.toDataSource(Uri.fromFile(page1).toString()), shadowOf(voice).getDataSource());

		click(studio, R.id.btn_share_my_choice);
		Intent[] chooser = new Intent[1];
		// Sharing prepares its attachments in the background, so the test waits for the chooser. A
		// one-element array holds the result because a lambda cannot assign a local variable.
		waitFor(() -> (chooser[0] = shadowOf(studio).getNextStartedActivity()) != null);
		// The chooser wraps the mail intent. Its first stream is expected to be a non-empty mp3,
		// and its second a file that exists.
		Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		File mp3 = new File(files.get(0).getPath());
		assertTrue(mp3.getName().endsWith(".mp3"));
		assertTrue(mp3.length() > 0);
		assertTrue(new File(files.get(1).getPath()).exists());

		ListView list = studio.findViewById(R.id.my_studio_list);
		// Rows only appear once the list has laid them out, so the test waits for the row before
		// pressing its delete button.
		waitFor(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		assertEquals(string(R.string.my_studio_delete_confirm), alertMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, visibility(studio, R.id.my_studio_empty_view));
		assertEquals(0, VoiceRecordManager.getInstance().getRecords(book).size());
		// Deleting the voice must also remove the page files that record wrote.
		assertFalse(page1.exists() || page2.exists());
	}

	@Test
	public void unrecordedPageWarnsAndExitWithoutSavingDiscards() throws Exception {
		MyStudioScreen studio = studio();
		newVoice(studio, R.id.btn_new_voice_1, "Dad");
		click(studio, R.id.btn_next);
		// Pressing next on a page with no recording asks for confirmation first; the positive
		// answer confirms going on.
		assertEquals(string(R.string.my_studio_next_page_warning), alertMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		File page1 = record(studio);
		click(studio, R.id.btn_exit);
		// The negative answer to the exit prompt discards the voice: the empty view returns and
		// the recorded page file is deleted.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, visibility(studio, R.id.my_studio_empty_view));
		assertFalse(page1.exists());
		// leaving the screen while recording lets go of the microphone
		newVoice(studio, R.id.btn_new_voice_1, "Gran");
		// The recording is still running when the activity goes through pause, stop and destroy.
		// The recorder must end in the released state.
		click(studio, R.id.btn_record_red);
		MediaRecorder recorder = ReflectionHelpers.getField(studio, "mRecorder");
		controller(studio).pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	@Test
	public void onlyOneVoiceIsTheDefault() throws Exception {
		MyStudioScreen studio = studio();
		int[] buttons = {R.id.btn_new_voice_1, R.id.btn_new_voice_2};
		// Each button creates one voice with one recorded page and saves it, so two voices exist
		// for the same book.
		for (int button : buttons) {
			newVoice(studio, button, button == R.id.btn_new_voice_1 ? "Mum" : "Dad");
			record(studio);
			click(studio, R.id.btn_exit);
			answer(DialogInterface.BUTTON_POSITIVE);
		}
		ListView list = studio.findViewById(R.id.my_studio_list);
		waitFor(() -> list.getChildCount() == 2);
		// The rows are cast to IPCRecordRow, whose getVoice returns the record that row shows. The
		// first saved voice, Mum, is expected at index 0.
		IPCRecordRow mum = (IPCRecordRow) list.getChildAt(0), dad = (IPCRecordRow) list.getChildAt(1);
		assertTrue(mum.getVoice().isDefault());
		// Switching the second row's on/off button must make Dad the default and clear the default
		// from Mum.
		dad.findViewById(R.id.btn_onoff).performClick();
		assertTrue(dad.getVoice().isDefault());
		assertFalse(mum.getVoice().isDefault());
	}
}
