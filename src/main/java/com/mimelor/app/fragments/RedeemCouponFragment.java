/*
 * initializeView reads the ids and wires the right button to redeem. loadContentInBackground looks
 * up the coupon and its campaign through the client data manager, and loadView puts the campaign
 * name in the title. The fragment is the listener of its own redeem request: mRedeemTask holds the
 * running request, blocks a second send until onCompleteRequest clears it, and is cancelled in
 * onDestroy.
 */
package com.mimelor.app.fragments;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The merchant enters the redemption code of the coupon given by "COUPON_ID" (campaign
 * "CAMPAIGN_ID"). The action-bar right button that MimelorFragmentActivity shows for this screen
 * sends it. On success the coupon shows as redeemed and the screen closes once the alert is
 * confirmed.
 */
public class RedeemCouponFragment extends MimelorFragment implements SRequest.AsyncTaskListner {

    /**
     * Non-null only while a redeem request is running.
     */
    SRequest.AsyncTask mRedeemTask;
    EditText mCodeEditText;
    TextView mTitleTextView;
    TextView mStatusTextView;

    private Integer mCouponId;
    private Integer mCampaignId;
    /**
     * Filled by loadContentInBackground and read by loadView; both stay null when the lookups find
     * nothing.
     */
    private SCoupon mCoupon;
    private SCampaign mCampaign;

    private Logger LOG = LoggerFactory.getLogger(getClass());

    public RedeemCouponFragment() {
        super(R.layout.redeem_coupon);
    }

    @Override
    protected void initializeView() {
        setTitle(getString(R.string.redeem_text));
        try {
            // A failure to set the background is only logged.
            getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        if (getArguments() != null) {
            if (getArguments().containsKey("COUPON_ID")) {
                // getInt gives 0 for a missing key, so the key is checked first to leave the id
                // null.
                mCouponId = getArguments().getInt("COUPON_ID");
            }
            if (getArguments().containsKey("CAMPAIGN_ID")) {
                mCampaignId = getArguments().getInt("CAMPAIGN_ID");
            }
        }
        LOG.debug("couponId: " + mCouponId + ", campaignId: " + mCampaignId);

        mTitleTextView = (TextView) getView().findViewById(R.id.redeemCouponTitle);
        mStatusTextView = (TextView) getView().findViewById(R.id.redeemCouponStatus);
        mCodeEditText = (EditText) getView().findViewById(R.id.edRedeemCouponCode);

        setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeem();
            }
        });
    }

    /**
     * A request is sent only when none is running and a code has been entered.
     */
    private void redeem() {
        // Without a coupon id there is nothing to redeem, and the button does nothing.
        if (mRedeemTask != null || mCouponId == null) {
            return;
        }
        String code = mCodeEditText.getText().toString();
        if (TextUtils.isEmpty(code)) {
            String message = Constants.Defaults.MSG_ENTER_INFORMATION.getValue(getActivity());
            // The FIELD_EXPRESSION placeholder in the stored message is replaced by the name of
            // the redemption code field.
            String popupMessage = message.replace(FIELD_EXPRESSION, getString(R.string.scr_redemption_code_text));
            Utils.showAlertDialog(false, getActivity(), Constants.Defaults.APP_NAME.getValue(getActivity()), popupMessage, null);
        } else {
            hideKeyboard();
            // The current time is sent along with the code. The returned task is kept so that
            // repeated taps are ignored until the answer arrives.
            mRedeemTask = getClientDataManager().requestRedeemCoupon(getActivity(), mCouponId, code, new Date(), this);
        }
    }

    @Override
    public void onStartRequest() {
        showLoadingView();
    }

    @Override
    public void onCompleteRequest(SRequest.Response response) {
        // Cleared first so that a failed attempt can be sent again.
        mRedeemTask = null;
        hideLoadingView();
        if (getActivity() == null) {
            return;
        }
        if (response != null && response.success) {
            showRedeemed();
            Utils.showAlertDialog(false, getActivity(), Constants.Defaults.APP_NAME.getValue(getActivity()),
                    getString(R.string.scr_redeem_coupon_success), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
        } else {
            // Covers a null response too; the code field stays enabled so the merchant can retry.
            Utils.showAlertDialog(getActivity(), response);
        }
    }

    private void showRedeemed() {
        mCodeEditText.setEnabled(false);
        mStatusTextView.setText(getString(R.string.redeemed_upper_text));
        mStatusTextView.setVisibility(View.VISIBLE);
        setRightButtonInvisible();
    }

    @Override
    protected void loadContentInBackground() {
        if (mCouponId != null) {
            mCoupon = getClientDataManager().getCouponById(getActivity(), mCouponId);
        }
        // The handed-over campaign id wins, and the coupon's own campaign is the fallback. For
        // example, no CAMPAIGN_ID and a coupon of campaign 12 load campaign 12.
        Integer campaignId = mCampaignId;
        if (campaignId == null && mCoupon != null) {
            campaignId = mCoupon.getCampaignId();
        }
        if (campaignId != null) {
            mCampaign = getClientDataManager().getCampaignById(getActivity(), campaignId);
        }
    }

    @Override
    protected void loadView() {
        if (mCampaign != null) {
            mTitleTextView.setText(mCampaign.getName());
        }
    }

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
    protected void refreshView() {
    }

    @Override
    public void onDestroy() {
        // Cancels a request still running when the fragment is destroyed.
        if (mRedeemTask != null) {
            mRedeemTask.cancel(true);
        }
        super.onDestroy();
    }
}
