/*
 * Builds one quiz page for QuestionTimeScreen from an XmlQuestion: the question text, an optional
 * question image, and one inflated row or tile per answer. The answers are laid out horizontally
 * as image tiles when the first answer has an image, and vertically as text rows otherwise. Answer
 * taps are forwarded to the screen, which tells answers apart by the Integer tag on the clicked
 * view. Taps on the question image and the play-control toggle also go through the screen.
 */
package com.obdeto.app.control;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdeto.app.R;
import com.obdeto.app.manager.FontManager;
import com.obdeto.app.model.xml.XmlQuestion;
import com.obdeto.app.screen.QuestionTimeScreen;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;

import java.io.File;

public class IPCQuestionPageView extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "IPCQuestionPageView";
    private QuestionTimeScreen mContext;
    private TextView mQuestionText;
    private ImageView mQuestionImage;
    private LinearLayout mAnswersView;
    private XmlQuestion mQuestion;
    /**
     * Both flags are decided in the question constructor and must be set before initView reads
     * them.
     */
    private boolean mIsImageQuestion = false;
    private boolean mIsImageAnswer = false;
    private RelativeLayout mQuestionRow1;

    public IPCQuestionPageView(QuestionTimeScreen context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public IPCQuestionPageView(QuestionTimeScreen context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public IPCQuestionPageView(QuestionTimeScreen context, XmlQuestion question) {
        super(context);
        mContext = context;
        mQuestion = question;

        // A null or empty image path means a text-only question.
        if (mQuestion.getQuestionImage() != null && !mQuestion.getQuestionImage().isEmpty())
            mIsImageQuestion = true;

        // Only the answer returned by mAnswers.get(0) is checked, so an image on that answer
        // switches every answer to the image layout.
        if (mQuestion.mAnswers != null && !mQuestion.mAnswers.isEmpty() &&
                mQuestion.mAnswers.get(0).mImage != null && !mQuestion.mAnswers.get(0).mImage.isEmpty())
            mIsImageAnswer = true;

        initView();
    }


    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.screen_question_time_item, this, true);
        IPLog.d(TAG, "construct " + mQuestion.getQuestionText());

        mQuestionText = (TextView) findViewById(R.id.text_question);
        mQuestionImage = (ImageView) findViewById(R.id.image_question);
        mQuestionRow1 = (RelativeLayout) findViewById(R.id.screen_question_row_1);

        if (mIsImageQuestion) {
            // The image name is resolved against the book's base directory, then turned into a
            // file URI.
            String imageURI = FileUtils.getFilePath(
                    mQuestion.getQuestionImage(), mContext.getBook().getBaseDirectory());
            mQuestionImage.setImageURI(Uri.fromFile(new File(imageURI)));
            mQuestionImage.setVisibility(View.VISIBLE);
        }
        // The listener is attached whether or not an image was set. The screen receives the whole
        // question, not the view.
        mQuestionImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.QuestionImageClicked(mQuestion);
            }
        });

        mQuestionText.setText(mQuestion.getQuestionText());
        mAnswersView = (LinearLayout) findViewById(R.id.screen_question_row_answers);
        // Image answers sit side by side, while text answers stack vertically.
        if (mIsImageAnswer) {
            mAnswersView.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            mAnswersView.setOrientation(LinearLayout.VERTICAL);
        }

        SparseArray<XmlQuestion.Answer> answers = mQuestion.getAnswers();
        // The loop runs by position but tags each view with the key: for keys 3 and 7, i runs 0
        // and 1 while the tags are 3 and 7.
        for (int i = 0; i < answers.size(); i++) {
            int index = answers.keyAt(i);
            XmlQuestion.Answer oneAnswer = answers.get(index);

            View answerView = null;
            if (!mIsImageAnswer) {
                // attachToRoot is false because the view is added explicitly at the end of the
                // loop, after its tags and listeners are set.
                answerView = inflater.inflate(R.layout.screen_question_time_answer, mAnswersView, false);
            } else {
                answerView = inflater.inflate(R.layout.screen_question_time_answer_image, mAnswersView, false);
                ImageView image = (ImageView) answerView.findViewById(R.id.image_answer);

                String imageURI = FileUtils.getFilePath(
                        oneAnswer.mImage, mContext.getBook().getBaseDirectory());
                image.setImageURI(Uri.fromFile(new File(imageURI)));
            }

            TextView answerText = (TextView) answerView.findViewById(R.id.question_text);
            answerText.setTypeface(FontManager.getTypeface("ComicSansMS"));
            // Null or empty answer text hides the label, leaving an image-only tile.
            if (oneAnswer.mAnswer != null && !(oneAnswer.mAnswer.isEmpty())) {
                answerText.setText(oneAnswer.mAnswer);
            } else {
                answerText.setVisibility(GONE);
            }
            // The whole answer view and its circle button carry the same key and listener, so a
            // tap on either reports the same answer.
            answerView.setOnClickListener(this);
            answerView.setTag(Integer.valueOf(index));

            Button btnAnswer = (Button) answerView.findViewById(R.id.btn_circle_yellow);
            btnAnswer.setOnClickListener(this);
            btnAnswer.setTag(Integer.valueOf(index));
            mAnswersView.addView(answerView);
        }
    }

    public void setupSounds() {
        String sound = mQuestion.getSound();
        // When there is a sound, the first row leaves 128 px on the left and the screen's play
        // control is shown. Otherwise both side margins are 20 px and the control is hidden.
        // setMargins takes raw pixels.
        if (sound != null && sound.length() != 0) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) mQuestionRow1.getLayoutParams();
            params.setMargins(128, 5, 20, 0);
            mQuestionRow1.setLayoutParams(params);
            mContext.SetPlayVisible(true);
        } else {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) mQuestionRow1.getLayoutParams();
            params.setMargins(20, 5, 20, 0);
            mQuestionRow1.setLayoutParams(params);
            mContext.SetPlayVisible(false);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        IPLog.d(TAG, "onFinishInflate ");
    }

    public void playQuestion() {

    }

    @Override
    public void onClick(View v) {
        // Forwards the clicked view itself so the screen can read its Integer tag. Nothing happens
        // if the screen is not an OnClickListener.
        if (mContext instanceof OnClickListener) {
            ((OnClickListener) mContext).onClick(v);
        }

    }
}
