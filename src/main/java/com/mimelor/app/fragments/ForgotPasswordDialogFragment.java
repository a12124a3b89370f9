/*
 * A title-less dialog takes an email address and asks the client manager to send a password reset
 * for it. The reset button checks the input loosely (non-empty, containing "@" and ".") and starts
 * a request only when mAuthTask shows none is pending. The request calls onStartRequest, which
 * lays a loading overlay over the activity's window. It then calls onCompleteRequest, which clears
 * the task, removes the overlay and, if the activity is still there, shows the reset message or
 * the response's error and dismisses the dialog.
 */
package com.mimelor.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgotPasswordDialogFragment extends DialogFragment implements SRequest.AsyncTaskListner{

	/**
	 * Non-null while a reset request is outstanding; taps on the button are ignored until
	 * onCompleteRequest sets it back to null.
	 */
	private SRequest.AsyncTask mAuthTask;
	private EditText mEmailTextView;
	private Button mResetBtn;
	private Logger LOG = LoggerFactory.getLogger(getClass());
	/**
	 * Overlay attached to the activity's decor view, so it covers the whole window rather than
	 * only the dialog; null when none is shown.
	 */
	private MimelorViewFactory.LoadingView mLoadingView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 // The no-title feature must be requested before the dialog's content is set, which is why
		 // it comes first here.
		 getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		 View rootView = inflater.inflate(R.layout.forgot_password_dialog, container, false);
		mEmailTextView = (EditText) rootView.findViewById(R.id.edForgotPasswordEmail);
		mResetBtn =  (Button) rootView.findViewById(R.id.resetBtn);
		mResetBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mAuthTask == null) {
					String popupTitle = Constants.Defaults.APP_NAME.getValue(getActivity());
					String message = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
					// Fills the "***fieldname***" placeholder with the email-format label; the
					// same message serves for both empty and malformed input.
					String popupMessage = message.replace("***fieldname***", getString(R.string.email_format_text));
					String mEmail = mEmailTextView.getText().toString();

					// hide keyboard
					hideKeyboard();
					// Only the presence of "@" and "." is checked: "a@b" is rejected for lacking a
					// dot, while "a.b@" is accepted.
					if (TextUtils.isEmpty(mEmail)) {
						Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
					}else if (mEmail.contains("@") && mEmail.contains(".")) {
						// The returned task is kept so that further taps do nothing until the
						// request completes.
						mAuthTask = SClientManager.getInstance().requestForgetPassword(getActivity(), mEmailTextView.getText().toString(), ForgotPasswordDialogFragment.this);
					} else {
						Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
					}
				}
			}
			
		});
		return rootView;
	}

	@Override
	public void onStartRequest() {
		showLoadingView();
	}

	@Override
	public void onCompleteRequest(SRequest.Response response) {
		// Cleared before anything else so that a later tap can start a new request.
		mAuthTask = null;
		// Runs even when the fragment is detached, since removing the overlay needs only the
		// overlay's parent.
		hideLoadingView();
		// The dialog may have been dismissed while the request ran; then nothing more is shown.
		if (getActivity() == null) return;
		if (null != response && response.success) {

			// On success a plain alert is built on the activity, so it stays on screen after this
			// dialog is dismissed below.
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        	b.setTitle(""); 
        	b.setMessage(Constants.Defaults.PASSWORD_RESET_MSG.getValue(getActivity()));
        	AlertDialog ad = b.create();
        	ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	ad.show();
		} else {
			// A null response also lands here and is passed unchanged to Utils.showAlertDialog.
			Utils.showAlertDialog(getActivity(), response);
		}
		// Dismissed after success and failure alike, so retrying after a failure means reopening
		// the dialog.
		dismiss();
	}
	
	/**
	 * Uses the window token of the activity's focused view; does nothing when the fragment is
	 * detached or no view has focus.
	 */
	protected void hideKeyboard() {
		LOG.info("hideKeyboard");
		if (getActivity() != null){
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// only when a view has focus:
			if(inputManager != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null){
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	/**
	 * Removes any existing overlay before adding a new one, so repeated start callbacks never
	 * stack overlays; nothing is added while detached.
	 */
	protected void showLoadingView() {
		LOG.info("showLoadingView");
		if (getActivity() != null && getView() != null && mLoadingView != null) {
			hideLoadingView();
		}

		if (getActivity() != null) {
			mLoadingView = new MimelorViewFactory.LoadingView(getActivity());
			ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
			decor.addView(mLoadingView);
		}
	}

	/**
	 * Detaches the overlay from the parent it was added to and forgets it; with no overlay it does
	 * nothing.
	 */
	protected void hideLoadingView() {
		LOG.info("hideLoadingView");
		if (mLoadingView != null) {
			ViewGroup parentView = (ViewGroup) mLoadingView.getParent();
			parentView.removeView(mLoadingView);
			mLoadingView = null;
		}

	}
}
