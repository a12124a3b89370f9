/*
 * Shows the signed-in user's rewards account: their name, one balance line per wallet, points and
 * membership expiry details, the ten newest wallet transactions, and a badge counting reward
 * campaigns that started after a stored last-visit time. initializeView binds and blanks the
 * views, renders the cached transactions and wallets, then asks the client data manager to refresh
 * transactions and re-renders them when that succeeds; loadView fills the membership fields.
 * Between onStart and onStop a local broadcast receiver re-renders the wallets whenever
 * WALLETS_UPDATE_BROADCAST is sent. The badge is recomputed in onResume and whenever the rewards
 * listing opened by the rewards button returns.
 */
package com.mimelor.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.SLocale;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SUser;
import com.mimelor.model.SWalletTransaction;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.ButtonPlus;
import com.mimelor.utils.ExpandedListView;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RewardsMyAccountFragment extends MimelorFragment implements View.OnClickListener
{
	private Logger LOG = LoggerFactory.getLogger(getClass());
	private TextView tvUserName;
	private LinearLayout llUserWalletsInfoLayout;
	private TextView tvLastUpdate;
	private TextView tvClubNextReward;
	private TextView tvClubExpireLabel;
	private TextView tvClubExpireValue;
	private TextView tvMembershipExpireValue;
	private TextView tvRequiredRenewalValue;
	private ExpandedListView lvRecentActivity;
	private RecentActivityAdapter mActivitysAdapter;
	/**
	 * Holds at most ten entries, the newest first, as set by updateWalletTransactions.
	 */
	private List<SWalletTransaction> lstWalletTransactions;
	private SUser.MembershipInfo mMemberShipInfo;

	private ButtonPlus btnRewards;

	private Button	btnNewRewards;

	/**
	 * Lets onActivityResult recognise the return from the rewards listing started in onClick.
	 */
	public final static int	SHOW_REWADR_REQUEST_CODE = 123;

	public RewardsMyAccountFragment()
	{
		super(R.layout.rewards_my_account);
	}

	/**
	 * A null or empty list returns early, so the existing balance views and last-update text stay
	 * as they were; otherwise the balance layout is rebuilt with one single-line, ellipsized text
	 * per wallet.
	 */
	private void loadUserWallets(List<SUser.Wallet> lstWallets)
	{
		if(lstWallets == null || lstWallets.size() == 0)
			return;
		// Needed because this runs again on every wallet broadcast; without it each reload would
		// append a second set of balances.
		llUserWalletsInfoLayout.removeAllViews();
		for (SUser.Wallet wallet : lstWallets)
		{
			TextViewPlus balanceInfo = new TextViewPlus(getActivity());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Utils.convertDpToPixel(5, getActivity()), 0, 0);
			balanceInfo.setLayoutParams(layoutParams);
			balanceInfo.setEllipsize(TextUtils.TruncateAt.END);
			balanceInfo.setMaxWidth(Utils.convertDpToPixel(170, getActivity()));
			balanceInfo.setMaxLines(1);
			balanceInfo.setSingleLine();
			balanceInfo.setTextColor(getResources().getColor(R.color.color_88_89_91_grey));
			balanceInfo.setTextSize(23);
			balanceInfo.setCustomFont(getActivity(), getString(R.string.app_font_regular));
			// The number format comes from the configured defaults, with "%.2f" used when none is
			// configured.
			String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(), "%.2f");

			String strBalance = Utils.convertDoubleValueToString(wallet.getBalance(), "", pressionFormat);
			String balanceText = strBalance;
			balanceInfo.setText(balanceText);
			llUserWalletsInfoLayout.addView(balanceInfo);
			LOG.debug("My Account wallet id: " + wallet.getId() + ", currencyId: " + wallet.getCurrencyId() + ", balance: " + wallet.getBalance() +
					", name: " + wallet.getName());

			// This always reads the last wallet's sync time, not the current wallet's, so each
			// pass writes the same last-update text.
			String lastSyncDay = Utils.formatDate(lstWallets.get(lstWallets.size() - 1).getLastSyncTime(), SLocale.getLanguage(getActivity()));

			tvLastUpdate.setText(getString(R.string.member_last_update_text) + " " + lastSyncDay);
		}
	}

	/**
	 * Active only between onStart and onStop; each broadcast re-reads the wallets from the client
	 * data manager and rebuilds the balance views.
	 */
	private BroadcastReceiver mWalletsUpdateReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			LOG.debug("My account receive wallet update");
			loadUserWallets(getClientDataManager().getUserWallets(getActivity()));
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
		// Recounts new rewards each time the fragment resumes, so the badge reflects campaigns
		// loaded while it was away.
		showNewRewards();
	}
	/**
	 * A null list leaves the current adapter in place; otherwise the list passed in is sorted in
	 * place and a new adapter is set on the list view.
	 */
	private void updateWalletTransactions(List<SWalletTransaction> lstTransactions)
	{
		if (lstTransactions != null)
		{
			// newest transactions first
			Collections.sort(lstTransactions, new Comparator<SWalletTransaction>()
			{
				@Override
				public int compare(SWalletTransaction lhs, SWalletTransaction rhs)
				{
					// Arguments are swapped to give descending order: a later dateCreated sorts
					// before an earlier one.
					return rhs.getDateCreated().compareTo(lhs.getDateCreated());

				}
			});
			// subList returns a view backed by the sorted list; for example 25 transactions keep
			// the newest 10, while 7 transactions are all kept.
			lstWalletTransactions = (lstTransactions != null && lstTransactions.size() > 10) ? lstTransactions.subList(0, 10) : lstTransactions;
			mActivitysAdapter = new RecentActivityAdapter(getActivity(), lstWalletTransactions);
			lvRecentActivity.setAdapter(mActivitysAdapter);
			mActivitysAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void initializeView()
	{
		// Every view is bound before updateWalletTransactions and loadUserWallets run, since both
		// write into these views; the text fields are blanked so layout placeholder text is not
		// shown before data arrives.
		btnRewards = (ButtonPlus) getView().findViewById(R.id.btnMyAccountRewards);
		btnRewards.setOnClickListener(this);
		lvRecentActivity = (ExpandedListView) getView().findViewById(R.id.elvMyAccountRecentActivity);

		tvUserName = (TextView) getView().findViewById(R.id.tvMyAccountUserName);
		tvUserName.setText("");
		llUserWalletsInfoLayout = (LinearLayout) getView().findViewById(R.id.llMyAccountBalanceLayout);
		tvLastUpdate = (TextView) getView().findViewById(R.id.tvMyAccountLastUpdate);
		tvLastUpdate.setText("");
		tvClubNextReward = (TextView) getView().findViewById(R.id.tvClubNextReward);
		tvClubNextReward.setText("");
		tvClubExpireLabel = (TextView) getView().findViewById(R.id.tvpMyAccountClubExpireText);
		tvClubExpireValue = (TextView) getView().findViewById(R.id.tvpMyAccountClubExpireValue);
		tvClubExpireValue.setText("");
		tvMembershipExpireValue = (TextView) getView().findViewById(R.id.tvpMyAccountMemberExpireValue);

		btnNewRewards = (Button) getView().findViewById(R.id.btnAccountNewRewards);
		// Hidden until showNewRewards finds at least one new reward.
		btnNewRewards.setVisibility(View.GONE);

		tvMembershipExpireValue.setText("");
		tvRequiredRenewalValue = (TextView) getView().findViewById(R.id.tvpMyAccountRequiredValue);
		tvRequiredRenewalValue.setText("");

		updateWalletTransactions(getClientDataManager().getUserWalletTransactions(getActivity()));
		loadUserWallets(getClientDataManager().getUserWallets(getActivity()));
		// Only transactions are refreshed here; wallet balances are updated through the broadcast
		// receiver.
		getClientDataManager().requestUpdateUserWalletTransactions(getActivity(), new SClientManager.UpdateWalletTransactionsListner()
		{

			@Override
			public void onStartRequest()
			{

			}

			@Override
			public void onCompleteRequest(boolean success)
			{
				// The callback can arrive after the fragment has left its activity or lost its
				// view, and the guard skips the update in that case.
				if (success && getActivity() != null && getView() != null)
				{
					updateWalletTransactions(getClientDataManager().getUserWalletTransactions(getActivity()));
				}
			}
		});

	}
	/**
	 * Builds one row per transaction showing its date, description, amount and balance, caching
	 * view lookups in a ViewHolder stored as the row's tag.
	 */
	private class RecentActivityAdapter extends ArrayAdapter<SWalletTransaction>
	{
		private List<SWalletTransaction> lstActivitys;
		private Context mContext;

		public RecentActivityAdapter(Context context, List<SWalletTransaction> objects)
		{
			super(context, R.layout.my_account_recent_activity_row, objects);
			this.lstActivitys = objects;
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Inflates and looks up child views only for new rows; recycled rows reuse the holder
			// from their tag.
			if (convertView == null)
			{
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.my_account_recent_activity_row, parent, false);
				holder.tvDate = (TextViewPlus) convertView.findViewById(R.id.tvpRecentActivityDate);
				holder.tvDescription = (TextViewPlus) convertView.findViewById(R.id.tvpRecentActivityDescription);
				holder.tvClub = (TextViewPlus) convertView.findViewById(R.id.tvpRecentActivityClub);
				holder.tvBalance = (TextViewPlus) convertView.findViewById(R.id.tvpRecentActivityBalance);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();
			SWalletTransaction item = lstActivitys.get(position);
			// Gives day, abbreviated month name and two-digit year in the default locale.
			DateFormat dateFormat = new SimpleDateFormat("dd MMM yy");
			String dateCreate = dateFormat.format(item.getDateCreated());
			holder.tvDate.setText(dateCreate);
			holder.tvDescription.setText(item.getDescription());
			String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(), "%.2f");

			String strAmount = Utils.convertDoubleValueToString(item.getAmount(), "", pressionFormat);
			// The amount goes into the view named tvClub, and the transaction's own balance value
			// goes into tvBalance.
			holder.tvClub.setText(strAmount);
			String strBalance = Utils.convertDoubleValueToString(item.getBalance(), "", pressionFormat);
			holder.tvBalance.setText(strBalance);

			return convertView;
		}

		private class ViewHolder
		{
			public TextViewPlus tvDate;
			public TextViewPlus tvDescription;
			public TextViewPlus tvClub;
			public TextViewPlus tvBalance;
		}
	}
	@Override
	protected boolean shouldLoadDatabaseIfRequired()
	{
		return false;
	}
	@Override
	protected void loadContentInBackground()
	{

	}
	/**
	 * Each membership field is written only when its source value is non-null; otherwise it keeps
	 * the blank text set in initializeView, and a null membership object leaves every field blank.
	 */
	@Override
	protected void loadView()
	{
		tvUserName.setText(getClientDataManager().getFullName(getActivity()));
		mMemberShipInfo = getClientDataManager().getMembershipInfo(getActivity());
		if (mMemberShipInfo != null)
		{
			String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(), "%.2f");
			if (mMemberShipInfo.getNextRewardPoints() != null)
			{
				String nextRewardPoints = Utils.convertDoubleValueToString(mMemberShipInfo.getNextRewardPoints(), "", pressionFormat);
				tvClubNextReward.setText(nextRewardPoints);
			}

			LOG.debug("pointExpiringDate: " + mMemberShipInfo.getPointsExpiringDate());
			// The points value is written before the date is parsed, so a date that fails to parse
			// still shows the points while the label keeps its layout text.
			if (mMemberShipInfo.getPointsExpiringDate() != null)
			{
				try
				{
					tvClubExpireValue.setText(Utils.convertDoubleValueToString(mMemberShipInfo.getPointsExpiring(), "", pressionFormat));
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					// The stored date must match yyyy-MM-dd; otherwise parse throws
					// ParseException, which is caught and logged below.
					Date expiringDate = dateFormat.parse(mMemberShipInfo.getPointsExpiringDate());
					String dateClubExpiring = Utils.formatDate(expiringDate, SLocale.getLanguage(getActivity()));
					tvClubExpireLabel.setText(getString(R.string.member_myaccount_club_expiring_text) + " " + dateClubExpiring + ":");
				}
				catch (Exception e)
				{
					Utils.printException(e, LOG);
				}
			}

			LOG.debug("expiryDate: " + mMemberShipInfo.getExpiryDate());
			if (mMemberShipInfo.getExpiryDate() != null)
			{
				try
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date dateExpiry = dateFormat.parse(mMemberShipInfo.getExpiryDate());
					String dateExpiryStr = Utils.formatDate(dateExpiry, SLocale.getLanguage(getActivity()));
					tvMembershipExpireValue.setText(dateExpiryStr);
				}
				catch (Exception e)
				{
					Utils.printException(e, LOG);
				}
			}
			if (mMemberShipInfo.getRequiredForRenewal() != null)
			{
				try
				{
					// Prefixes the configured currency symbol, using "$" when none is configured.
					String currencySymbol = Constants.Defaults.BUY_NOW_OFFER_CURRENCY_SYMBOL.getValue(getActivity(), "$");
					tvRequiredRenewalValue.setText(currencySymbol
							+ Utils.convertDoubleValueToString(mMemberShipInfo.getRequiredForRenewal(), "", pressionFormat));
				}
				catch (Exception e)
				{
					Utils.printException(e, LOG);
				}
			}
		}

	}
	/**
	 * Filters the active campaigns down to REWARD campaigns, removing entries from the list
	 * returned by getAllActiveCampaigns, then counts those whose start time is later than the
	 * stored last-visit time.
	 */
	private void showNewRewards()
	{
		List<SCampaign> lstRewards = getClientDataManager().getAllActiveCampaigns(getActivity());
		// keep only reward campaigns
		for (int i = 0; i < lstRewards.size(); i++)
		{
			SCampaign itemRewards = lstRewards.get(i);
			if (itemRewards.getType() != SCampaign.Type.REWARD)
			{
				lstRewards.remove(itemRewards);
				// After a removal the next element shifts into index i; stepping back re-checks
				// that slot. For example, with two non-rewards followed by a reward, i stays at 0
				// until the reward arrives there.
				i--;
			}
		}
		// Mode 0 is private access; with no stored value the time is 0, so every reward whose
		// start time is after the epoch counts as new.
		long lastVisitTime = getActivity().getSharedPreferences("Home_MyPrefsFile", 0).getLong(
				"LAST_VISIT_REWARDS_LISTING_TIME_IN_MILISECONDS_TIME", 0);
		int newRewards = 0;
		for (SCampaign rewardItem : lstRewards)
		{
			LOG.debug("rewards name: " + rewardItem.getName() + ", starttime: " + rewardItem.getStartTime().getTime() + ", lastvisit: " + lastVisitTime);
			if (rewardItem.getStartTime().getTime() > lastVisitTime)
				newRewards++;
			LOG.debug("total new rewards: " + newRewards);
		}
		// The badge shows the count, for example "3", and is hidden when the count is zero.
		if (newRewards > 0)
		{
			btnNewRewards.setVisibility(View.VISIBLE);
			btnNewRewards.setText(String.valueOf(newRewards));
		}
		else
		{
			btnNewRewards.setText("");
			btnNewRewards.setVisibility(View.GONE);
		}
	}
	@Override
	protected boolean shouldUpdateContent()
	{
		return false;
	}
	@Override
	protected boolean updateContentInBackground()
	{
		return false;
	}
	@Override
	protected void refreshView()
	{

	}
	/**
	 * Only the rewards button is handled; it opens the offers listing with IS_SHOW_REWARD set and
	 * waits for a result.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == btnRewards)
		{
			Bundle b = new Bundle();
			b.putBoolean("IS_SHOW_REWARD", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, OffersListingFragment.class, b, SHOW_REWADR_REQUEST_CODE);
		}

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so any return from the listing recounts the badge.
		if (requestCode == SHOW_REWADR_REQUEST_CODE)
		{
			showNewRewards();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		LOG.debug("My account on start");
		// Paired with the unregister in onStop; wallet broadcasts sent while the fragment is
		// stopped are not received.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mWalletsUpdateReceiver, new IntentFilter(WALLETS_UPDATE_BROADCAST));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		LOG.debug("My Card on stop");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWalletsUpdateReceiver);
	}

	/**
	 * Action string that a sender must use for the wallet receiver registered in onStart.
	 */
	public static final String	WALLETS_UPDATE_BROADCAST	= "RewardsMyAccountFragment:WalletsUpdateBroadcast";

}
