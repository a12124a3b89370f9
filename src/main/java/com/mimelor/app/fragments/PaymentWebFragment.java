/*
 * Builds the payment page address from the handed-over arguments in initializeView and loads it in
 * the WebView. WebClient watches each navigation and, on reaching the return or cancel address,
 * keeps the WebView from loading it and calls confirmPayment or paymentNotMade instead. Both set
 * isPaymentEnded at once; the client, the action-bar back button and onKeyUp check it so that no
 * later navigation or key press starts another confirmation or revocation. The server requests go
 * through getClientDataManager with listeners that show and hide the loading view and drop the
 * result once the fragment has no activity. The loading hooks of MimelorFragment are empty because
 * the screen loads no content of its own.
 */
package com.mimelor.app.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.asynctasks.TrackingTask;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buy-now payment page. OfferDetailsFragment hands over the payment "token", "paypalAccount",
 * "paymentMethod" and "transactionId" (all Strings) and "CAMPAIGN_ID" (int). The payment page is
 * shown in a WebView; when it returns, the payment is confirmed with the server and the bought
 * coupon opens. When the payment is not made (cancelled on the page, the screen left, or the
 * server does not confirm it), PAYMENT_FAILED is tracked, the purchase is revoked and the outcome
 * is shown before the screen closes.
 */
public class PaymentWebFragment extends MimelorFragment {

    WebView mWebView;

    private String mToken;
    private String mPaypalAccount;
    private String mPaymentMethod;
    /**
     * Null when "transactionId" is missing or is not a number.
     */
    private Integer mTransactionId;
    /**
     * Null when "CAMPAIGN_ID" was not handed over; tracking is then skipped.
     */
    private Integer mCampaignId;

    /**
     * Set once the payment has ended one way or the other, so it is confirmed or revoked only once.
     */
    private boolean isPaymentEnded;

    private Logger LOG = LoggerFactory.getLogger(getClass());

    public PaymentWebFragment() {
        super(R.layout.payment_web);
    }

    @Override
    protected void initializeView() {
        setTitle(getString(R.string.scr_payment_title));

        Bundle args = getArguments();
        if (args != null) {
            mToken = args.getString("token");
            mPaypalAccount = args.getString("paypalAccount");
            mPaymentMethod = args.getString("paymentMethod");
            try {
                // Integer.valueOf throws NumberFormatException for a null or non-numeric string.
                // That is caught and logged, and mTransactionId stays null, so the page address
                // has no transactionId and the confirmation request gets null.
                mTransactionId = Integer.valueOf(args.getString("transactionId"));
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
            // getInt returns 0 for a missing key, so the key is checked first to keep an absent
            // campaign null rather than 0.
            if (args.containsKey("CAMPAIGN_ID")) {
                mCampaignId = args.getInt("CAMPAIGN_ID");
            }
        }
        LOG.debug("transactionId: " + mTransactionId + ", campaignId: " + mCampaignId + ", paymentMethod: " + mPaymentMethod
                + ", paypalAccount: " + mPaypalAccount);

        mWebView = (WebView) getView().findViewById(R.id.paymentWebView);
        mWebView.setWebViewClient(new WebClient());
        try {
            // A failure here is only logged, and the page is still loaded.
            mWebView.getSettings().setJavaScriptEnabled(true);
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        // The action-bar back button leaves the page without paying.
        setImgBackOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the outcome is known, back only closes the screen; before that, leaving
                // counts as an unpaid purchase and goes through the revoke path.
                if (isPaymentEnded) {
                    getActivity().finish();
                } else {
                    paymentNotMade(null);
                }
            }
        });

        // Each value is added as an encoded query parameter, and null values are skipped. For
        // example, token "abc" and transactionId 42 give
        // ?token=abc&transactionId=42&returnUrl=…&cancelUrl=… after the page address.
        Uri.Builder builder = Uri.parse(getString(R.string.scr_payment_page_url)).buildUpon();
        appendParam(builder, "token", mToken);
        appendParam(builder, "paypalAccount", mPaypalAccount);
        appendParam(builder, "paymentMethod", mPaymentMethod);
        appendParam(builder, "transactionId", mTransactionId != null ? mTransactionId.toString() : null);
        appendParam(builder, "returnUrl", getString(R.string.scr_payment_return_url));
        appendParam(builder, "cancelUrl", getString(R.string.scr_payment_cancel_url));
        String paymentUrl = builder.build().toString();
        LOG.debug("payment url: " + paymentUrl);
        mWebView.loadUrl(paymentUrl);
    }

    /**
     * Leaves a parameter out instead of sending the text "null".
     */
    private static void appendParam(Uri.Builder builder, String name, String value) {
        if (value != null) {
            builder.appendQueryParameter(name, value);
        }
    }

    /**
     * The payment page came back to the return address: the server confirms the payment with the
     * token it carries (or the one handed over), and the bought coupon opens.
     */
    private void confirmPayment(String returnUrl) {
        // Set before the request so that a second return navigation or a back press while it runs
        // neither confirms again nor revokes.
        isPaymentEnded = true;
        // The token in the return address wins; when it is absent or empty, the one handed over is
        // sent instead.
        Map<String, String> params = Utils.extractParams(returnUrl);
        String token = params.get("token");
        if (TextUtils.isEmpty(token)) {
            token = mToken;
        }
        getClientDataManager().requestConfirmPaymentCoupon(getActivity(), token, mTransactionId, new SRequest.AsyncTaskListner() {
            @Override
            public void onStartRequest() {
                showLoadingView();
            }

            @Override
            public void onCompleteRequest(SRequest.Response response) {
                hideLoadingView();
                // The fragment was detached while the request ran, so there is nothing to show or
                // close.
                if (getActivity() == null) {
                    return;
                }
                if (response != null && response.success) {
                    LOG.debug("payment confirmed");
                    try {
                        // The coupon id arrives as a String; "57" opens DownloadedCouponFragment
                        // with COUPON_ID 57. A missing id opens nothing, and a non-numeric one is
                        // caught and logged. The screen closes in each case.
                        String couponId = response.result != null ? response.result.get("couponId") : null;
                        if (couponId != null) {
                            Bundle b = new Bundle();
                            b.putInt("COUPON_ID", Integer.parseInt(couponId));
                            MimelorFragmentActivity.fireFragmentIntent(getActivity(), DownloadedCouponFragment.class, b);
                        }
                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }
                    getActivity().finish();
                } else {
                    LOG.debug("payment not confirmed");
                    // The unconfirmed response is passed on so that its message can be shown after
                    // the purchase is revoked.
                    paymentNotMade(response);
                }
            }
        });
    }

    /**
     * Tracks PAYMENT_FAILED, revokes the purchase and shows why the payment was not made: the
     * server's answer when there is one, otherwise that the payment was not made. The screen closes
     * when the alert is confirmed.
     */
    private void paymentNotMade(final SRequest.Response response) {
        // Set again for the paths that come here directly: the back button, the cancel address and
        // onKeyUp.
        isPaymentEnded = true;
        if (mCampaignId != null) {
            TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.PAYMENT_FAILED,
                    SClientManager.TrackObjectType.CAMPAIGN, mCampaignId);
        }
        // The revoke request is sent even when mCampaignId is null.
        getClientDataManager().requestRevokePurchaseCoupon(getActivity(), mCampaignId, new SRequest.AsyncTaskListner() {
            @Override
            public void onStartRequest() {
                showLoadingView();
            }

            @Override
            public void onCompleteRequest(SRequest.Response revokeResponse) {
                hideLoadingView();
                if (getActivity() == null) {
                    return;
                }
                LOG.debug("purchase revoked: " + (revokeResponse != null && revokeResponse.success));
                DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                };
                // Only an unsuccessful server answer is shown. A null response covers leaving the
                // page, the cancel address, and a confirmation that got no answer, and these get
                // the generic "payment not made" message.
                if (response != null && !response.success) {
                    Utils.showAlertDialog(getActivity(), response, close);
                } else {
                    Utils.showAlertDialog(false, getActivity(), Constants.Defaults.APP_NAME.getValue(getActivity()),
                            getString(R.string.scr_payment_not_made), false, close);
                }
            }
        });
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

    /**
     * Goes back through the WebView's history first. Only on the first page does the key end the
     * payment, and only while it has not ended; after that it falls through to the superclass. The
     * handled cases return false without calling the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return false;
            }
            // Leaving the page before it returned means the payment was not made.
            if (!isPaymentEnded) {
                paymentNotMade(null);
                return false;
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Inner, not static, so it can read isPaymentEnded and call the fragment's methods.
     */
    public class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The activity's progress indicator is shown only while the fragment is attached.
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(true);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LOG.debug("shouldOverrideUrlLoading: " + url);
            // A prefix match, so a return or cancel address followed by query parameters still
            // matches. Returning true keeps the WebView from loading that address. Every other
            // address, and every address once the payment has ended, is loaded normally.
            if (url != null && !isPaymentEnded) {
                if (url.startsWith(getString(R.string.scr_payment_return_url))) {
                    confirmPayment(url);
                    return true;
                } else if (url.startsWith(getString(R.string.scr_payment_cancel_url))) {
                    paymentNotMade(null);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
            super.onPageFinished(view, url);
        }
    }
}
