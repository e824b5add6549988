/*
 * Lists a book's reflection questions, with one ReflectionHelper per question holding the user's
 * choice and later the server's result. Submitting hashes each question's text with MD5, pairs the
 * hash with the chosen answer's index and uploads the list as JSON through ServiceManager.
 * ReflectionCallback maps each returned entry back to its helper by that hash and asks the
 * adapter's view holders to show the results.
 */
package com.obdeto.app.screen;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obdeto.app.AppSettings;
import com.obdeto.app.R;
import com.obdeto.app.adapter.ReflectionAdapter;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.manager.ServiceManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.ReflectionHelper;
import com.obdeto.app.model.xml.XMLReflection;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.MiscUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReflectionScreen extends ListActivity implements View.OnClickListener {

	private Button mBackButton, mSubmitButton;
	private ImageView mBookCover, ivQ;
	private ListView mListView;
	private LinearLayout submitArea;
	private ReflectionAdapter mReflectionAdapter;
	private List<XMLReflection> mReflections;
	/**
	 * Helpers are in the same order as mReflections, so index i in one matches index i in the
	 * other.
	 */
	private List<ReflectionHelper> mReflectionHelpers = new ArrayList<ReflectionHelper>();
	/**
	 * Filled in submitResult and read by the callback to route each server result to its helper.
	 */
	private HashMap<String, ReflectionHelper> mReflectionByHash = new HashMap<String, ReflectionHelper>();

	private Book mBook;


	public static final String INTENT_BOOK_ID = "book_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_reflection);

		Intent intent = getIntent();
		mBook = BookManager.getInstance().getBook(intent.getStringExtra(INTENT_BOOK_ID));
		mReflections = mBook.getReflection();

		for (int i = 0; i < mReflections.size(); i++) {
			ReflectionHelper reflectionHelper = new ReflectionHelper();
			reflectionHelper.reflection = mReflections.get(i);
			mReflectionHelpers.add(reflectionHelper);
		}

		mBookCover = (ImageView) findViewById(R.id.book_cover);

		//question mark image
		ivQ = (ImageView) findViewById(R.id.imageView3);

		String cover = mBook.getCover();
		if (cover != null && cover.length() > 0)
			mBookCover.setImageDrawable(
					FileUtils.getDrawable(FileUtils.getImageCoverStart(mBook.getCover(), mBook.getBaseDirectory())));

		mBackButton = (Button) findViewById(R.id.btn_back);
		mBackButton.setOnClickListener(this);

		mSubmitButton = (Button) findViewById(R.id.btn_submit);
		mSubmitButton.setOnClickListener(this);

		submitArea = (LinearLayout) findViewById(R.id.submit_area);
		mListView = (ListView) findViewById(android.R.id.list);

		mReflectionAdapter = new ReflectionAdapter(this, mReflectionHelpers);
		setListAdapter(mReflectionAdapter);
		viewsAccordingToFlavors();
	}

	private void viewsAccordingToFlavors() {

		//question mark image
		ivQ.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

		MiscUtils.playButtonClickSound();
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_submit:
				submitResult();
			default:
				break;
		}
	}

	private void submitResult() {
		// Stays disabled until the request fails; on success the whole submit area is hidden
		// instead.
		mSubmitButton.setEnabled(false);
		JSONArray jsonMasterArr = new JSONArray();
		for (int i = 0; i < mReflections.size(); i++) {
			// View holders exist only for rows the list has built, so the index is bounded by that
			// list's size.
			if (i < mReflectionAdapter.getViewHoldersList().size())
				mReflectionAdapter.getViewHoldersList().get(i).deactiveButtons();
			JSONArray jsonArr = new JSONArray();
			ReflectionHelper ref = mReflectionHelpers.get(i);
			// A true status sends the first answer's index and false sends the second, so each
			// reflection needs at least two answers. Each entry becomes [hash, index]; an answer
			// with mIndex 1 gives [hash, "1"].
			boolean answerValue = ref.status;
			String questionHash = MD5(ref.reflection.mReflectionQuestion.mReflection);
			//keep the hash to match the server's result later
			ref.questionHash = questionHash;

			jsonArr.put(questionHash);
			if (answerValue) {
				jsonArr.put(Integer.toString(ref.reflection.mAnswers.get(0).mIndex));
			} else {
				jsonArr.put(Integer.toString(ref.reflection.mAnswers.get(1).mIndex));
			}
			jsonMasterArr.put(jsonArr);

			// Questions with identical text share a hash; only the first helper is kept, so later
			// duplicates never receive a result.
			if (!mReflectionByHash.containsKey(questionHash))
				mReflectionByHash.put(questionHash, ref);
		}

		submitResultToServer(jsonMasterArr.toString());
	}

	private class ReflectionCallback implements Callback<Object> {

		@Override
		public void failure(RetrofitError error) {
			mSubmitButton.setEnabled(true);
			IPLog.e("aas", "Fail to get Data", error);
			MiscUtils.alert(ReflectionScreen.this, R.string.no_connection);
		}

		@Override
		public void success(Object result, Response resp) {
			// Expects result to print as a JSON array of [hash, resultCode, resultValue] arrays;
			// hashes not found in mReflectionByHash are ignored.
			IPLog.d("sss", resp.toString());
			mSubmitButton.setVisibility(View.GONE);

			submitArea.setVisibility(View.GONE);
			// Weight 1 lets the list take the space freed by the hidden submit area.
			LinearLayout.LayoutParams paramsListView = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			mListView.setLayoutParams(paramsListView);

			try {
				JSONArray responseJsonArray = new JSONArray(result.toString());
				for (int i = 0; i < responseJsonArray.length(); i++) {
					JSONArray questionJSONArray = responseJsonArray.getJSONArray(i);

					String questionHash = questionJSONArray.getString(0);
					if (mReflectionByHash.containsKey(questionHash)) {
						ReflectionHelper ref = mReflectionByHash.get(questionHash);
						ref.questionResultCode = questionJSONArray.getString(1);
						ref.questionResultValue = questionJSONArray.getString(2);
						ref.showResult = true;
					}
				}
				showResult();
			} catch (JSONException e1) {
				// A malformed response is only logged, and showResult is skipped.
				e1.printStackTrace();
			}
		}

	}

	private void showResult() {
		for (int i = 0; i < mReflectionAdapter.getViewHoldersList().size(); i++) {
			mReflectionAdapter.getViewHoldersList().get(i).showResult();
		}
	}

	private void submitResultToServer(String params) {
		String userId = AppSettings.getUserId();
		// The upload is sent under the stored user id and this book's id; ReflectionCallback
		// handles the reply.
		ServiceManager.getInstance().uploadReflectionAnswer(userId, mBook.getId(), params, new ReflectionCallback());
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the text, encoded in the platform default
	 * charset, or null if MD5 is unavailable.
	 */
	public String MD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing with 0x100 forces three hex digits so substring(1, 3) keeps a zero-padded
				// pair: byte 0x0A becomes 0x10A, then "10a", then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

	protected void onResume() {
		super.onResume();

	}

}
