/*
 * Member sign-in screen. initializeView binds the fields and registers this fragment as the click
 * listener for the buttons, and loadView prefills the club id from stored membership info, locking
 * it for existing members. attemptLogin validates the input, checks connectivity and sends the
 * credentials through the client data manager, with mClubAuthTask blocking a second request while
 * one is in flight. On success it opens a menu screen left pending in the arguments or finishes
 * with RESULT_OK; the forgot-password and learn-more buttons open web pages in WebviewFragment.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.model.SUser;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.ButtonPlus;
import com.mimelor.utils.EditTextPlus;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClubSignInFragment extends MimelorFragment implements View.OnClickListener {

	private Logger LOG = LoggerFactory.getLogger(getClass());

	private EditTextPlus edClubId;
	private EditTextPlus edClubPassword;
	private ButtonPlus btnSignIn;
	private ButtonPlus btnForgotPassword;
	private ButtonPlus btnLearnMore;
	private ButtonPlus btnNotAMember;
	private TextView releaseNoTextView;

	/**
	 * Non-null only while a credential check is running; attemptLogin returns early in that case.
	 */
	private SRequest.AsyncTask mClubAuthTask;

	public ClubSignInFragment() {
		super(R.layout.club_sign_in);
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	protected void initializeView() {
		try {
			// A failure while styling or titling is logged and ignored, so the fields below are
			// still bound.
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));
			setTitle(getResources().getString(R.string.club_signin_title));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		edClubId = (EditTextPlus) getView().findViewById(R.id.edClubID);
		edClubPassword = (EditTextPlus) getView().findViewById(R.id.edClubPassword);
		btnSignIn = (ButtonPlus) getView().findViewById(R.id.btnClubSignIn);
		btnForgotPassword = (ButtonPlus) getView().findViewById(R.id.btnClubForgetPassword);
		btnLearnMore = (ButtonPlus) getView().findViewById(R.id.btnClubLearnMore);
		btnNotAMember = (ButtonPlus) getView().findViewById(R.id.btnClubNotAMember);
		releaseNoTextView = (TextView) getView().findViewById(R.id.releaseVerStrEditText);

		btnSignIn.setOnClickListener(this);
		btnForgotPassword.setOnClickListener(this);
		btnLearnMore.setOnClickListener(this);
		btnNotAMember.setOnClickListener(this);
	}

	@Override
	protected void loadContentInBackground() {
	}

	@Override
	protected void loadView() {
		SUser.MembershipInfo memberShipInfo = getClientDataManager().getMembershipInfo(getActivity());
		if (memberShipInfo != null) {
			if (memberShipInfo.getAccess() != null) {
				edClubId.setText(memberShipInfo.getAccess());
			}
		}

		// Existing members cannot edit the prefilled id and can only enter a password.
		if (getClientDataManager().isMemeber(getActivity())) {
			edClubId.setEnabled(false);
		}

		releaseNoTextView.setText(Utils.getAppVersionNo(getActivity()));
	}

	@Override
	protected void refreshView() {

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
	public void onClick(View v) {
		// Compares the clicked view by identity with the buttons bound in initializeView.
		if (v == btnSignIn) {
			attemptLogin();
		} else if (v == btnForgotPassword) {
			// Prefers the link supplied by the server defaults and falls back to a fixed address
			// when it is missing or empty.
			String webLink = SClientManager.getInstance().getServerDefault(getActivity(), "MEMBER_FORGOT_PASWORD_WEB_LINK");
			if (webLink == null || webLink.length() == 0) {
				webLink = "https://www.shop.example/PromotionsEvents/tabid/58/ctl/SendPassword/Default.aspx?returnurl=https%3a%2f%2fwww.shop.example%2fPromotionsEvents.aspx";
			}
			Bundle bundle = new Bundle();
			bundle.putString("weburl", webLink);
			bundle.putString("title",getResources().getString(R.string.app_name));
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), WebviewFragment.class, bundle);
		} else if (v == btnLearnMore) {
			Bundle bundle = new Bundle();
			bundle.putString("weburl", Constants.Defaults.LEARN_MORE_ABOUT_REWARDS.getValue(getActivity()));
			bundle.putString("title", getResources().getString(R.string.learn_more_text));
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), WebviewFragment.class, bundle);
		} else if (v == btnNotAMember) {

		}
	}

	private void attemptLogin() {
		if (mClubAuthTask != null) {
			return;
		}

		// Both values are trimmed, so input made only of spaces counts as empty below.
		String clubId = edClubId.getText().toString().trim();
		String clubPassword = edClubPassword.getText().toString().trim();

		boolean isPass = false;
		String popUpTitle = Constants.Defaults.APP_NAME.getValue(getActivity());
		String popUpMessage = "";

		// Both fields empty gives the general mandatory-fields message; otherwise the first empty
		// field is named by replacing the ***fieldname*** placeholder in its message.
		if (TextUtils.isEmpty(clubId) && TextUtils.isEmpty(clubPassword)) {
			popUpMessage = Constants.Defaults.MSG_COMPLETE_ALL_MANDATORY_FIELDS.getValue(getActivity());
		} else if (TextUtils.isEmpty(clubId)) {
			popUpMessage = Constants.Defaults.MSG_ENTER_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.club_account_id_text));
		} else if (TextUtils.isEmpty(clubPassword)) {
			popUpMessage = Constants.Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.club_account_password_text));
		} else {
			isPass = true;
		}

		if (!isPass) {
			Utils.showAlertDialog(false, getActivity(), popUpTitle, popUpMessage, null);
			return;
		}

		// Returns false after showing its own alert when there is no connection, so no request is
		// sent.
		if (!Utils.showAlertIfNoInternet(getActivity())) {
			return;
		}

		hideKeyboard();

		mClubAuthTask = getClientDataManager().requestCheckMemberCredentials(getActivity(), clubId, clubPassword, new SRequest.AsyncTaskListner() {
			@Override
			public void onStartRequest() {
				showLoadingView();
			}

			@Override
			public void onCompleteRequest(SRequest.Response response) {
				// Cleared before anything else, so the user can retry after a failed sign-in.
				mClubAuthTask = null;
				hideLoadingView();

				if (response != null && response.success) {

					// Reads the menu type stored under PENDING_REQUESTED_MENUTYPE in the fragment
					// arguments; NONE means no screen was waiting.
					Constants.MenuType requested = Constants.MenuType.detachFrom(getArguments(), "PENDING_REQUESTED_MENUTYPE");
					if (requested != Constants.MenuType.NONE) {
						// if there was a pending request to go to
						// a screen, we fire an intent to go to it
						MimelorHomeActivity.fireHomeScreenIntent(getActivity(), requested, null);
					} else {
						// otherwise we just return
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}

				} else {
					// Covers both a null response and an unsuccessful one; the response is passed
					// to the alert helper.
					Utils.showAlertDialog(getActivity(), response);
				}
			}
		});
	}

}
