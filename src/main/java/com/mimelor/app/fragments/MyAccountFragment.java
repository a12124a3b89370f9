/*
 * Builds a three-tab account screen in which three buttons switch a non-swipeable pager between
 * card, profile-editing and receipt child pages, and the selected button gets the purple
 * background and white text. The currentPage field links the parts: updateBackgroundButton records
 * it, onResume reapplies it to both buttons and pager, and initializeView repeats its one-time
 * setup while it is still -1. Fragment arguments can open the camera dialog and choose a starting
 * page. The title shows the client's given name, and each content update asks the client data
 * manager for fresh user details.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;

import com.mimelor.SClientManager;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.ButtonPlus;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewPagerCustom;
import com.mimelor.utils.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyAccountFragment extends MimelorFragment implements OnClickListener {

	private ViewPagerCustom mViewPager;
	private RewardsMemberPageAdapter mPageAdapter;
	private ButtonPlus btnMyCard, btnMyAccount, btnMyReceipt;
	private boolean isShowScanReceipt;
	/**
	 * The value -1 means no page has been recorded yet. It keeps the setup block in initializeView
	 * live and matches no case in updateBackgroundButton, so no button styling changes.
	 */
	private int currentPage = -1;
	private Logger LOG = LoggerFactory.getLogger(getClass());

	public MyAccountFragment() {
		super(R.layout.my_account);
	}

	@Override
	protected void onChangeLocation() {
		super.onChangeLocation();
	}

	@Override
	protected void initializeView() {
		if (currentPage == -1) {
			// Any failure while setting the root background is logged and not thrown, so the
			// button and pager setup below still runs.
			try {
				getView().getRootView().setBackgroundColor(
						this.getResources().getColor(R.color.general_bg));
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}

			if (getArguments() != null) {
				// The flag is optional; without the key, isShowScanReceipt stays false and no
				// camera dialog opens.
				if (getArguments().containsKey("IS_SCAN_RECEIPT")) {
					isShowScanReceipt = getArguments().getBoolean(
							"IS_SCAN_RECEIPT");
				}
			}

			btnMyCard = (ButtonPlus) getView().findViewById(
					R.id.btnRewardsMyCard);
			btnMyAccount = (ButtonPlus) getView().findViewById(
					R.id.btnRewardsMyAccount);
			btnMyReceipt = (ButtonPlus) getView().findViewById(
					R.id.btnRewardMyReceipt);
			btnMyCard.setOnClickListener(this);
			btnMyAccount.setOnClickListener(this);
			btnMyReceipt.setOnClickListener(this);

			mViewPager = (ViewPagerCustom) getView().findViewById(
					R.id.vipRewardsMember);
			// With paging disabled, the page changes only through the buttons or setCurrentItem
			// calls, never by swiping.
			mViewPager.setPagingEnabled(false);
			// The child fragment manager makes the three pages belong to this fragment rather than
			// to the activity.
			mPageAdapter = new RewardsMemberPageAdapter(getChildFragmentManager());
			mViewPager.addOnPageChangeListener(pagerChange);
			mViewPager.setAdapter(mPageAdapter);

			if (isShowScanReceipt) {
				// Open Camera
				ViewUtils.showDialogCamera(this.getActivity(), null, LOG);
			}
		}

		// This block sits outside the guard, so it runs on every initializeView and depends on
		// mViewPager from an earlier setup. A stored page such as 2 also ends the -1 state, so
		// later calls skip setup. The default of 0 applies only if the value under the key is not
		// an int.
		if (getArguments() != null) {
			if (getArguments().containsKey("CURRENT_PAGE_MY_RECEIPT")) {
				currentPage = getArguments().getInt("CURRENT_PAGE_MY_RECEIPT",
						0);
				mViewPager.setCurrentItem(currentPage, true);
			}
		}
	}

	/**
	 * Index 0 highlights the card button, 1 the account button and 2 the receipt button, matching
	 * the adapter's page order. Any other index is still stored in currentPage but leaves every
	 * button as it was.
	 */
	private void updateBackgroundButton(int currentPage) {
		this.currentPage = currentPage;
		switch (currentPage) {
		case 0:
			btnMyCard
					.setBackgroundResource(R.drawable.btn_rouderd_half_circle_purple_bg);
			btnMyAccount
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyReceipt
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyCard.setTextColor(this.getResources()
					.getColor(R.color.white));
			btnMyAccount.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			btnMyReceipt.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			break;
		case 1:
			btnMyCard
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyAccount
					.setBackgroundResource(R.drawable.btn_rouderd_half_circle_purple_bg);
			btnMyReceipt
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyCard.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			btnMyAccount.setTextColor(this.getResources()
					.getColor(R.color.white));
			btnMyReceipt.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			break;
		case 2:
			btnMyCard
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyAccount
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyReceipt
					.setBackgroundResource(R.drawable.btn_rouderd_half_circle_purple_bg);
			btnMyCard.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			btnMyAccount.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			btnMyReceipt.setTextColor(this.getResources()
					.getColor(R.color.white));
			break;
		}
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	protected void loadContentInBackground() {
	}

	@Override
	protected void loadView() {
		// The title comes from the given name held by the client manager.
		String name = SClientManager.getInstance().getGivenName(getActivity());

		setTitle(name);
	}

	@Override
	protected boolean shouldUpdateContent() {
		// always update the content
		return true;
	}

	@Override
	protected boolean updateContentInBackground() {
		// The null second argument is passed through unchanged, and the request result is not used
		// here.
		getClientDataManager().requestUpdateUserDetails(getActivity(), null);
		return false;
	}

	@Override
	protected void refreshView() {
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}
	
	@Override
	public void onResume() {
		// After a page has settled, for example at 2, resuming highlights the receipt button again
		// and moves the pager back to page 2.
		updateBackgroundButton(currentPage);
		mViewPager.setCurrentItem(currentPage, true);
		super.onResume();
	}

	/**
	 * Button styling follows the pager only after scrolling becomes idle. It then reads the
	 * pager's current item, so styling and currentPage catch up once the animated move has
	 * finished.
	 */
	ViewPager.OnPageChangeListener pagerChange = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				updateBackgroundButton(mViewPager.getCurrentItem());
				break;
			default:
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}
	};

	/**
	 * The page order here (card, profile edit, receipt) is the index contract shared with
	 * updateBackgroundButton and onClick.
	 */
	private class RewardsMemberPageAdapter extends FragmentStatePagerAdapter {

		public RewardsMemberPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to 2 return null, but getCount of 3 keeps the pager from asking
			// for them.
			Fragment fr = null;
			switch (position) {
			case 0:
				fr = new MyCardFragment();
				break;

			case 1:
				fr = new EditProfileFragment();
				break;

			case 2:
				fr = new MyReceiptFragment();
				break;

			default:
				break;
			}
			return fr;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Only successful results reach the base class; cancelled or failed results are dropped
		// here.
		if (resultCode == Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch styles the buttons directly so the tap shows at once, then moves the pager.
		// currentPage is not set here; it is recorded later by the idle-state listener through
		// updateBackgroundButton.
		if (v == btnMyCard) {
			v.setEnabled(false);
			btnMyCard.setEnabled(true);
			btnMyCard
					.setBackgroundResource(R.drawable.btn_rouderd_half_circle_purple_bg);
			btnMyAccount
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyReceipt
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyCard.setTextColor(this.getResources()
					.getColor(R.color.white));
			btnMyAccount.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			btnMyReceipt.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			mViewPager.setCurrentItem(0, true);
		} else if (v == btnMyAccount) {
			v.setEnabled(false);
			btnMyAccount.setEnabled(true);
			btnMyCard
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyAccount
					.setBackgroundResource(R.drawable.btn_rouderd_half_circle_purple_bg);
			btnMyReceipt
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyCard.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			btnMyAccount.setTextColor(this.getResources()
					.getColor(R.color.white));
			btnMyReceipt.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			mViewPager.setCurrentItem(1, true);
		} else if (v == btnMyReceipt) {
			v.setEnabled(false);
			btnMyReceipt.setEnabled(true);
			btnMyCard
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyAccount
					.setBackgroundResource(R.drawable.btn_rounded_half_circle_transparent_bg);
			btnMyReceipt
					.setBackgroundResource(R.drawable.btn_rouderd_half_circle_purple_bg);
			btnMyCard.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			btnMyAccount.setTextColor(this.getResources().getColor(
					R.color.black_text_color));
			btnMyReceipt.setTextColor(this.getResources()
					.getColor(R.color.white));
			mViewPager.setCurrentItem(2, true);
		}
	}
}
