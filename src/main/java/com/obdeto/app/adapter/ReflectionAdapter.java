/*
 * Shows a list of yes/no reflection questions, one row per ReflectionHelper. Each row's ViewHolder
 * is bound to the helper at its position and shows either two toggle buttons, whose choice is
 * written back into the helper's selected and status fields, or, once the helper's showResult is
 * set, a result percentage with icon and bar. Holders are collected in mViewHolders so callers can
 * act on every row built so far, for example through deactiveButtons.
 */
package com.obdeto.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obdeto.app.model.ReflectionHelper;

import java.util.ArrayList;
import java.util.List;

public class ReflectionAdapter extends BaseAdapter {
	private Context mContext;
	private List<ReflectionHelper> mReflectionHelpers;
	/**
	 * Gains one holder per inflated row and never shrinks; recycled rows keep their holder, so it
	 * has as many entries as rows ever created.
	 */
	private List<ViewHolder> mViewHolders = new ArrayList<ReflectionAdapter.ViewHolder>();

	public ReflectionAdapter(Context context,
			List<ReflectionHelper> reflectionHelpers) {
		this.mContext = context;
		this.mReflectionHelpers = reflectionHelpers;
	}
	
	public List<ViewHolder> getViewHoldersList(){
		return mViewHolders;
	}

	@Override
	public int getCount() {
		return mReflectionHelpers.size();
	}

	@Override
	public Object getItem(int position) {
		return mReflectionHelpers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Only a freshly inflated row gets its views looked up, listeners attached and its holder
		// recorded; a recycled row just rebinds to the new position.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					com.obdeto.app.R.layout.reflection_list_item, null);
			holder = new ViewHolder();
			holder.question = (TextView) convertView
					.findViewById(com.obdeto.app.R.id.question_text);
			holder.percentLabel = (TextView) convertView
					.findViewById(com.obdeto.app.R.id.percent_label);
			holder.yesButton = (ToggleButton) convertView
					.findViewById(com.obdeto.app.R.id.btn_yes);
			holder.noButton = (ToggleButton) convertView
					.findViewById(com.obdeto.app.R.id.btn_no);
			holder.buttonContainer = (LinearLayout) convertView
					.findViewById(com.obdeto.app.R.id.button_container);
			holder.resultContainer = (RelativeLayout) convertView
					.findViewById(com.obdeto.app.R.id.result_container);
			holder.resultIcon = (ImageView) convertView
					.findViewById(com.obdeto.app.R.id.result_icon);
			holder.progressBar = (ImageView) convertView
					.findViewById(com.obdeto.app.R.id.progress_bar);

			holder.percentLabel.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.resultIcon.setVisibility(View.GONE);

			// Keeps the pair exclusive: checking yes marks the question answered and unchecks no,
			// while unchecking yes by tapping it again checks no instead, so after the first
			// answer one button stays checked.
			holder.yesButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean isChecked) {
							if (holder.mBinding) {
								return;
							}
							if (isChecked) {
								holder.mReflectionHelper.selected = true;
								holder.noButton.setChecked(false);
								holder.setStatus(true);
							} else {
								// Checking no here re-enters no's listener with isChecked true,
								// which sets selected and status to false; the next line then
								// stores that same false status again.
								holder.noButton.setChecked(true);
								holder.setStatus(false);
							}

						}
					});

			// Mirrors the yes listener, with no storing status false.
			holder.noButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean isChecked) {
							if (holder.mBinding) {
								return;
							}
							if (isChecked) {
								holder.mReflectionHelper.selected = true;
								holder.yesButton.setChecked(false);
								holder.setStatus(false);
							} else {
								holder.yesButton.setChecked(true);
								holder.setStatus(true);
							}

						}
					});

			mViewHolders.add(holder);
			convertView.setTag(holder);
			holder.mReflectionHelper = mReflectionHelpers.get(position);
			// Status is reset to true only when a row is first inflated; a helper bound through a
			// recycled row keeps the status it already has.
			holder.mReflectionHelper.status = true;
			holder.question
					.setText(""
							+ holder.mReflectionHelper.reflection.mReflectionQuestion.mReflection);
			holder.updateView();
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.mReflectionHelper = mReflectionHelpers.get(position);
			holder.question.setText("" + holder.mReflectionHelper.reflection.mReflectionQuestion.mReflection);
			holder.updateView();
		}

		return convertView;
	}

	public static class ViewHolder {
		LinearLayout submitArea;
		TextView question;
		LinearLayout buttonContainer;
		ToggleButton yesButton;
		ToggleButton noButton;
		RelativeLayout resultContainer;
		ImageView progressBar;
		ImageView resultIcon;
		TextView percentLabel;

		private ReflectionHelper mReflectionHelper;
		// set while the row shows its question's state, so that the buttons' listeners change no answer
		private boolean mBinding;

		/**
		 * After this the toggles still change on screen but no longer update the helper.
		 */
		public void deactiveButtons() {
			yesButton.setOnCheckedChangeListener(null);
			noButton.setOnCheckedChangeListener(null);
			
		}
		
		public void updateView(){
			mBinding = true;
			if(mReflectionHelper.showResult){
				showResult();
			}else{
				showChooseState();
			}
			mBinding = false;
		}

		public void showChooseState() {
			resultContainer.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.VISIBLE);
			percentLabel.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			resultIcon.setVisibility(View.GONE);

			yesButton.setVisibility(View.VISIBLE);
			noButton.setVisibility(View.VISIBLE);

			// An unanswered question shows neither button checked; once selected, status true
			// checks yes and false checks no.
			if (mReflectionHelper.selected) {
				if (mReflectionHelper.status) {
					yesButton.setChecked(true);
					noButton.setChecked(false);
				} else {
					yesButton.setChecked(false);
					noButton.setChecked(true);
				}
			} else {
				yesButton.setChecked(false);
				noButton.setChecked(false);
			}
		}

		public void showResult() {
			buttonContainer.setVisibility(View.GONE);
			resultContainer.setVisibility(View.VISIBLE);
			percentLabel.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			resultIcon.setVisibility(View.VISIBLE);

			// Result code "1" labels the result yes and any other integer no, e.g. code "1" and
			// value "75" give "yes: 75%"; both strings must parse as integers or Integer.parseInt
			// throws.
			percentLabel
					.setText(((Integer.parseInt(mReflectionHelper.questionResultCode) == 1) ? "yes: " : "no: ") + mReflectionHelper.questionResultValue + "%");
			resultIcon
					.setImageResource(((Integer.parseInt(mReflectionHelper.questionResultCode) == 1) ? com.obdeto.app.R.drawable.btn_yes_active
							: com.obdeto.app.R.drawable.btn_no_active));

			yesButton.setVisibility(View.GONE);
			noButton.setVisibility(View.GONE);
			resultIcon.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) progressBar
					.getLayoutParams();
			// The percentage becomes the bar's layout weight, so its size is set by that number
			// relative to the weights of the other children in its LinearLayout.
			lp.weight = Integer.parseInt(mReflectionHelper.questionResultValue);
			progressBar.setLayoutParams(lp);
			progressBar.requestLayout();

		}
		
		public void setStatus(boolean bool){
			mReflectionHelper.status = bool;
		}

	}

}
