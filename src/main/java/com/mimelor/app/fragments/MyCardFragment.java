/*
 * Shows the signed-in member's loyalty card: a silver, gold or platinum tier chosen by comparing
 * the amount spent with configurable thresholds, a progress bar, the amount spent, the expiry date
 * and a last-refresh label. initializeView binds the views, splits the tier frames by weight,
 * shows the member's name and builds the refresh row. It also sets dateFormat and strRefresh,
 * which loadView relies on. loadView reads membership info and wallets from the client data
 * manager and passes the computed progress to initShowValueProgressBar, which picks the bar height
 * and drawable. Tapping the refresh icon calls updateWallets, which fetches fresh details, re-runs
 * loadView, then fetches wallets and sends a local broadcast.
 */
package com.mimelor.app.fragments;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.SLocale;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.model.SUser;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyCardFragment extends MimelorFragment implements View.OnClickListener{
    private ImageView imageRefresh;
    private TextViewPlus txtAccumulatedSpent, txtExpiry, txtMemberShipComment, txtAmountSpent;
    private TextViewPlus txtRefresh;

    private TextViewPlus txtExpiryLabel;
    private TextViewPlus txtAmountSpentLabel;

    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Display format for expiry and refresh dates; stays null until initFormatDate picks a pattern
     * from the app language.
     */
    DateFormat dateFormat = null;
    /**
     * Pattern used to parse the expiry timestamp held in the membership info, e.g. "2016-01-05
     * 10:00:00".
     */
    DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Refresh label template read in initializeView; the text before its "***refreshdate***"
     * marker is kept and a date is appended to it.
     */
    String strRefresh = "";

    public MyCardFragment() {
        super(R.layout.my_card);

    }

    private FrameLayout frameSilver, frameGold, framePlatinum;

    private RelativeLayout relativeLayoutImageMembership;


    @Override
    public void onClick(View v) {
        // Only the refresh icon registers this listener, so other views never reach here; passing
        // true shows the loading view while the request runs.
        if(v == imageRefresh ) {
            // Refresh data
            updateWallets(true);
        }
    }
    private ProgressBar progressBar;
    @Override
    protected void initializeView() {
        relativeLayoutImageMembership = (RelativeLayout) getView().findViewById(R.id.rl_image_membership);

        TextView txtName = (TextView) getView().findViewById(R.id.txtName);
        TextView txtComingSoon = (TextView) getView().findViewById(R.id.txt_comingSoon);
        txtAccumulatedSpent = (TextViewPlus) getView().findViewById(R.id.txtAccumulatedSpentValue);
        txtExpiryLabel = (TextViewPlus)getView().findViewById(R.id.txtMemberShipExpiry);
        txtExpiry = (TextViewPlus) getView().findViewById(R.id.txtMemberShipExpiryValue);
        txtMemberShipComment= (TextViewPlus) getView().findViewById(R.id.txtMemberShipComment);

        txtAmountSpentLabel = (TextViewPlus) getView().findViewById(R.id.txtMemberShipAmountSpent);
        txtAmountSpent = (TextViewPlus) getView().findViewById(R.id.txtMemberShipAmountSpentValue);

        txtRefresh = (TextViewPlus) getView().findViewById(R.id.txt_my_receipt_refresh);
        imageRefresh = (ImageView)  getView().findViewById(R.id.image_refresh_my_receipt);
        LinearLayout lilRefresh = (LinearLayout)getView().findViewById(R.id.layout_refresh);

        frameSilver = (FrameLayout) getView().findViewById(R.id.frameSilver);
        frameGold = (FrameLayout) getView().findViewById(R.id.frameGold);
        framePlatinum = (FrameLayout) getView().findViewById(R.id.framePlatinum);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);

        // The three tier frames get weights 33, 33 and 34, which sum to 100, so the row is split
        // into near-thirds.
        setLayoutWeight(frameSilver, 33);
        setLayoutWeight(frameGold,33);
        setLayoutWeight(framePlatinum, 34);


        String strUserName = SClientManager.getInstance().getGivenName(getActivity());
        // Falls back to a single space when no given name is stored, so the title and name view
        // always receive a string.
        if (strUserName == null) {
            strUserName = " ";
        }
        setTitle(strUserName);
        txtName.setText(strUserName);
        String strComingSoon = Constants.Defaults.LABEL_REWARDS_COMING_SOON.getValue(getActivity());
        txtComingSoon.setText(strComingSoon);
        strRefresh = Constants.Defaults.LABEL_REWARDS_LAST_REFRESH.getValue(getActivity());
        String strCheckShowTime = Constants.Defaults.REWARDS_MODULE_ENABLED.getValue(getActivity());
        imageRefresh.setOnClickListener(this);

        // The refresh row is shown only when the rewards-module setting is exactly "1" and the
        // refresh label is non-empty; otherwise it is made INVISIBLE, which keeps its space in the
        // layout.
        if ("1".equals(strCheckShowTime)) {
            Calendar calendar = Calendar.getInstance();

            String strTime = "";

            // Today's date, e.g. "5 Jan 2016"
            strTime+=calendar.get(Calendar.DATE);
            SimpleDateFormat month_date = new SimpleDateFormat("MMM");
            strTime+=" "+month_date.format(calendar.getTime());
            strTime+=" "+calendar.get(Calendar.YEAR);

            if (strRefresh != null && !strRefresh.equals("") ) {
                // The -1 limit keeps trailing empty pieces; element 0 is the text before the
                // marker, or the whole label if the marker is absent, e.g. "Last refresh:
                // ***refreshdate***" gives "Last refresh: 5 Jan 2016".
                String[] splitTemp = strRefresh.split("\\*\\*\\*refreshdate\\*\\*\\*", -1);
                txtRefresh.setText(splitTemp[0]+strTime);
                lilRefresh.setVisibility(View.VISIBLE);
            }
            else {
                lilRefresh.setVisibility(View.INVISIBLE);
            }
        }
        else {
            lilRefresh.setVisibility(View.INVISIBLE);
        }
        // Must run before loadView formats any date, because it is the only place dateFormat gets
        // a value.
        initFormatDate();
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return false;
    }

    @Override
    protected void loadContentInBackground() {

    }

    /**
     * Upper bound of the progress scale; computed progress is clamped to it.
     */
    private static final int max_progress = 100;

    @Override
    protected void loadView() {
        // With no membership info the else branch shows zero amounts, the silver label, hidden
        // expiry views and an empty bar.
        SUser.MembershipInfo membershipInfo = getClientDataManager().getMembershipInfo(getActivity());
        if (membershipInfo != null) {
            String membershipLevel = Constants.SILVER_MEMBER;
            double userAmountSpent = membershipInfo.getAmountSpent();
            String strPointRequỉedForGoldMember = Constants.Defaults.POINTS_REQ_GOLD_MEMBER.getValue(getActivity(), Constants.POINTS_REQUIRED_FOR_GOLD_MEMBER);
            String strPointRequỉedForPlatinumMember = Constants.Defaults.POINTS_REQ_PLATANIUM_MEMBER.getValue(getActivity(), Constants.POINTS_REQUIRED_FOR_PLATINUM_MEMBER);
            // Built-in thresholds are kept unless both configured strings are numeric; if only one
            // is numeric, both defaults are still used, so the pair stays consistent.
            double pointRequỉedForGoldMember = Constants.DOUBLE_POINTS_REQUIRED_FOR_GOLD_MEMBER;
            double pointRequỉedForPlatinumMember = Constants.DOUBLE_POINTS_REQUIRED_FOR_PLATINUM_MEMBER;
            if (Utils.isNumeric(strPointRequỉedForGoldMember) && Utils.isNumeric(strPointRequỉedForPlatinumMember)) {
                pointRequỉedForGoldMember = Double.valueOf(strPointRequỉedForGoldMember);
                pointRequỉedForPlatinumMember = Double.valueOf(strPointRequỉedForPlatinumMember);
            }
            float progressValue;
            if(userAmountSpent <= 0) {
                progressValue= 0;
            }else {
                // The scale runs to platinum plus the gap between gold and platinum. For example,
                // gold 5000 and platinum 15000 give 15000 - 5000 + 15000 = 25000, so 10000 spent
                // shows 40 and 30000 spent is clamped to 100.
                progressValue = (((float) userAmountSpent) / ((float) (pointRequỉedForPlatinumMember - pointRequỉedForGoldMember + pointRequỉedForPlatinumMember))) * max_progress;
                if (progressValue > max_progress){
                    progressValue = max_progress;
                }
            }
            // show value progress bar
            initShowValueProgressBar((int) progressValue);
            // Tiers are chosen by half-open ranges: below gold is silver, from gold up to but not
            // including platinum is gold, and platinum or more is platinum.
            if (userAmountSpent < pointRequỉedForGoldMember) {
                membershipLevel = Constants.SILVER_MEMBER;

                relativeLayoutImageMembership.setBackgroundDrawable(getResources().getDrawable(R.drawable.silver_card));

                // Silver members have no expiry, so both expiry views are hidden while their label
                // texts are still set.
                txtExpiry.setVisibility(View.GONE);
                txtExpiryLabel.setVisibility(View.GONE);
                txtExpiryLabel.setText(getString(R.string.silver_membership_expiry));
                txtAmountSpentLabel.setText(getString(R.string.silver_membership_amount_spent));
                String strMembershipComment = "";
                txtMemberShipComment.setText(strMembershipComment);
            } else if (userAmountSpent < pointRequỉedForPlatinumMember) {
                membershipLevel = Constants.GOLD_MEMBER;
                relativeLayoutImageMembership.setBackgroundDrawable(getResources().getDrawable(R.drawable.gold_card));
                txtExpiry.setVisibility(View.VISIBLE);
                txtExpiryLabel.setVisibility(View.VISIBLE);
                txtExpiryLabel.setText(getString(R.string.gold_membership_expiry));
                txtAmountSpentLabel.setText(getString(R.string.gold_membership_amount_spent));
                String strMembershipComment = Constants.Defaults.MEMBERSHIP_GOLD_EXPIRY_DESC.getValue(getActivity());
                txtMemberShipComment.setText(strMembershipComment);
            } else if (userAmountSpent >= pointRequỉedForPlatinumMember) {
                membershipLevel = Constants.PLATINUM_MEMBER;
                relativeLayoutImageMembership.setBackgroundDrawable(getResources().getDrawable(R.drawable.platinum_card));
                txtExpiry.setVisibility(View.VISIBLE);
                txtExpiryLabel.setVisibility(View.VISIBLE);
                txtExpiryLabel.setText(getString(R.string.platinum_membership_expiry));
                txtAmountSpentLabel.setText(getString(R.string.platinum_membership_amount_spent));
                String strMembershipComment = Constants.Defaults.MEMBERSHIP_PLATINUM_EXPIRY_DESC.getValue(getActivity());
                txtMemberShipComment.setText(strMembershipComment);
            }
            String pressionFormat = "%f";
            // "%f" is passed as the number format and the underlined unit string from resources is
            // appended after the number.
            String strAmountSpent = Utils.formatDoubleValueToString(userAmountSpent, "", pressionFormat) + getString(R.string.d_vn_unit_underline);
            SpannableString amountSpent =  new SpannableString(strAmountSpent.trim());
            // Trimming first makes the last character a real character of the unit rather than
            // whitespace, and only that one character is underlined.
            amountSpent.setSpan(new UnderlineSpan(), amountSpent.length() -1,amountSpent.length(), 0);
            if (amountSpent != null) {
                txtAccumulatedSpent.setText(amountSpent);
                txtAmountSpent.setText(amountSpent);
            }else {
                txtAccumulatedSpent.setText(0 + getString(R.string.d_vn_unit_underline));
                txtAmountSpent.setText(0+ getString(R.string.d_vn_unit_underline));
            }

            // The stored timestamp is re-formatted with dateFormat, e.g. "2016-01-05 10:00:00"
            // becomes "05 Jan 2016" under the English pattern; if parsing fails, the stack trace
            // is printed and the expiry text is left unchanged.
            if (membershipInfo.getExpiryDate() != null) {
                String strDateExpiry = membershipInfo.getExpiryDate();
                if (strDateExpiry != null && !strDateExpiry.isEmpty()) {
                    try {
                        Date date = dateFormat1.parse(strDateExpiry);
                        String dateExpiry = dateFormat.format(date);
                        txtExpiry.setText(dateExpiry);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }else{
                    txtExpiry.setText("");
                }
            }else{
                txtExpiry.setText("");
            }
        } else {
            txtAccumulatedSpent.setText(0+getString(R.string.d_vn_unit_underline));
            txtAmountSpent.setText(0+getString(R.string.d_vn_unit_underline));
            txtMemberShipComment.setText("");
            txtAmountSpentLabel.setText(getString(R.string.silver_membership_amount_spent));
            txtExpiry.setVisibility(View.GONE);
            txtExpiryLabel.setVisibility(View.GONE);

            progressBar.setProgress(0);
        }
        SUser.Wallet userWallet = null;
        // Only the first wallet is used, and only to decide whether the expiry text is cleared;
        // both branches show today's date as the last-sync day.
        ArrayList<SUser.Wallet> wallets = getClientDataManager().getUserWallets(getActivity());
        if (wallets != null && wallets.size() > 0) {
            userWallet = wallets.get(0);
        }
        if (userWallet != null) {
            String lastSyncDay = dateFormat.format(new Date());
            // Uses the same marker split as initializeView; without a template, a resource label,
            // a space and the date are shown instead.
            if (strRefresh != null && !strRefresh.isEmpty()) {
                String[] splitTemp = strRefresh.split("\\*\\*\\*refreshdate\\*\\*\\*", -1);
                txtRefresh.setText(splitTemp[0] +lastSyncDay);
            }else{
                txtRefresh.setText(getString(R.string.member_last_update_text) +" "+ lastSyncDay);
            }
        }else {
            // With no wallet, the expiry text is blanked even if the membership branch above
            // filled it.
            txtExpiry.setText("");
            String currentDay = dateFormat.format(new Date());
            if (strRefresh != null && !strRefresh.isEmpty()) {
                String[] splitTemp = strRefresh.split("\\*\\*\\*refreshdate\\*\\*\\*", -1);
                txtRefresh.setText(splitTemp[0] +currentDay);
            }else {
                txtRefresh.setText(getString(R.string.member_last_update_text) +" "+ currentDay);
            }
        }
    }

    /**
     * Width 0 with a weight lets the parent LinearLayout share out horizontal space by weight;
     * null frames are skipped.
     */
    private void setLayoutWeight(FrameLayout frameLayout,float layoutWeight){
        if (frameLayout != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, layoutWeight
            );
            frameLayout.setLayoutParams(params);
        }
    }

    /**
     * Runs two requests in a chain: user details first, then wallets once details complete;
     * showLoading decides whether the loading view appears at the start.
     */
    private void updateWallets(final boolean showLoading) {
        // Update details in the background
        getClientDataManager().requestUpdateUserDetails(getActivity(), new SRequest.AsyncTaskListner() {
            @Override
            public void onStartRequest() {
                if (showLoading)
                    showLoadingView();
            }

            @Override
            public void onCompleteRequest(SRequest.Response response) {
                // The callback can arrive after the fragment is detached; returning here avoids
                // touching views or calling the manager with a null activity.
                if (getActivity() == null) return;
                // Redraws the card from the freshly updated details before the wallet request
                // starts.
                loadView();
                getClientDataManager().requestUserWallets(getActivity(), new SClientManager.GetWalletListner() {
                    @Override
                    public void onStartRequest() {

                    }

                    @Override
                    public void onCompleteRequest(final ArrayList<SUser.Wallet> wallets) {
                        // The loading view is hidden only when the wallet request completes, not
                        // when the details request does.
                        hideLoadingView();
                        try {
                            // Local broadcast with this action string lets other screens that
                            // register for it refresh their wallet data; any exception, such as a
                            // detached activity, is ignored.
                            Intent intent = new Intent("RewardsMyAccountFragment:WalletsUpdateBroadcast");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        } catch (Exception ex) {

                        }

                    }
                });
            }
        });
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

    private void initFormatDate() {
        // Creates the formatter only once: "dd MMM yyyy" for language "en_US" and "dd/MM/yyyy" for
        // "in_ID"; for any other language code it is left as it is.
        if (dateFormat == null) {
            String lang = SLocale.getLanguage(getActivity());
            if ("en_US".equals(lang)) {
                dateFormat = new SimpleDateFormat("dd MMM yyyy");
            } else if ("in_ID".equals(lang)) {
                dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            }
        }
    }

    /* Sets the progress and picks the bar height / drawable matching the value */
    private void initShowValueProgressBar(int value) {
        progressBar.setProgress(value);
        if (progressBar != null) {
            int pixels;
            // Values up to 93 use the rounded drawable, with a height that grows for the smallest
            // values: 1 gives 14dp, 2 gives 19dp, up to 6 at 38dp, while 0 and 7 to 93 get 40dp.
            if(value <= 93){

                if (value == 1){
                    pixels = Utils.convertDpToPixel(14, getActivity());
                }else if (value == 2){
                    pixels = Utils.convertDpToPixel(19, getActivity());
                }else if (value == 3){
                    pixels = Utils.convertDpToPixel(26, getActivity());
                }else if (value == 4){
                    pixels = Utils.convertDpToPixel(30, getActivity());
                }else if (value == 5){
                    pixels = Utils.convertDpToPixel(34, getActivity());
                }else if (value == 6){
                    pixels = Utils.convertDpToPixel(38, getActivity());
                }else {
                    pixels = Utils.convertDpToPixel(40, getActivity());
                }
                // Assumes the bar sits in a RelativeLayout, since its layout params are cast to
                // RelativeLayout.LayoutParams before the height is changed.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                layoutParams.height = pixels;
                LOG.debug("progressBar height: " + pixels);
                progressBar.setLayoutParams(layoutParams);
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_progress_round_corner));
            }else if(value == 94){
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_progress_bar_94));
            }else if(value == 95){
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_progress_bar_95));
            }else if(value == 96){
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_progress_bar_96));
            }else if(value == 97){
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_progress_bar_97));
            }else if(value == 98){
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_progress_bar_98));
            }else if(value == 99){
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_progress_bar_99));
            }else if(value >= 100){
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_progress_bar_100));
            }
        }
    }
}
