/*
 * Drives the settings screen: alert-preference checkboxes, a list of followed outlets that can be
 * unfollowed, and links to FAQ, language settings and sign-out. initializeView looks up the views
 * and builds the two request listeners. loadContentInBackground fetches follows from the server
 * only when the local list is empty, and loadView then calls populateFollowList. That method syncs
 * the checkboxes from stored preferences and builds one row per outlet follow on a worker thread,
 * posting each row to the UI thread. Clicks toggle a view and send one request, and no new request
 * is sent while mUnFollowTask or mUpdatePreferenceTask is non-null; each listener clears its field
 * and re-syncs the views.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.SRequest.AsyncTask;
import com.mimelor.SRequest.AsyncTaskListner;
import com.mimelor.SRequest.Response;
import com.mimelor.app.Constants.Defaults;
import com.mimelor.app.Constants.MenuType;
import com.mimelor.app.LanguageSettingsActivity;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.model.SFollow;
import com.mimelor.model.SFollow.Status;
import com.mimelor.model.SFollow.Type;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SUser.Preference;
import com.mimelor.model.SUser.PreferenceStatus;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.CustomDialogSetting;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.TypefacePlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the click listener for the preference checkboxes, the unfollow-all button and every
 * generated follow row.
 */
public class SettingsFragment extends MimelorFragment implements OnClickListener {

	/**
	 * mEmailCheckBox (checkBoxEmailNotification) drives the CLIENT_NOTIFICATION preference, while
	 * mEmailCheckbox (cktEmail) drives CLIENT_NOTIFICATION_EMAIL, so the two differ only in the
	 * case of one letter.
	 */
	private CheckedTextView mGeneralCheckBox, mFeatureCheckBox, mCouponExpiryCheckBox,
			mEmailCheckBox, mMemberAlertCheckbox, mEmailCheckbox, mSMSCheckbox, mMailCheckbox;
	private ViewGroup mFollowContainer;
	private Button mUnFollowAllBtn;
	/**
	 * A task field is non-null from the moment its request is issued until its listener's
	 * onCompleteRequest runs, and onClick treats that as busy.
	 */
	private AsyncTaskListner mUnFollowTaskListner, mUpdatePreferenceTaskListner;
	private AsyncTask mUnFollowTask, mUpdatePreferenceTask;
	private ImageView imgInfoFeatured, imgInfoExpiry;
	private TextView txtChangeLanguage;
	private Button btnFAQ;
	private Button btnSignOut;
	private Logger LOG = LoggerFactory.getLogger(getClass());
	
	/**
	 * The layout id goes to the base fragment, which inflates it.
	 */
	public SettingsFragment() {
		super(R.layout.settings);
	}

	@Override
	protected void onChangeLocation() {
		// btnSignOut is still null if this runs before initializeView, so it is looked up here
		// instead.
		if(btnSignOut == null)
		{
			btnSignOut = (Button)getView().findViewById(R.id.btnSignOut);
		}
		
		// The cast assumes the button's background is a GradientDrawable, and a different drawable
		// would throw ClassCastException here.
		GradientDrawable gdDefault = (GradientDrawable) btnSignOut.getBackground();
		gdDefault.setColor(Utils.getMallColor());
		super.onChangeLocation();
	}
	
	@Override
	protected void initializeView() {
		
		try
		{
			// A failure to tint the root background is only logged, so the view setup below still
			// runs.
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
		}
		catch(Exception ex)
		{
			Utils.printException(ex, LOG);
		}
		
		
		mGeneralCheckBox = (CheckedTextView) getView().findViewById(R.id.checkBoxGeneralAlerts);
		mEmailCheckBox = (CheckedTextView) getView().findViewById(R.id.checkBoxEmailNotification);
		mFeatureCheckBox = (CheckedTextView) getView().findViewById(R.id.checkBoxFeatureAlerts);
		mEmailCheckbox = (CheckedTextView) getView().findViewById(R.id.cktEmail);
		mSMSCheckbox = (CheckedTextView) getView().findViewById(R.id.cktSMS);
		mMailCheckbox = (CheckedTextView) getView().findViewById(R.id.cktMail);
		mMemberAlertCheckbox = (CheckedTextView) getView().findViewById(R.id.checkBoxMemberAlerts);
		mCouponExpiryCheckBox = (CheckedTextView) getView().findViewById(
				R.id.checkBoxCouponExpiryAlerts);

		imgInfoFeatured = (ImageView) getView().findViewById(R.id.imgInfoFeatured);
		imgInfoExpiry = (ImageView) getView().findViewById(R.id.imgInfoExpiry);
		mFollowContainer = (ViewGroup) getView().findViewById(R.id.followContainer);
		txtChangeLanguage = (TextView) getView().findViewById(R.id.txtChangeLanguage);
		btnFAQ = (Button) getView().findViewById(R.id.btnFAQ);
		btnSignOut = (Button) getView().findViewById(R.id.btnSignOut);
		mUnFollowAllBtn = (Button) getView().findViewById(R.id.unFollowAllBtn);
		// All eight preference checkboxes and the unfollow-all button share this fragment's
		// onClick. The FAQ, sign-out, language and info views get their own listeners below.
		mUnFollowAllBtn.setOnClickListener(this);
		mGeneralCheckBox.setOnClickListener(this);
		mEmailCheckBox.setOnClickListener(this);
		mFeatureCheckBox.setOnClickListener(this);
		mCouponExpiryCheckBox.setOnClickListener(this);
		mEmailCheckbox.setOnClickListener(this);
		mSMSCheckbox.setOnClickListener(this);
		mMailCheckbox.setOnClickListener(this);
		mMemberAlertCheckbox.setOnClickListener(this);
		
		btnFAQ.setOnClickListener(FAQClik);
		btnSignOut.setOnClickListener(signOutClick);
		txtChangeLanguage.setOnClickListener(languageClick);

		imgInfoFeatured.setOnClickListener(imgFeaturedClick);
		imgInfoExpiry.setOnClickListener(imgExpiryClick);

		// The response is not inspected, so the follow list is rebuilt after every unfollow
		// request, whether it succeeded or not. It is rebuilt from whatever getFollowList returns
		// at that point.
		mUnFollowTaskListner = new AsyncTaskListner() {

			@Override
			public void onStartRequest() {
				showLoadingView();
			}

			@Override
			public void onCompleteRequest(Response response) {
				// The field is cleared first so onClick accepts clicks again once the request is
				// over.
				mUnFollowTask = null;
				hideLoadingView();
				populateFollowList();
			}
		};

		// On success, four checkboxes are re-read from stored preferences: general, client
		// notification, featured and coupon expiry. On failure, or on a null response, the
		// checkbox keeps the state the click gave it and the error dialog is shown.
		mUpdatePreferenceTaskListner = new AsyncTaskListner() {

			@Override
			public void onStartRequest() {
				showLoadingView();
			}

			@Override
			public void onCompleteRequest(Response response) {
				mUpdatePreferenceTask = null;
				hideLoadingView();
				if (response != null && response.success) {
					if (getClientDataManager().isPreferenceEnable(getActivity(),
							Preference.GENERAL_ALERT)) {
						mGeneralCheckBox.setSelected(true);
						mGeneralCheckBox.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.checked_box_active, 0, 0, 0);
					}
					else
					{
						mGeneralCheckBox.setSelected(false);
						mGeneralCheckBox.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.cb_uncheck, 0, 0, 0);
					}

					/* Update notification */
					if (getClientDataManager().isPreferenceEnable(getActivity(),
							Preference.CLIENT_NOTIFICATION)) {
						mEmailCheckBox.setSelected(true);
						mEmailCheckBox.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.checked_box_active, 0, 0, 0);
					}
					else
					{
						mEmailCheckBox.setSelected(false);
						mEmailCheckBox.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.cb_uncheck, 0, 0, 0);
					}

					/* Feature alerts */
					if (getClientDataManager().isPreferenceEnable(getActivity(),
							Preference.FEATURED_ALERT)) {
						mFeatureCheckBox.setSelected(true);
						mFeatureCheckBox.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.checked_box_active, 0, 0, 0);
					}
					else
					{
						mFeatureCheckBox.setSelected(false);
						mFeatureCheckBox.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.cb_uncheck, 0, 0, 0);
					}

					/* Coupon expiry */
					if (getClientDataManager().isPreferenceEnable(getActivity(),
							Preference.COUPON_EXPIRY)) {
						mCouponExpiryCheckBox.setSelected(true);
						mCouponExpiryCheckBox.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.checked_box_active, 0, 0, 0);
					}
					else
					{
						mCouponExpiryCheckBox.setSelected(false);
						mCouponExpiryCheckBox.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.cb_uncheck, 0, 0, 0);
					}
					// The confirmation dialog is shown only after the checkboxes have been
					// re-synced.
					Utils.showAlertDialog(false,getActivity(), null, Defaults.MSG_PREFERENCE_SETTING_UPDATED.getValue(getActivity()),null);	
				} else {
					Utils.showAlertDialog(getActivity(), response);
				}
			}
		};

	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}
	
	/**
	 * Contacts the server only when the local follow list is null or empty. For example, with
	 * three stored follows no request is made. An exception is logged rather than thrown, so
	 * loading continues with whatever list exists.
	 */
	@Override
	protected void loadContentInBackground() {
		try {
			if (getClientDataManager().getFollowList(getActivity()) == null
					|| getClientDataManager().getFollowList(getActivity()).size() == 0)
				getClientDataManager().updateUserFollow(getActivity());
		} catch (Exception ex) {
			Utils.printException(ex,LOG);
		}
	}
	
	@Override
	protected void loadView() {
		// Set title
		setTitle(getActivity().getResources().getString(
				R.string.RIGHT_MENU_SETTINGS));
		populateFollowList();
	}

	/**
	 * Together with updateContentInBackground and the empty refreshView, this means the screen
	 * never asks for a content refresh, and the follow list changes only through
	 * populateFollowList.
	 */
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
	 * Syncs six checkboxes from stored preferences, then rebuilds the follow rows. mEmailCheckBox
	 * and mMemberAlertCheckbox are not touched here.
	 */
	private void populateFollowList() {
		// Clearing the container first keeps repeated calls, such as the one after each unfollow,
		// from stacking duplicate rows.
		mFollowContainer.removeAllViews();

		// Set checkbox
		/* General alerts */
		if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.GENERAL_ALERT)) {
			mGeneralCheckBox.setSelected(true);
			mGeneralCheckBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_box_active,
					0, 0, 0);
		}
		else
		{
			mGeneralCheckBox.setSelected(false);
			mGeneralCheckBox.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.cb_uncheck, 0, 0, 0);
		}

		/* Feature alerts */
		if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.FEATURED_ALERT)) {
			mFeatureCheckBox.setSelected(true);
			mFeatureCheckBox.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.checked_box_active, 0, 0, 0);
		}
		else
		{
			mFeatureCheckBox.setSelected(false);
			mFeatureCheckBox.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.cb_uncheck, 0, 0, 0);
		}

		if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.CLIENT_NOTIFICATION_EMAIL)) {
			mEmailCheckbox.setSelected(true);
			mEmailCheckbox.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.checked_box_active, 0, 0, 0);
		}
		else
		{
			mEmailCheckbox.setSelected(false);
			mEmailCheckbox.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.cb_uncheck, 0, 0, 0);
		}
		
		if (getClientDataManager().isPreferenceEnable(getActivity(),Preference.CLIENT_NOTIFICATION_SMS)) {
			mSMSCheckbox.setSelected(true);
			mSMSCheckbox.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.checked_box_active, 0, 0, 0);
		}
		else
		{
			mSMSCheckbox.setSelected(false);
			mSMSCheckbox.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.cb_uncheck, 0, 0, 0);
		}
		
		if (getClientDataManager().isPreferenceEnable(getActivity(),Preference.CLIENT_NOTIFICATION_MAIL)) {
			mMailCheckbox.setSelected(true);
			mMailCheckbox.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.checked_box_active, 0, 0, 0);
		}
		else
		{
			mMailCheckbox.setSelected(false);
			mMailCheckbox.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.cb_uncheck, 0, 0, 0);
		}
		
		/* Coupon expiry */
		if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.COUPON_EXPIRY)) {
			mCouponExpiryCheckBox.setSelected(true);
			mCouponExpiryCheckBox.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.checked_box_active, 0, 0, 0);
		}
		else
		{
			mCouponExpiryCheckBox.setSelected(false);
			mCouponExpiryCheckBox.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.cb_uncheck, 0, 0, 0);
		}
		
		final List<SFollow> lstFollows = getClientDataManager().getFollowList(getActivity());
		// In the non-empty branch, rlSettingsContainer stays hidden and the loading view stays up
		// until the worker thread's final post restores them.
		if (lstFollows != null && lstFollows.size() != 0) {
			TextView tv = (TextView) getView().findViewById(R.id.descTextView);
			tv.setVisibility(View.VISIBLE);
			
			tv.setText(getActivity().getResources().getText(R.string.follow_text));
			getView().findViewById(R.id.rlSettingsContainer).setVisibility(View.GONE);
			showLoadingView();
			
			// Pixel sizes and the activity are captured on the UI thread as finals because the
			// worker thread below uses them.
			final int _10dp = Utils.convertDpToPixel(10, getActivity());
			final int _40dp = Utils.convertDpToPixel(40, getActivity());
			final int count = lstFollows.size();
			final Activity activity = getActivity();
			// count is at least 1 in this branch, so this always shows the button.
			mUnFollowAllBtn.setVisibility(count <= 0 ? View.GONE : View.VISIBLE);
			// Name lookups go through the client data manager once per follow, off the UI thread.
			// Row views are created here, but they are added to the container only through
			// runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final List<SFollowName> lstFollowName = new ArrayList<SFollowName>();
					if(count > 0)
					{
						// A follow whose resolved name is null or empty is dropped before sorting.
						for (SFollow follow : lstFollows) {
							String merchantName = getFollowItemName(follow.getType(),
									follow.getObjectId());
							if(TextUtils.isEmpty(merchantName) == false)
							{
								SFollowName followName = new SFollowName(follow, merchantName);
								lstFollowName.add(followName);	
							}
						}
						
						// Sorts case-insensitively and breaks ties with case-sensitive compareTo.
						// For example, "apple" comes before "Banana", though plain compareTo would
						// put "Banana" first because 'B' (66) is below 'a' (97). "ZARA" and "Zara"
						// tie case-insensitively, and "ZARA" then comes first because 'A' (65) is
						// below 'a' (97).
						Collections.sort(lstFollowName, new  Comparator<SFollowName>() {
							
							@Override
							public int compare(SFollowName lhs, SFollowName rhs) {
								int result = String.CASE_INSENSITIVE_ORDER.compare(lhs.mMerchatName,rhs.mMerchatName);
						        if(result==0) 
						        	result = lhs.mMerchatName.compareTo(rhs.mMerchatName);

						        return result;
							}
						});
						
					}
							
					for (int index = 0; index < lstFollowName.size(); index++) {
						SFollowName followName = lstFollowName.get(index);
						SFollow follow = followName.mFollow;
						
						// Only OUTLET follows become rows. Names resolved for other types are
						// sorted and then skipped.
						if (follow.getType() != Type.OUTLET) {
							continue;
						}

						String name = followName.mMerchatName;
						if (name == null) {
							continue;
						}

						// A follow with no status gets no row.
						Status followStatus = follow.getStatus();
						if (followStatus == null) {
							continue;
						}

						boolean isFollowing = followStatus == Status.FOLLOW;

						// Each row is 40dp tall, with a 1dp bottom margin so the container shows a
						// thin gap between rows.
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, _40dp);
						layoutParams.setMargins(0, 0, 0, Utils.convertDpToPixel(1, activity));

						final CheckedTextView ctextView = new CheckedTextView(activity);
						ctextView.setLayoutParams(layoutParams);
						ctextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						ctextView.setBackgroundResource(R.drawable.border_layout_black_line);
						ctextView.setPadding(_10dp, 0, _10dp, 0);
						ctextView.setCompoundDrawablePadding(_10dp);
						ctextView.setOnClickListener(SettingsFragment.this);
						ctextView.setTextColor(activity.getResources().getColor(R.color.text_default_color));
						ctextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources()
								.getDimension(R.dimen.text_default_font_size));
						ctextView.setText(name.toUpperCase());
						ctextView.setTypeface(TypefacePlus.getTypeface(activity,
								activity.getResources().getString(R.string.app_font_light)));
						// The tag is how onClick tells a follow row from a preference checkbox and
						// which follow to unfollow.
						ctextView.setTag(follow);

						// A followed outlet shows the trash icon and starts selected, so its first
						// click deselects it and sends the unfollow.
						if (isFollowing) {
							ctextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trash_icon,
									0, 0, 0);
							ctextView.setSelected(true);
						} else {
							ctextView.setCheckMarkDrawable(R.drawable.cb_uncheck);
							ctextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cb_uncheck, 0, 0, 0);
							ctextView.setSelected(false);
						}
						
						// Posts run in the order they are made, so rows appear in the sorted
						// order.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mFollowContainer.addView(ctextView);
							}
						});
					}		
					
					// The settings container reappears and the loading view hides once every row
					// has been posted. This post runs after them on the UI thread, even when no
					// row was added.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The fragment's view can be gone by the time this post runs, and then
							// there is nothing to restore.
							if (getView() == null) {
								return;
							}
							getView().findViewById(R.id.rlSettingsContainer).setVisibility(View.VISIBLE);
							hideLoadingView();
						}
					});
				}
			}).start();
		} else {
			// In the empty branch, the unfollow-all button is hidden and the not-following message
			// is shown. rlSettingsContainer's visibility is left as it was.
			mUnFollowAllBtn.setVisibility(View.GONE);

			TextView tv = (TextView) getView().findViewById(R.id.descTextView);
			if (tv != null) {
				tv.setText(Defaults.NOT_FOLLOWING_MSG.getValue(getActivity()));
				tv.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Returns null for a null type or id, for a type not listed below, or when a lookup throws. An
	 * outlet missing from the store gives null through the check below. For the other types,
	 * getName is called on the lookup result directly, so a missing entity ends in the catch and
	 * also gives null. For LOCATION, the name of the first entry from getAllLocations is returned,
	 * whatever followId is.
	 */
	String getFollowItemName(Type type, Integer followId) {
		String name = null;
		if (type == null || followId == null) {
			return name;
		}
		
		try {
			if (type == Type.OUTLET) {
				SOutlet o = getClientDataManager().getOutletById(getActivity(), followId);
				if (o != null) {
					name = o.getName();
				}
			} else if (type == Type.EVENT_CAMPAIGN) {
				name = getClientDataManager().getEventCampaignById(getActivity(), followId)
						.getName();
			} else if (type == Type.ORGANISER) {
				name = getClientDataManager().getOrganiserById(getActivity(), followId).getName();
			} else if (type == Type.VENUE) {
				name = getClientDataManager().getVenueById(getActivity(), followId).getName();
			} else if (type == Type.MERCHANT) {
				name = getClientDataManager().getMerchantById(getActivity(), followId).getName();
			} else if (type == Type.LOCATION) {
				name = getClientDataManager().getAllLocations(getActivity()).get(0).getName();
			}	
		} catch(Exception ex) {
			Utils.printException(ex,LOG);
		}
		
		return name;
	}

	/**
	 * No new request starts while either task field is set. Clicks are simply dropped until the
	 * current request completes.
	 */
	@Override
	public void onClick(View v) {
		if (mUnFollowTask != null || mUpdatePreferenceTask != null) {
			return;
		}
		// Builds one SFollow with UNFOLLOW status from each stored follow and sends them all in a
		// single request. The listener then rebuilds the list.
		if (v == mUnFollowAllBtn) {
			ArrayList<SFollow> follows = getClientDataManager().getFollowList(getActivity());
			if (follows == null || follows.size() == 0) {
				return;
			}
			
			ArrayList<SFollow> l = new ArrayList<SFollow>(follows.size());
			for (SFollow f : follows) {
				SFollow unfollow = new SFollow(f);
				unfollow.setStatus(Status.UNFOLLOW);
				l.add(unfollow);
			}
			mUnFollowTask = getClientDataManager().requestSetUserFollows(getActivity(), l,
					mUnFollowTaskListner);
		}
		else if(v == btnFAQ)
		{
			
		}
		else if(v == btnSignOut)
		{
			
		}
		else {
			// Every other view that reaches here is cast to CheckedTextView, and the checkboxes
			// and generated rows all are. The selection is toggled before the request, so
			// c.isSelected() below already holds the new state.
			CheckedTextView c = (CheckedTextView) v;
			if (c.isSelected()) {
				c.setSelected(false);
				// Deselecting a follow row keeps its trash icon, while a preference checkbox
				// switches to the unchecked drawable.
				if (!(c.getTag() instanceof SFollow)) {
					c.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cb_uncheck, 0, 0, 0);
				}
			} else {
				c.setSelected(true);
				c.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_box_active, 0, 0, 0);
			}
			
			if (v == mGeneralCheckBox) {
				HashMap<Preference, PreferenceStatus> pref = new HashMap<Preference, PreferenceStatus>();
				pref.put(
						Preference.GENERAL_ALERT,
						c.isSelected() ? PreferenceStatus.ENABLE
								: PreferenceStatus.DISABLE);
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs = new ArrayList<HashMap<Preference, PreferenceStatus>>();
				prefs.add(pref);
				mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(
						getActivity(), prefs, mUpdatePreferenceTaskListner);
			}
			// Update notification
			else if (v == mEmailCheckBox) {
				HashMap<Preference, PreferenceStatus> pref = new HashMap<Preference, PreferenceStatus>();
				pref.put(Preference.CLIENT_NOTIFICATION,
						c.isSelected() ? PreferenceStatus.EMAIL : PreferenceStatus.DISABLE);
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs = new ArrayList<HashMap<Preference, PreferenceStatus>>();
				prefs.add(pref);
				mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(
						getActivity(), prefs, mUpdatePreferenceTaskListner);
			}
			// Featured alerts
			else if (v == mFeatureCheckBox) {
				HashMap<Preference, PreferenceStatus> pref = new HashMap<Preference, PreferenceStatus>();
				pref.put(
						Preference.FEATURED_ALERT,
						c.isSelected() ? PreferenceStatus.ENABLE
								: PreferenceStatus.DISABLE);
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs = new ArrayList<HashMap<Preference, PreferenceStatus>>();
				prefs.add(pref);
				mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(
						getActivity(), prefs, mUpdatePreferenceTaskListner);
			}
			
			// Coupon expiry
			else if (v == mCouponExpiryCheckBox) {
				HashMap<Preference, PreferenceStatus> pref = new HashMap<Preference, PreferenceStatus>();
				pref.put(Preference.COUPON_EXPIRY,
						c.isSelected() ? PreferenceStatus.ENABLE : PreferenceStatus.DISABLE);
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs = new ArrayList<HashMap<Preference, PreferenceStatus>>();
				prefs.add(pref);
				mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(
						getActivity(), prefs, mUpdatePreferenceTaskListner);
			}
			else if (v == mEmailCheckbox) {
				// These three channel checkboxes send ENABLE or DISABLE for their own preference
				// keys, and the requests go through SClientManager.getInstance().
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs = new ArrayList<HashMap<Preference, PreferenceStatus>>();
				HashMap<Preference, PreferenceStatus> pref = new HashMap<Preference, PreferenceStatus>();
				pref.put(Preference.CLIENT_NOTIFICATION_EMAIL,
						((CheckedTextView) v).isSelected() ? PreferenceStatus.ENABLE : PreferenceStatus.DISABLE);
				prefs.add(pref);
				mUpdatePreferenceTask = SClientManager.getInstance().requestUpdateUserPreference(
						getActivity(), prefs, mUpdatePreferenceTaskListner );
			}
			else if (v == mMailCheckbox) {
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs = new ArrayList<HashMap<Preference, PreferenceStatus>>();
				HashMap<Preference, PreferenceStatus> pref = new HashMap<Preference, PreferenceStatus>();
				pref.put(Preference.CLIENT_NOTIFICATION_MAIL,
						((CheckedTextView) v).isSelected() ? PreferenceStatus.ENABLE : PreferenceStatus.DISABLE);
				prefs.add(pref);
				mUpdatePreferenceTask = SClientManager.getInstance().requestUpdateUserPreference(
						getActivity(), prefs, mUpdatePreferenceTaskListner );
			}
			else if (v == mSMSCheckbox) {
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs = new ArrayList<HashMap<Preference, PreferenceStatus>>();
				HashMap<Preference, PreferenceStatus> pref = new HashMap<Preference, PreferenceStatus>();
				pref.put(Preference.CLIENT_NOTIFICATION_SMS,
						((CheckedTextView) v).isSelected() ? PreferenceStatus.ENABLE : PreferenceStatus.DISABLE);
				prefs.add(pref);
				mUpdatePreferenceTask = SClientManager.getInstance().requestUpdateUserPreference(
						getActivity(), prefs, mUpdatePreferenceTaskListner );
			}
			else if (v instanceof CheckedTextView && c.getTag() instanceof SFollow) {
				ArrayList<SFollow> l = new ArrayList<SFollow>(1);
				SFollow f = new SFollow((SFollow) c.getTag());
				f.setStatus(Status.UNFOLLOW);
				l.add(f);
				mUnFollowTask = getClientDataManager().requestSetUserFollows(getActivity(), l,
						mUnFollowTaskListner);
			}
		}
	}

	/**
	 * Cancels any request still in flight and clears its field before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (mUnFollowTask != null) {
			mUnFollowTask.cancel(true);
			mUnFollowTask = null;
		}

		if (mUpdatePreferenceTask != null) {
			mUpdatePreferenceTask.cancel(true);
			mUpdatePreferenceTask = null;
		}
		super.onDestroy();
	}

	// Help class
	private class SFollowName {
		public SFollow mFollow;
		public String mMerchatName;

		public SFollowName(SFollow follow, String merchantName) {
			mFollow = follow;
			mMerchatName = merchantName;
		}
	}
	
	/**
	 * A tracking failure is logged and does not stop the screen from starting.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		
		try
		{
			TrackingUtils.trackViewName(getActivity(), "Settings screen");
		}
		catch(Exception ex)
		{
			Utils.printException(ex,LOG);
		}
	}
	
	/**
	 * Opens WebviewFragment with the FAQ URL under "weburl" and the title under "title", using
	 * request code 0.
	 */
	OnClickListener FAQClik = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Bundle bun = new Bundle();
			
			bun.putString("weburl",
					Defaults.FAQS_URL.getValue(getActivity()));
			bun.putString("title", "FAQs");
			
			MimelorFragmentActivity.fireFragmentIntentForResult(
					SettingsFragment.this, WebviewFragment.class, bun,
					0);
		}
	};
	
	/**
	 * The negative button, labelled SIGN_OUT_OK, signs out and then opens the home screen on the
	 * SIGN_IN menu. The neutral button only dismisses the dialog.
	 */
	OnClickListener signOutClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getActivity().getResources().getString(R.string.TITLE_SIGN_OUT));
			
			builder.setNegativeButton(getActivity().getResources().getString(R.string.SIGN_OUT_OK), 
					new DialogInterface.OnClickListener() {
					@Override
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	SClientManager.getInstance().signOut(getActivity());
		            	MimelorHomeActivity.fireHomeScreenIntent(getActivity(), MenuType.SIGN_IN, null);
		            }
			        });
			
			builder.setNeutralButton(getActivity().getResources().getString(R.string.SIGN_OUT_CANCEL), 
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		            });
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	OnClickListener languageClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {		
			fragmentLanguageSetting();
		}
	};
	
	/**
	 * Each info icon shows a CustomDialogSetting whose message comes from the matching Defaults
	 * entry.
	 */
	OnClickListener imgFeaturedClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new CustomDialogSetting(getActivity(), android.R.style.Theme) {
				@Override
				public String getMessage() {
					return Defaults.MSG_FEATURED_INFO.getValue(
							SettingsFragment.this.getActivity());
				}
			}.show();
		}
	};
	
	OnClickListener imgExpiryClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new CustomDialogSetting(getActivity(), android.R.style.Theme) {
				@Override
				public String getMessage() {
					return Defaults.MSG_EXPIRYALERTS_INFO.getValue(
							SettingsFragment.this.getActivity());
				}
			}.show();
		}
	};

	/**
	 * Starts LanguageSettingsActivity with a boolean extra set to true, under the key
	 * "LanguageSettingsActivity:CallFromSettings".
	 */
	private void fragmentLanguageSetting()
	{
		Intent for_language = new Intent(getActivity(), LanguageSettingsActivity.class);
		Bundle bund = new Bundle();
		bund.putBoolean("LanguageSettingsActivity:CallFromSettings", true);
		for_language.putExtras(bund);
		getActivity().startActivity(for_language);
	}
}
