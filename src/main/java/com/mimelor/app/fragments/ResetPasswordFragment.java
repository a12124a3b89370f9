/*
 * initializeView reads the reset token and wires the button to resetPassword, which checks the
 * fields and sends requestResetPassword with the fragment itself as listener. mResetTask holds the
 * running request: it blocks a second send until onCompleteRequest clears it, and it is cancelled
 * in onDestroy. The loading hooks are empty, since the screen shows no stored content.
 */
package com.mimelor.app.fragments;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mimelor.SRequest;
import com.mimelor.app.Constants.Defaults;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets a new password with the reset token ("token") from the link of the reset e-mail, which
 * MimelorFragmentActivity reads. On success the activity finishes once the user confirms the alert.
 */
public class ResetPasswordFragment extends MimelorFragment implements SRequest.AsyncTaskListner {

    SRequest.AsyncTask mResetTask;
    EditText mNewPasswordEditText;
    EditText mConfirmPasswordEditText;
    Button mResetBtn;

    private String mToken;
    private Logger LOG = LoggerFactory.getLogger(getClass());

    public ResetPasswordFragment() {
        super(R.layout.reset_password);
    }

    @Override
    protected void initializeView() {
        setTitle(getString(R.string.scr_reset_password_title));
        try {
            getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        if (getArguments() != null) {
            // Stays null when no "token" argument is given, and is sent as it is.
            mToken = getArguments().getString("token");
        }

        mNewPasswordEditText = (EditText) getView().findViewById(R.id.edResetPasswordNew);
        mConfirmPasswordEditText = (EditText) getView().findViewById(R.id.edResetPasswordConfirm);
        mResetBtn = (Button) getView().findViewById(R.id.resetPasswordBtn);
        mResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    /**
     * The checks follow the sign-up form: a new password of at least 4 characters, equal to the
     * confirmation. A request is sent only when none is running.
     */
    private void resetPassword() {
        // Repeated taps while a request is running are ignored.
        if (mResetTask != null) {
            return;
        }
        String password = mNewPasswordEditText.getText().toString();
        String confirmPassword = mConfirmPasswordEditText.getText().toString();

        // The first failing check decides the message. For example, an empty password asks for a
        // new one, "abc" is too short, and "abcd" with confirmation "abce" does not match. An
        // empty confirmation is caught by the equality check.
        String popupMessage = null;
        if (TextUtils.isEmpty(password)) {
            popupMessage = Defaults.MSG_PROVIDE_NEW_PASSWORD.getValue(getActivity());
        } else if (password.length() < 4) {
            // The FIELD_EXPRESSION placeholder is replaced by the name of the password field.
            popupMessage = Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity()).replace(FIELD_EXPRESSION, getString(R.string.password_text));
        } else if (!password.equals(confirmPassword)) {
            popupMessage = Defaults.MSG_PASSWORDS_DO_NOT_MATCH.getValue(getActivity());
        }

        if (popupMessage != null) {
            Utils.showAlertDialog(false, getActivity(), Defaults.APP_NAME.getValue(getActivity()), popupMessage, null);
        } else {
            hideKeyboard();
            // The task is kept so that onCompleteRequest and onDestroy can find it.
            mResetTask = getClientDataManager().requestResetPassword(getActivity(), mToken, password, this);
        }
    }

    @Override
    public void onStartRequest() {
        showLoadingView();
    }

    @Override
    public void onCompleteRequest(SRequest.Response response) {
        // Cleared before the result is handled so that a failed reset can be sent again.
        mResetTask = null;
        hideLoadingView();
        if (getActivity() == null) {
            return;
        }
        if (response != null && response.success) {
            Utils.showAlertDialog(false, getActivity(), Defaults.APP_NAME.getValue(getActivity()),
                    Defaults.RESET_PASSWORD_SUCCESS_MSG.getValue(getActivity()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
        } else {
            // A null response also lands here, and the form stays open for another try.
            Utils.showAlertDialog(getActivity(), response);
        }
    }

    @Override
    protected void loadContentInBackground() {
    }

    @Override
    protected void loadView() {
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return false;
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
    protected void refreshView() {
    }

    @Override
    public void onDestroy() {
        // Cancels a request still running when the fragment is destroyed.
        if (mResetTask != null) {
            mResetTask.cancel(true);
        }
        super.onDestroy();
    }
}
