/*
 * Shows the signed-in user's receipt screen: membership tier, amount spent, a last-refresh label
 * and up to ten wallet receipts. initializeView binds the views and listeners, shows the cached
 * receipts at once and then asks the client data manager for fresh ones. The refresh icon
 * re-requests user details and wallets; when they arrive, loadView redraws the header and a local
 * broadcast announces the new wallets. Receipts are sorted and kept in lstReceipts, then handed to
 * RecentActivityAdappter, and the list view is sized to show every row. Tapping a rejected receipt
 * opens a dialog with its reason and a link to the contact screen.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.SLocale;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.model.SUser;
import com.mimelor.model.SWalletReceipt;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.ButtonPlus;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles its own button and icon clicks through onClick, so each clickable view in initializeView
 * registers this fragment as its listener.
 */
public class MyReceiptFragment extends MimelorFragment implements View.OnClickListener {

    private TextViewPlus txtTypeMembers;

    private TextViewPlus txtPointBlanceValue;
    private TextViewPlus txtRefresh;

    /**
     * The logger is per instance and named after the runtime class, so it follows any subclass.
     */
    private Logger LOG = LoggerFactory.getLogger(getClass());

    private ButtonPlus btnScanReceipt;
    private ButtonPlus btnLearnMoreActivity;


    /**
     * Rebuilt on every setListAdapter call rather than updated in place.
     */
    private RecentActivityAdappter recentActivityAdappter;
    private ImageView imageRefresh;
    /**
     * The sorted list that the item-click handler indexes by position. It is replaced on each
     * setListWalletReceipts call.
     */
    private List<SWalletReceipt> lstReceipts;

    /**
     * Filled lazily by initFormatDate and kept for the fragment's lifetime. It stays null for
     * languages other than en_US and in_ID.
     */
    DateFormat dateFormat = null;

    private ListView listViewRecentActivity;

    /**
     * The configured last-refresh label, loaded in initializeView and reused by loadView. Only the
     * text before its "***refreshdate***" marker is shown, with a date appended.
     */
    String strRefresh = "";

    public MyReceiptFragment() {
        super(R.layout.my_receipt);
    }

    @Override
    public void onClick(View v) {

        // A refresh runs two independent requests: user details with wallets, and receipts. They
        // can finish in either order.
        if (v == imageRefresh) {
            //refresh wallets and receipt list
            updateWallets(true);
            // Shows no loading view of its own; only the wallet chain above toggles it.
            updateListReceipts();
        } else if (v == btnScanReceipt) {
            ViewUtils.showDialogCamera(getActivity(), null, LOG);
        } else if (v == btnLearnMoreActivity) {
            Bundle argu = new Bundle();
            // The help page address comes from configuration and reaches WebviewFragment under the
            // "weburl" key.
            argu.putString("weburl", Constants.Defaults.RECEIPT_STATUS_HELP.getValue(getActivity()));
            MimelorFragmentActivity.fireFragmentIntent(getActivity(), WebviewFragment.class, argu);
        }
    }


    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        // This screen reads everything through the client data manager, so the base class is told
        // not to load its database first.
        return false;
    }

    @Override
    protected void loadContentInBackground() {
    }

    @Override
    protected void loadView() {
        // get membership info of the user
        SUser.MembershipInfo membershipInfo = getClientDataManager().getMembershipInfo(getActivity());

        if (membershipInfo != null) {
            //check user activity
            double userAmountSpent = membershipInfo.getAmountSpent();
            String strPointRequỉedForGoldMember = Constants.Defaults.POINTS_REQ_GOLD_MEMBER.getValue(getActivity(), Constants.POINTS_REQUIRED_FOR_GOLD_MEMBER);
            String strPointRequỉedForPlatinumMember = Constants.Defaults.POINTS_REQ_PLATANIUM_MEMBER.getValue(getActivity(), Constants.POINTS_REQUIRED_FOR_PLATINUM_MEMBER);

            double pointRequỉedForGoldMember = Constants.DOUBLE_POINTS_REQUIRED_FOR_GOLD_MEMBER;//Costant for default value
            double pointRequỉedForPlatinumMember = Constants.DOUBLE_POINTS_REQUIRED_FOR_PLATINUM_MEMBER;//Costant for default value

            // The configured thresholds are used only when both strings are numeric. If either is
            // not, both fall back to the defaults, so the two limits always come from the same
            // source.
            if (Utils.isNumeric(strPointRequỉedForGoldMember) && Utils.isNumeric(strPointRequỉedForPlatinumMember)) {
                pointRequỉedForGoldMember = Double.valueOf(strPointRequỉedForGoldMember);
                pointRequỉedForPlatinumMember = Double.valueOf(strPointRequỉedForPlatinumMember);
            }

            if (userAmountSpent < pointRequỉedForGoldMember) {
                // silver member
                txtTypeMembers.setText(getString(R.string.silver_member));

            } else if (userAmountSpent < pointRequỉedForPlatinumMember) {
                // gold member
                txtTypeMembers.setText(getString(R.string.gold_member));

            } else if (userAmountSpent >= pointRequỉedForPlatinumMember) {
                // platinum member
                txtTypeMembers.setText(getString(R.string.platinum_member));
            }
            membershipInfo.getPointsExpiring();
            //Format value by blance
            String pressionFormat = "%f";
            // Passes an empty string and "%f" to Utils for the spend, then appends the unit text.
            String strPointBlance = Utils.formatDoubleValueToString(userAmountSpent, "", pressionFormat);
            txtPointBlanceValue.setText(strPointBlance + getString(R.string.d_vn_unit_underline));
        } else {
            //user normal type vs 0 point balance
            txtTypeMembers.setText(getString(R.string.silver_member));
            // Without membership info, the screen shows silver and a zero balance in the same unit
            // text.
            txtPointBlanceValue.setText("0" + getString(R.string.d_vn_unit_underline));
        }

        // Must run before the dateFormat.format calls below, which depend on the cached format.
        initFormatDate();
        SUser.Wallet userWallet = null;

        ArrayList<SUser.Wallet> wallets = getClientDataManager().getUserWallets(getActivity());
        if (wallets != null && wallets.size() > 0) {
            userWallet = wallets.get(0);
        }

        // Both branches write the same label. The first wallet is looked up, but the label never
        // uses its data.
        if (userWallet != null) {
            String lastSyncDay = dateFormat.format(new Date());

            if (strRefresh != null && !strRefresh.isEmpty()) {
                // The split uses a regex, so the stars are escaped. If the marker is absent,
                // element 0 is the whole label and the date is simply appended.
                String[] splitTemp = strRefresh.split("\\*\\*\\*refreshdate\\*\\*\\*");
                txtRefresh.setText(splitTemp[0] + lastSyncDay);
            } else {
                txtRefresh.setText(getString(R.string.member_last_update_text) + " " + lastSyncDay);
            }
        } else {
            String currentDay = dateFormat.format(new Date());
            if (strRefresh != null && !strRefresh.isEmpty()) {
                String[] splitTemp = strRefresh.split("\\*\\*\\*refreshdate\\*\\*\\*");
                txtRefresh.setText(splitTemp[0] + currentDay);
            } else {
                txtRefresh.setText(getString(R.string.member_last_update_text) + " " + currentDay);
            }
        }
    }

    /**
     * Chains two requests: the user-details update, then the wallet list. showLoading only
     * controls whether the loading view appears at the start; the wallet callback hides it in
     * either case.
     */
    private void updateWallets(final boolean showLoading) {
        getClientDataManager().requestUpdateUserDetails(getActivity(), new SRequest.AsyncTaskListner() {

            @Override
            public void onStartRequest() {
                if (showLoading)
                    showLoadingView();
            }

            @Override
            public void onCompleteRequest(SRequest.Response response) {
                // The fragment may have detached while the request ran. Without an activity,
                // loadView and the next request would have no context.
                if (getActivity() == null) return;

                // Redraws the tier and balance from the updated details before the wallet list is
                // requested.
                loadView();

                getClientDataManager().requestUserWallets(getActivity(), new SClientManager.GetWalletListner() {

                    @Override
                    public void onStartRequest() {
                    }

                    @Override
                    public void onCompleteRequest(ArrayList<SUser.Wallet> wallets) {
                        hideLoadingView();
                        // Any exception from getting the broadcast manager or sending the
                        // broadcast is swallowed, so a failed notice leaves the finished request
                        // unaffected.
                        try {
                            // Announces the new wallets to any local receiver registered for this
                            // action string. The string must match the receiver's filter exactly.
                            Intent intent = new Intent("RewardsMyAccountFragment:WalletsUpdateBroadcast");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        } catch (Exception ex) {
                            // broadcast failures are ignored
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void refreshView() {

    }

    /**
     * Binds views and registers listeners first; the later steps write into those fields. It then
     * sets the title and name, decides whether the refresh row is shown, and lists the cached
     * receipts before requesting fresh ones.
     */
    @Override
    protected void initializeView() {

        TextView txtName = (TextView) getView().findViewById(R.id.txt_name_user);
        txtTypeMembers = (TextViewPlus) getView().findViewById(R.id.txt_name_type_user);
        txtPointBlanceValue = (TextViewPlus) getView().findViewById(R.id.txt_point_balance_value);
        txtRefresh = (TextViewPlus) getView().findViewById(R.id.txt_my_receipt_refresh);
        btnScanReceipt = (ButtonPlus) getView().findViewById(R.id.btn_scan_receipt);
        btnLearnMoreActivity = (ButtonPlus) getView().findViewById(R.id.btn_learn_more_about_activity_status);
        imageRefresh = (ImageView) getView().findViewById(R.id.image_refresh_my_receipt);
        LinearLayout lilRefresh = (LinearLayout) getView().findViewById(R.id.layout_my_receipt_refresh);
        listViewRecentActivity = (ListView) getView().findViewById(R.id.recentActivityListView);

        listViewRecentActivity.setFastScrollEnabled(true);

        initListenerListViewRecentActivity();

        String strUserName = SClientManager.getInstance().getGivenName(getActivity());
        // A missing given name becomes a single space, so setTitle and setText never get null.
        if (strUserName == null) {
            strUserName = " ";
        }
        setTitle(strUserName);
        txtName.setText(strUserName);

        strRefresh = Constants.Defaults.LABEL_REWARDS_LAST_REFRESH.getValue(getActivity());
        //check rewards module is enable or not
        String strCheckShowTime = Constants.Defaults.REWARDS_MODULE_ENABLED.getValue(getActivity());

        btnLearnMoreActivity.setText(Utils.getLearnMoreText(getActivity()));
        btnLearnMoreActivity.setOnClickListener(this);
        btnScanReceipt.setOnClickListener(this);
        imageRefresh.setOnClickListener(this);

        // The refresh row is shown only when the rewards module flag is exactly "1" and a label is
        // configured. Otherwise it stays INVISIBLE, which keeps its space in the layout.
        if (!"1".equals(strCheckShowTime)) {

            lilRefresh.setVisibility(View.INVISIBLE);
        } else {
            Calendar calendar = Calendar.getInstance();
            String strTime = "";
            // The date is built by hand: day of month without a leading zero, the short month name
            // from the default locale, then the year. This can differ from the format loadView
            // later uses for the same label.
            strTime += calendar.get(Calendar.DAY_OF_MONTH);

            SimpleDateFormat month_date = new SimpleDateFormat("MMM");
            strTime += " " + month_date.format(calendar.getTime());

            strTime += " " + calendar.get(Calendar.YEAR);

            if (strRefresh != null && !"".equals(strRefresh)) {
                String[] splitTemp = strRefresh.split("\\*\\*\\*refreshdate\\*\\*\\*");

                txtRefresh.setText(splitTemp[0] + strTime);
                lilRefresh.setVisibility(View.VISIBLE);

            } else {
                lilRefresh.setVisibility(View.INVISIBLE);
            }
        }

        // Draws the cached receipts right away, so the list has content before the network update
        // returns.
        lstReceipts = getClientDataManager().getUserWalletReceipts(getActivity());
        setListWalletReceipts(lstReceipts);

        updateListReceipts();
    }

    @Override
    protected boolean shouldUpdateContent() {
        return false;
    }

    @Override
    protected boolean updateContentInBackground() {
        return false;
    }

    /**
     * Clicks on rows index lstReceipts directly. This lines up because the adapter shows the first
     * items of that same list in the same order.
     */
    private void initListenerListViewRecentActivity() {
        if (listViewRecentActivity != null) {
            listViewRecentActivity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SWalletReceipt sWalletReceipt = lstReceipts.get(position);
                    if (sWalletReceipt != null) {
                        //get menu
                        if (sWalletReceipt.getStatus() == SWalletReceipt.Status.REJECTED) {
                            //display dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            String reason = sWalletReceipt.getReason();
                            if (reason == null)
                                reason = getString(R.string.no_reason);//"No reason."

                            // setCancelable(false) blocks dismissal by the builder, but the
                            // setCanceledOnTouchOutside(true) call after show lets a touch outside
                            // close the dialog.
                            builder.setMessage(reason)
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.submit_feedback), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Passes no arguments to the contact screen, so the
                                            // receipt and reason are not carried over.
                                            MimelorFragmentActivity.fireFragmentIntent(getActivity(), ContactUsFragment.class, null);
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                            alert.setCanceledOnTouchOutside(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sorts the given list in place with the comparator below, then makes it the fragment's list
     * and rebuilds the adapter. A null list leaves the current list and adapter untouched.
     */
    private void setListWalletReceipts(List<SWalletReceipt> lstWalletReceipts) {

        if (lstWalletReceipts == null) {
            return;
        }

        Collections.sort(lstWalletReceipts,
                new Comparator<SWalletReceipt>() {

                    // The yyyy/MM/dd strings are compared as text, so the order goes by day,
                    // earliest first, and ignores time of day. Receipts of the same day go by
                    // status: PENDING (-2), then APPROVED (-1), then any other status (1). Any
                    // exception, such as one from a null date, gives 1.
                    public int compare(final SWalletReceipt preCarer, final SWalletReceipt nextCarer) {
                        int result;
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                            String valueDate01 = sdf.format(preCarer.getDateAdded());
                            String valueDate02 = sdf.format(nextCarer.getDateAdded());
                            result = valueDate01.compareTo(valueDate02);
                            if (result == 0) {
                                result = statusRank(preCarer) - statusRank(nextCarer);
                            }
                        } catch (Exception e) {
                            // A returned constant 1 breaks the comparator's symmetry, so receipts
                            // with a failing comparison can land in any relative order.
                            result = 1;
                        }

                        return result;
                    }

                    private int statusRank(SWalletReceipt receipt) {
                        if (receipt.getStatus() == SWalletReceipt.Status.APPROVED) {
                            return -1;
                        } else if (receipt.getStatus() == SWalletReceipt.Status.PENDING) {
                            return -2;
                        } else {
                            return 1;
                        }
                    }
                }
        );

        // The same sorted list object that was passed in, from the data manager, becomes
        // lstReceipts.
        lstReceipts = lstWalletReceipts;
        setListAdapter(lstReceipts);
    }

    /**
     * Asks for a server-side refresh of the receipts. On success it re-reads them from the data
     * manager and re-sorts them; on failure the list on screen stays as it is.
     */
    private void updateListReceipts() {
        getClientDataManager().requestUpdateUserWalletReceipts(getActivity(), new SClientManager.UpdateWalletReceiptsListner() {
            @Override
            public void onStartRequest() {

            }

            @Override
            public void onCompleteRequest(boolean success) {

                if (success) {
                    // Checked after success because the response can arrive once the fragment has
                    // left its activity.
                    if (getActivity() == null)
                        return;
                    setListWalletReceipts(getClientDataManager().getUserWalletReceipts(getActivity()));
                }
            }
        });
    }

    private void setListAdapter(List<SWalletReceipt> lstWalletReceipt) {

        // An empty or null list hides the list view and returns early, so
        // setListViewHeightBasedOnItems is never reached here with zero rows.
        if (lstWalletReceipt == null || lstWalletReceipt.size() <= 0) {
            listViewRecentActivity.setVisibility(View.INVISIBLE);
            return;
        } else {
            listViewRecentActivity.setVisibility(View.VISIBLE);
        }

        // Show at most 10 items
        List<SWalletReceipt> trunctedList = new ArrayList<SWalletReceipt>();
        if (lstWalletReceipt.size() > 10) {
            // subList returns a view backed by the sorted list, so the adapter shows its first ten
            // entries without copying them.
            trunctedList = lstWalletReceipt.subList(0, 10);
        } else {
            trunctedList = lstWalletReceipt;
        }


        recentActivityAdappter = new RecentActivityAdappter(trunctedList);
        listViewRecentActivity.setAdapter(recentActivityAdappter);
        recentActivityAdappter.notifyDataSetChanged();
        // Runs after setAdapter, because it measures through the list's current adapter.
        setListViewHeightBasedOnItems(listViewRecentActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receipts are reloaded only when the launched activity returns RESULT_OK, and the base
        // class is notified only in that case.
        if (resultCode == Activity.RESULT_OK) {
            updateListReceipts();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the format once, on first use. Later calls keep it even if the app language has
     * changed.
     */
    private void initFormatDate() {
        if (dateFormat == null) {
            String lang = SLocale.getLanguage(getActivity());
            if ("en_US".equals(lang)) {
                dateFormat = new SimpleDateFormat("dd MMM yyyy");
            } else if ("in_ID".equals(lang)) {
                dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            }
        }
    }

    /**
     * Gives the list an exact height: the sum of each row's measured height plus one divider
     * between each pair of rows. Three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304.
     * It returns false when the list has no adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Every row is inflated fresh with a null convertView, so the cost grows with the
                // item count. Only short lists, at most ten rows here, are passed in.
                View item = listAdapter.getView(itemPos, null, listView);
                // Passing 0 for both specs asks each row for its unconstrained size.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    /**
     * Backs the recent-activity list with the truncated receipt list. A null list becomes an empty
     * one, so getCount and getView never see null.
     */
    public class RecentActivityAdappter extends BaseAdapter {

        private List<SWalletReceipt> mListSWalletReceipts;

        public RecentActivityAdappter(List<SWalletReceipt> walletReceipts) {
            mListSWalletReceipts = walletReceipts == null ? new ArrayList<SWalletReceipt>() : walletReceipts;
        }

        @Override
        public int getCount() {
            return mListSWalletReceipts == null ? 0 : mListSWalletReceipts.size();
        }

        @Override
        public Object getItem(int position) {
            return mListSWalletReceipts == null ? null : mListSWalletReceipts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0. The click handler therefore relies on the
            // position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MimelorViewFactory.RecentActivityRow row = null;

            if (convertView == null) {
                row = new MimelorViewFactory.RecentActivityRow(getActivity());

            } else {
                // The cast holds because this adapter only ever creates RecentActivityRow views.
                row = (MimelorViewFactory.RecentActivityRow) convertView;
            }

            SWalletReceipt sWalletReceipt = null;
            if (mListSWalletReceipts.size() > 0 && position < mListSWalletReceipts.size()) {
                sWalletReceipt = mListSWalletReceipts.get(position);
            }

            // Clears the recycled row first, so text and icons from a previous receipt don't carry
            // over.
            row.clearContent();

            LOG.debug("get view - sWalletReceipt value: " + sWalletReceipt);
            LOG.debug("merchant name: " + sWalletReceipt.getMerchantName());
            if (sWalletReceipt != null) {
                if (!TextUtils.isEmpty(sWalletReceipt.getMerchantName())) {
                    row.mMerchantName.setText(sWalletReceipt.getMerchantName());
                } else {
                    row.mMerchantName.setText("-");
                }
                String language = SLocale.getLanguage(getActivity());

                DateFormat dateFormat = null;
                // The language decides the date pattern, the same two patterns as initFormatDate,
                // built anew for each row.
                if ("in_ID".equals(language)) {
                    dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                } else if ("en_US".equals(language)) {
                    dateFormat = new SimpleDateFormat("dd MMM yyyy");
                }

                if (sWalletReceipt.getDateAdded() != null) {
                    String dateCreate = dateFormat.format(sWalletReceipt.getDateAdded());
                    row.mDateReceiptTextView.setText(dateCreate);
                } else {
                    row.mDateReceiptTextView.setText("-");
                }

                //Format value by blance
                String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(), "%f");

                // A value of zero or less shows "-" instead of a number. The format string comes
                // from configuration, with "%f" as the default.
                if (sWalletReceipt.getValue() != null && sWalletReceipt.getValue() > 0) {

                    String strValue = Utils.formatDoubleValueToString(sWalletReceipt.getValue(), "", pressionFormat);
                    row.mValueReceiptTextView.setText(strValue + getString(R.string.d_vnd_unit));
                } else {
                    row.mValueReceiptTextView.setText("-");
                }

                // PENDING uses the row's default pending look. Approved and rejected rows get
                // their own icon, and any other status keeps the cleared state.
                switch (sWalletReceipt.getStatus()) {
                    case PENDING:
                        row.setDefaultPendingValues();
                        break;
                    case APPROVED:
                        //android recent icon for approved.
                        row.mImageReceiptStatus.setImageResource(R.drawable.ic_confirm);
                        break;
                    case REJECTED:
                        //android recent icon for rejected.
                        row.mImageReceiptStatus.setImageResource(R.drawable.ic_decline);
                        break;
                }
            } else {
                // A row without a receipt, such as a position past the list end, falls back to the
                // row's default values.
                row.setDefaultValues();
            }

            return row;
        }
    }
}
