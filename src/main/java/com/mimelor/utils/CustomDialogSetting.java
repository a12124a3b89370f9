/*
 * Base dialog with no title and a transparent window, built from the dialog_setting layout in
 * onCreate. It shows the text a subclass returns from getMessage, and tapping the exit image
 * dismisses it.
 */
package com.mimelor.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimelor.supermalkarawaci.R;

public abstract class CustomDialogSetting extends Dialog
{

	View.OnClickListener exitClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// close dialog
			CustomDialogSetting.this.dismiss();
		}
	};

	/**
	 * Called from onCreate each time the view is built; the returned text goes into txtMessage.
	 */
	public abstract String getMessage();




	public CustomDialogSetting(Context context) {
		super(context);


	}

	public CustomDialogSetting(Context context, int theme) {
		super(context, theme);
		
	}

	protected CustomDialogSetting(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature must be requested before setContentView, because Android rejects it
		// once content is set. The transparent background leaves only the layout's own drawing
		// visible.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.dialog_setting);
		TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
		ImageView imgExit=(ImageView)findViewById(R.id.imgExit);

		txtMessage.setText(getMessage());
		imgExit.setOnClickListener(exitClick);
	}

}
