/*
 * Shows one saved voice recording in the studio list: a mic icon, the recording's name, and
 * delete, edit and on/off buttons. setVoice fills the row from a VoiceRecord and styles it by
 * whether that record is the default. Button taps are handed to MyStudioScreen along with the row
 * itself, so the screen can reach the record through getVoice. The row never changes its own state
 * on a tap.
 */
package com.obdeto.app.control;

import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdeto.app.App;
import com.obdeto.app.R;
import com.obdeto.app.model.VoiceRecord;
import com.obdeto.app.screen.MyStudioScreen;
import com.obdeto.app.util.IPLog;

public class IPCRecordRow extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "IPCRecordRow";
    private MyStudioScreen mContext;

    private View mViewRow;
    private Button mButtonDelete;
    private Button mButtonEdit;
    private Button mButtonOnOff;
    private TextView mTextName;
    private ImageView mImageMic;

    private VoiceRecord mVoice;
    /**
     * True when this row's record is the default; it selects the green or the brown styling.
     */
    private Boolean mIsEnable = false;


    public IPCRecordRow(MyStudioScreen context) {
        super(context);
        initView(context);
    }

    public IPCRecordRow(MyStudioScreen context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public IPCRecordRow(MyStudioScreen context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Every constructor routes here. The layout is inflated into this view, so the children found
     * below belong to this row.
     */
    private void initView(MyStudioScreen context) {
        mContext = context;
        IPLog.d(TAG, "initView");

        LayoutInflater.from(context).inflate(R.layout.voice_record_row, this);
        mImageMic = (ImageView) findViewById(R.id.image_mic);
        mTextName = (TextView) findViewById(R.id.text_name);
        mButtonDelete = (Button) findViewById(R.id.btn_delete);
        mButtonEdit = (Button) findViewById(R.id.btn_edit);
        mButtonOnOff = (Button) findViewById(R.id.btn_onoff);
        mButtonOnOff.setOnClickListener(this);
        mButtonEdit.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);
        mViewRow = findViewById(R.id.voice_record_row);
    }

    public VoiceRecord getVoice() {
        return mVoice;
    }

    /**
     * voice must not be null. The name and default flag are copied into the views immediately, so
     * later changes to the record are not shown until setVoice or setIsDefault runs again.
     */
    public void setVoice(VoiceRecord voice) {
        mVoice = voice;
        setName(mVoice.getName());
        setIsDefault(mVoice.isDefault());
    }

    public void setName(String name) {
        mTextName.setText(name);
    }

    public void setIsDefault(Boolean isDefault) {
        mIsEnable = isDefault;
        checkAppearance();
    }

    private void checkAppearance() {
        // Default rows get a green background, white mic and text, and the on button. Other rows
        // get a light brown background, brown mic and text, and the off button. Colours are read
        // through the application context.
        if (mIsEnable) {
            mViewRow.setBackgroundColor(App.getAppContext().getResources().getColor(R.color.green));
            mImageMic.setImageResource(R.drawable.ic_mic_white);
            mTextName.setTextColor(App.getAppContext().getResources().getColor(R.color.white));
            mButtonOnOff.setBackgroundResource(R.drawable.btn_on);
        } else {
            mViewRow.setBackgroundColor(App.getAppContext().getResources().getColor(R.color.light_brown));
            mImageMic.setImageResource(R.drawable.ic_mic_brown);
            mTextName.setTextColor(App.getAppContext().getResources().getColor(R.color.brown));
            mButtonOnOff.setBackgroundResource(R.drawable.btn_off);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Routes by view id. The on/off button asks the screen to make this record the default
        // rather than toggling the row, so the row only restyles when setIsDefault is called.
        switch (id) {
            case R.id.btn_delete:
                mContext.requestDelete(this);
                break;
            case R.id.btn_edit:
                mContext.requestEdit(this);
                break;
            case R.id.btn_onoff:
                mContext.requestSetDefault(this);
                break;
        }
    }
}
