/*
 * Terms-of-use screen that loads a configured URL into a WebView and uses the right "agree" button
 * to move on to SignUpFragment. If the arguments carry the GetNowCallbacks key, sign-up is started
 * for a result and this screen stays open. Otherwise sign-up is started directly, with the
 * arguments passed along only when a pending menu type is set, and this activity finishes. The
 * inner WebClient turns the activity's progress indicator on and off around page loads and sends
 * mailto links to an email app through newEmailIntent. Any key press walks back through the
 * WebView's history first, and onActivityResult passes sign-up's club sign-in flag up to this
 * activity's caller.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUpTermsAndCondsFragment extends MimelorFragment {
    WebView mWebView;
    private Logger LOG = LoggerFactory.getLogger(getClass());
    public static final int SIGN_UP_TERMS_AND_CONDS_CALL_REQUEST_CODE = 1113;

    public SignUpTermsAndCondsFragment() {
        super(R.layout.web_view);
    }

    protected boolean shouldLoadDatabaseIfRequired() {
        return false;
    }

    @Override
    protected void initializeView() {
        mWebView = (WebView) getView().findViewById(R.id.webView);
        // The client is attached before loadUrl, so the first page load also goes through its
        // progress and link callbacks.
        mWebView.setWebViewClient(new WebClient());

        setTitle(getActivity().getResources().getString(R.string.terms));
        setTextAgree(getActivity().getResources().getString(R.string.text_agree));

        try {
            String termsUrl = Constants.Defaults.TERMS_OF_USE_URL.getValue(getActivity());
            mWebView.loadUrl(termsUrl);
            WebSettings ws = mWebView.getSettings();
            ws.setCacheMode(WebSettings.LOAD_DEFAULT);

            setRightButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays null unless a pending operation is found, so by default SignUpFragment
                    // gets no arguments.
                    Bundle bundle = null;

                    Constants.MenuType pendingRequestedMenuType = Constants.MenuType.detachFrom(getArguments(),
                            "PENDING_REQUESTED_MENUTYPE");

                    // A null type or NONE means there is nothing to pass on.
                    if (pendingRequestedMenuType != null && pendingRequestedMenuType != Constants.MenuType.NONE) {
                        bundle = getArguments();
                    }

                    // Builds a fresh bundle with only this flag, dropping any pending-operation
                    // arguments, and starts sign-up for SIGN_UP_CALL_REQUEST_CODE so its outcome
                    // comes back to onActivityResult here.
                    if(getArguments().containsKey("RewardDetailsFragment:GetNowCallbacks")) {
                        bundle = new Bundle();
                        bundle.putBoolean("RewardDetailsFragment:GetNowCallbacks", true);
                        MimelorFragmentActivity.fireFragmentIntentForResult(SignUpTermsAndCondsFragment.this, SignUpFragment.class,
                                bundle, SignUpFragment.SIGN_UP_CALL_REQUEST_CODE);
                    }
                    else {
                        MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                                SignUpFragment.class, bundle);
                        // Finishing after the start takes the terms screen off the back stack
                        // behind sign-up.
                        getActivity().finish();
                    }
                }
            });
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        try {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        } catch (Exception e) {
        }
    }

    /**
     * Wraps the single address in an array for EXTRA_EMAIL but puts cc in as a plain string; the
     * message/rfc822 type limits the chooser to apps that handle email.
     */
    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");
        return intent;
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

    /**
     * Applies to every key code, not only back: while the page has history, the key goes back one
     * page and returns false without calling the parent handler.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        try {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return false;
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        return super.onKeyUp(keyCode, event);

    }

    public class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Page callbacks can arrive after the fragment has left its activity, so the indicator
            // is only touched while getActivity() is non-null.
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(true);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Mailto links are split into to, subject, body and cc for the email intent. Returning
            // true keeps the WebView from loading the link, and the reload redraws the current
            // page.
            if (url != null && url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = newEmailIntent(SignUpTermsAndCondsFragment.this.getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                startActivity(i);
                view.reload();
                return true;
            } else {
                // Other URLs are loaded by this call, and false is returned.
                view.loadUrl(url);
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result for the sign-up request is passed on, and the club flag is
        // copied only when it is true. For example, a result whose extras hold ClubSignIn=false
        // leaves this activity's intent without that extra.
        if (resultCode == Activity.RESULT_OK && requestCode == SignUpFragment.SIGN_UP_CALL_REQUEST_CODE) {
            Intent intent = getActivity().getIntent();
            if(data.getExtras().containsKey("SignUpFragment:ClubSignIn")){
                boolean isSignInToClub = data.getExtras().getBoolean("SignUpFragment:ClubSignIn");
                if(isSignInToClub) {
                    intent.putExtra("SignUpFragment:ClubSignIn", isSignInToClub);
                }
            }
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
        // Runs for every result, including a cancelled one, so this screen always closes once
        // sign-up returns.
        getActivity().finish();
    }
}
