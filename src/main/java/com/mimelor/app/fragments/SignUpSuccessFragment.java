/*
 * Thank-you screen shown after sign-up, with the signed-in user's full name appended to its text,
 * and three controls that lead on from there. The scan-receipt button opens the home screen's
 * receipt scanning, while the Learn More and FAQ links open configured web pages through
 * changeFragment and WebviewFragment. While the screen is resumed, both the right button and the
 * back image hand the fragment's arguments to SigninFragment.performPendingRequestedOperation. On
 * pause, the back image is switched to a handler that just finishes the activity. The background
 * load and update hooks do no work and report that there is nothing to update.
 */
package com.mimelor.app.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUpSuccessFragment extends MimelorFragment implements View.OnClickListener{

    private Button mScanReceipt;
    private TextView txtFAQ, txtLearnMore;
    private TextViewPlus mThankYou;
    private Bundle args;
    /**
     * Starts empty so that, when nobody is signed in, the check below leaves the thank-you text
     * unchanged.
     */
    private String fullName = "";
    private Logger LOG = LoggerFactory.getLogger(getClass());
    public SignUpSuccessFragment() {
        super(R.layout.signup_success);
    }

    @Override
    protected void onChangeLocation() {
        super.onChangeLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replaces the back handler that onResume installs, so while paused, back only closes the
        // activity and runs no pending operation.
        setImgBackOnClick(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setRightButtonListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Both handlers read getArguments() at click time, so they see whatever arguments
                // the fragment holds then.
                SigninFragment.performPendingRequestedOperation(getActivity(),
                        getArguments());
            }
        });

        setImgBackOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SigninFragment.performPendingRequestedOperation(getActivity(),
                        getArguments());
            }
        });

    }


    @Override
    protected void initializeView() {
        // Only the background colour and the title are guarded, and a failure is logged; the view
        // lookups below run even if this block throws.
        try {
            getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));
            setTitle(getResources().getString(R.string.signin_sign_up_text));
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }



        mScanReceipt = (Button) getView().findViewById(R.id.btnSignUpScanReceipt);
        txtLearnMore = (TextView)getView().findViewById(R.id.txtLearnMore);
        txtFAQ = (TextView)getView().findViewById(R.id.txtFAQ);

        mThankYou = (TextViewPlus) getView().findViewById(R.id.txtThankyou);



        // append the signed-in user's full name to the thank-you text
        if (SClientManager.getInstance().isSignedIn(getActivity())) {
            fullName = SClientManager.getInstance().getFullName(getActivity());
        }

        // The null check covers getFullName returning null. For example, a layout text "Thank you"
        // and a name N give "Thank you N", with a single space between them.
        if (fullName != null && !fullName.isEmpty()) {
            mThankYou.setText(mThankYou.getText().toString() + " " + fullName);
        }
        else {
            mThankYou.setText(mThankYou.getText().toString());
        }

        // One listener, this fragment, serves all three controls and tells them apart by view id
        // in onClick.
        mScanReceipt.setOnClickListener(this);
        txtLearnMore.setOnClickListener(this);
        txtFAQ.setOnClickListener(this);

    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return true;
    }

    @Override
    protected void loadContentInBackground() {

    }

    @Override
    protected void loadView() {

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
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.btnSignUpScanReceipt:
                MimelorHomeActivity.fireHomeScreenIntent(getActivity(),
                        Constants.MenuType.SCAN_RECEIPT, null);
                break;

            case R.id.txtLearnMore:
                // Learn More opens the rewards program URL under the terms title, and FAQ opens
                // the FAQs URL under the privacy title.
                String rewardsUrl =Constants.Defaults.REWARDS_PROGRAM_URL.getValue(getActivity());
                changeFragment(getString(R.string.terms), rewardsUrl);
                break;


            case R.id.txtFAQ:
                String faqsUrl = Constants.Defaults.FAQS_URL.getValue(getActivity());
                changeFragment(getString(R.string.privacy), faqsUrl);
                break;
            default:
                break;

        }

    }


    /**
     * Puts the URL under "weburl" and the title under "title", then starts WebviewFragment in a
     * new fragment activity with that bundle.
     */
    private void changeFragment(String title, String urlWebView) {
        Bundle bundle = new Bundle();
        bundle.putString("weburl", urlWebView);
        bundle.putString("title", title);
        MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                WebviewFragment.class, bundle);
    }

}
