/*
 * A full-screen password-reset page built on MimelorFragment. initializeView sets the title and
 * background, binds the email field and wires the reset button. The button checks the email
 * loosely and, when no request is pending, starts one through getClientDataManager(), keeping the
 * task in mAuthTask. The start callback shows the loading view. The completion callback clears the
 * task, hides the loading view and shows either a success alert that finishes the activity or the
 * response's error. onStart logs a screen view and onDestroy cancels a request still pending.
 */
package com.mimelor.app.fragments;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgotPasswordFragment extends MimelorFragment implements
		SRequest.AsyncTaskListner {

	/**
	 * Set while a reset request runs; taps are ignored until onCompleteRequest clears it, and
	 * onDestroy cancels it if still set.
	 */
	SRequest.AsyncTask mAuthTask;
	EditText mEmailTextView;
	Button mResetBtn;

	private Logger LOG = LoggerFactory.getLogger(getClass());

	public ForgotPasswordFragment() {
		// The layout resource goes to MimelorFragment; initializeView later finds its views
		// through getView().
		super(R.layout.forgot_password);
	}

	@Override
	protected void initializeView() {
		setTitle(getActivity().getResources().getString(R.string.forgot_password));
		// A failure to set the background is only logged, so the rest of the setup still runs.
		try {
			getView().getRootView().setBackgroundColor(
					getResources().getColor(R.color.tring313_listing_bg));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		
		mEmailTextView = (EditText) getView().findViewById(R.id.edForgotPasswordEmail);
		mResetBtn =  (Button) getView().findViewById(R.id.resetBtn);
		mResetBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mAuthTask == null) {
					String popupTitle = Constants.Defaults.APP_NAME.getValue(getActivity());
					String message = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
					String popupMessage = message.replace("***fieldname***", getString(R.string.email_format_text));
					String mEmail = mEmailTextView.getText().toString();
					// Empty input and input lacking "@" or "." get the same alert. The keyboard is
					// hidden only when a request is actually about to be sent.
					if (TextUtils.isEmpty(mEmail)) {
						Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
					}else if (mEmail.contains("@") && mEmail.contains(".")) {
						
						// hide keyboard
						hideKeyboard();
						
						// Keeping the task makes further taps do nothing until onCompleteRequest
						// runs.
						mAuthTask = getClientDataManager().requestForgetPassword(getActivity(), mEmailTextView.getText().toString(), ForgotPasswordFragment.this);
					} else {
						Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
					}
				}
			}
			
		});

	}
	
	@Override
	protected void refreshView() {
	}

	@Override
	public void onStartRequest() {
		showLoadingView();
	}

	@Override
	public void onCompleteRequest(SRequest.Response response) {
		mAuthTask = null;
		hideLoadingView();
		if (null != response && response.success) {
			// Tapping the success alert's button finishes the hosting activity, leaving the reset
			// page.
			Utils.showAlertDialog(false, getActivity(), Constants.Defaults.APP_NAME.getValue(getActivity()), Constants.Defaults.PASSWORD_RESET_MSG.getValue(getActivity()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
		} else {
			// Failures, including a null response, are shown by Utils.showAlertDialog; the page
			// stays open, so the user can retry.
			Utils.showAlertDialog(getActivity(), response);
		}
	}
	
	@Override
	protected void loadContentInBackground() {
		
	}
	
	@Override
	protected void loadView() {
		
	}
	
	/**
	 * The page loads no content of its own: the load hooks are empty and both update checks below
	 * return false.
	 */
	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}
	
	@Override
	protected boolean shouldUpdateContent() {
		return false;
	}
	
	@Override
	protected boolean updateContentInBackground() {
		return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try{
			// A tracking failure is logged and never stops the fragment from starting.
			TrackingUtils.trackViewName(getActivity(), "Reset Password Sreeen");
		}catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}
	
	@Override
	public void onDestroy() {
		// A request still running when the fragment is destroyed is cancelled before the base
		// class tears down.
		if (mAuthTask != null) {
			mAuthTask.cancel(true);
		}
		super.onDestroy();
	}
}
