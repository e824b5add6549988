/*
 * Popup that shows an image and an exit button inside an inner layout. initView inflates
 * image_popup and, when the hosting context implements View.OnClickListener, makes that context
 * the exit button's listener, so the host decides how the popup closes. Callers then use setSize
 * and setImage to size the inner layout from dimension resources and to show an image.
 */
package com.obdeto.app.control;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdeto.app.R;
import com.obdeto.app.util.IPLog;

public class IPCImagePopup extends RelativeLayout{
	private static final String TAG = "IPCImagePopup";
	private Button mExitButton;
	private ImageView mImage;
	private RelativeLayout mLayout;

	public IPCImagePopup(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initView(context);
	}

	public IPCImagePopup(Context context) 
	{
		super(context);
		initView(context);
	}

	public IPCImagePopup(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView(context);
	}

	/**
	 * init method
	 * 
	 */
	private void initView(Context context) 
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.image_popup, this, true);

		mLayout = (RelativeLayout) findViewById(R.id.popup_layout);

		mImage = (ImageView) findViewById(R.id.popup_img);

		mExitButton = (Button) findViewById(R.id.btn_exit);

		// Any other context leaves the exit button without a listener.
		if (context instanceof View.OnClickListener) {
			mExitButton.setOnClickListener((View.OnClickListener) context);
		}
		
	}

	/**
	 * Both arguments are dimension resource ids, not pixel values; the LayoutParams are changed in
	 * place and take effect when the view is next laid out.
	 */
	public void setSize(int widthId, int heightId)
	{
		mLayout.getLayoutParams().height = getResources().getDimensionPixelSize(heightId);
		mLayout.getLayoutParams().width = getResources().getDimensionPixelSize(widthId);
	}

	public void setImage(Uri image)
	{
		// A null Uri leaves the current image unchanged.
		if (image == null)
			return;
		
		try {
			mImage.setImageURI(image);
		}
		catch (Exception e) {
			IPLog.e(TAG, "Error", e);
		}
		
	}

}
