/*
 * Supplies a one-page pager whose only fragment is chosen by the menu type given at construction.
 * getItem picks the fragment class and sends signed-out users to the sign-in screen for
 * account-bound menus. It fills an argument bundle with screen flags and a SLEEP_TIME value, then
 * merges the caller's extras and attaches the menu type last. Each call also turns sliding back on
 * in the home activity's static sliding menu.
 */
package com.mimelor.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mimelor.SClientManager;
import com.mimelor.app.fragments.ClubSignInFragment;
import com.mimelor.app.fragments.ConnectWithUsFragment;
import com.mimelor.app.fragments.ContactUsFragment;
import com.mimelor.app.fragments.EditProfileFragment;
import com.mimelor.app.fragments.EventDetailsFragment;
import com.mimelor.app.fragments.EventListingFragment;
import com.mimelor.app.fragments.LocationFragment;
import com.mimelor.app.fragments.LocationSelectFragment;
import com.mimelor.app.fragments.MyAccountFragment;
import com.mimelor.app.fragments.MyCouponsFragment;
import com.mimelor.app.fragments.OfferDetailsFragment;
import com.mimelor.app.fragments.OffersListingFragment;
import com.mimelor.app.fragments.SettingsFragment;
import com.mimelor.app.fragments.SigninFragment;
import com.mimelor.app.fragments.StoreDirectoryFragment;
import com.mimelor.app.fragments.StoreLocatorFragment;
import com.mimelor.app.fragments.ViewOnMapFragment;
import com.mimelor.app.fragments.WebviewFragment;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SEvent;
import com.mimelor.supermalkarawaci.R;

import java.util.ArrayList;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link android.support.v4.app.FragmentStatePagerAdapter} that returns the
 * fragment for the selected menu type.
 */

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Kept between getItem calls, so a menu type that hits the default branch leaves the earlier
	 * fragment here. Only when nothing was stored yet does a blank Fragment get returned.
	 */
	Fragment fragment = null;
	private Context mContext;
	protected Constants.MenuType menuType;
	private Logger LOG = LoggerFactory.getLogger(getClass());
	/**
	 * Optional bundle copied into every fragment's arguments after the per-menu values, so equal
	 * keys from it win.
	 */
	protected Bundle extras;

	public SectionsPagerAdapter(Context bContext, FragmentManager fm, Constants.MenuType menuType, Bundle extras) {
		super(fm);
		mContext = bContext;
		this.menuType = menuType;
		this.extras = extras;
	}
	public Constants.MenuType getMenuType() {
		return menuType;
	}

	@Override
	public Fragment getItem(int position) {
		// position is only logged; since getCount returns 1, the pager asks only for position 0.
		LOG.debug("getItem position: " + position);

		Bundle args = new Bundle();

		MimelorHomeActivity.mSliding.setSlidingEnabled(true);

		switch (menuType) {
		case SETTINGS:

			if (!SClientManager.getInstance().isSignedIn(mContext)) {
				// need to signin first

				fragment = new SigninFragment();

			} else {
				fragment = new SettingsFragment();
			}

			break;

		case FEATURED:
			args.putInt("SLEEP_TIME", 600);
			// The featured campaign is looked up for the location currently selected in the
			// location picker.
			SCampaign campaign = SClientManager.getInstance().getFeaturedCampaign(mContext, LocationSelectFragment.getCurrentLocationId(mContext));
			if (campaign != null) {
				args.putInt("CAMPAIGN_ID", campaign.getId());
				args.putBoolean("IS_FEATURE_CAMPAIGN", true);

				// A REWARD campaign opens its details in reward mode, and every other campaign
				// type opens in offers mode.
				if (campaign.getType() == SCampaign.Type.REWARD) {
					args.putBoolean("IS_SHOW_REWARD", true);
				} else {
					args.putBoolean("IS_SHOW_OFFERS", true);
				}

				fragment = new OfferDetailsFragment();
			} else {

				// campaign is null so need to display event
				ArrayList<SEvent> events = SClientManager.getInstance().getAllEvents(mContext);

				// Worked case: with 5 events, nextInt(5) yields 0 to 4, so one event is picked at
				// random each time the page is built. With no events, OfferDetailsFragment opens
				// without a CAMPAIGN_ID.
				if (events != null && events.size() > 0) {
					// get the random event
					int idx = new Random().nextInt(events.size());
					args.putInt("EVENT_ID", events.get(idx).getId());

					fragment = new EventDetailsFragment();
				} else {
					// still campaign is null so need to show featured campaigns
					fragment = new OfferDetailsFragment();
				}
			}

			break;

		case OFFERS:
			args.putInt("SLEEP_TIME", 600);
			args.putBoolean("IS_SHOW_OFFERS", true);
			fragment = new OffersListingFragment();

			break;
		case REWARDS:
			args.putInt("SLEEP_TIME", 600);
			args.putBoolean("IS_SHOW_REWARD", true);
			fragment = new OffersListingFragment();

			break;
		case SCAN_RECEIPT:
			args.putInt("SLEEP_TIME", 600);
			args.putBoolean("IS_SCAN_RECEIPT", true);
			// These scan-receipt arguments are set before the sign-in check, so SigninFragment
			// receives them as well.
			args.putInt("CURRENT_PAGE_MY_RECEIPT", 2);
			if (!SClientManager.getInstance().isSignedIn(mContext)) {
				// need to signin first

				fragment = new SigninFragment();

			} else {

				fragment = new MyAccountFragment();

			}

			break;
			
		case MY_COUPONS:
			args.putInt("SLEEP_TIME", 600);
			if (!SClientManager.getInstance().isSignedIn(mContext)) {
				// need to signin first

				fragment = new SigninFragment();
				// Records the requested menu type under PENDING_REQUESTED_MENUTYPE in the sign-in
				// fragment's arguments; SETTINGS, SCAN_RECEIPT and SIGN_IN do not record it.
				menuType.attachTo(args, "PENDING_REQUESTED_MENUTYPE");

			} else {
				fragment = new MyCouponsFragment();
				
			}
			break;	
			
		case MY_VOUCHERS:
			// MY_VOUCHERS, FAQS and STORE_FINDER set no SLEEP_TIME, and both web views take their
			// URL from Constants.Defaults for this context.
			fragment = new WebviewFragment();
			args.putBoolean("WebviewFragment:AllowChangeTheme", true);
			args.putString("weburl", Constants.Defaults.VOUCHER_URL.getValue(mContext));
			args.putString("title", "Vouchers");
			
			break;
		case LOCATION:
			args.putInt("SLEEP_TIME", 600);
			fragment = new OffersListingFragment();

			break;
		case STORE_DIRECTORY:
			args.putInt("SLEEP_TIME", 600);
			fragment = new StoreDirectoryFragment();
			
			break;
			case STORE_LOCATOR:
				args.putInt("SLEEP_TIME", 280);
				fragment = new StoreLocatorFragment();
				
				break;
		case WHATS_ON:
			args.putInt("SLEEP_TIME", 600);
			fragment = new EventListingFragment();
			break;
		case CONCIERGE:
			args.putInt("SLEEP_TIME", 600);
			fragment = new LocationFragment();

			break;
		case CONNECT_WITH_US:
			args.putInt("SLEEP_TIME", 400);
			fragment = new ConnectWithUsFragment();
			break;
		case CLUB_313_MEMBERS:

			if (!SClientManager.getInstance().isSignedIn(mContext)) {
				// need to signin first

				fragment = new SigninFragment();
				menuType.attachTo(args, "PENDING_REQUESTED_MENUTYPE");

			} else {
				// Signed-in users who are not members get ClubSignInFragment, again with the
				// requested menu type recorded and no SLEEP_TIME.
				if (SClientManager.getInstance().isMemeber(mContext)) {
					args.putInt("SLEEP_TIME", 600);
					fragment = new MyAccountFragment();
				} else {
					fragment = new ClubSignInFragment();
					menuType.attachTo(args, "PENDING_REQUESTED_MENUTYPE");
				}
			}

			break;
		case CLUB_313_REWARDS:
			args.putInt("SLEEP_TIME", 600);
			args.putBoolean("IS_SHOW_REWARD", true);
			fragment = new OffersListingFragment();
			break;
		case SIGN_IN:
			args.putInt("SLEEP_TIME", 600);
			args.putBoolean("IS_SHOW_MY_ACCOUNT", true);
			if (!SClientManager.getInstance().isSignedIn(mContext)) {
				// need to signin first

				fragment = new SigninFragment();

			} else {

				fragment = new EditProfileFragment();

			}

			break;

		case CONTACT_US:
			args.putInt("SLEEP_TIME", 600);
			fragment = new ContactUsFragment();

			break;
			
		case FAQS:
			fragment = new WebviewFragment();
			args.putString("weburl", Constants.Defaults.FAQS_URL.getValue(mContext));
			args.putString("title", mContext.getResources().getString(R.string.RIGHT_MENU_FAQS));

			break;
			
		case PROMOTIONS:
			args.putInt("SLEEP_TIME", 280);
			fragment = new OffersListingFragment();
			
			break;
		case STORE_FINDER:
			fragment = new StoreLocatorFragment();
			
			break;
		case VIEW_ON_MAP:
			args.putInt("SLEEP_TIME", 280);
			fragment = new ViewOnMapFragment();
			
			break;
		default:
			break;
		}

		// Example: extras holding SLEEP_TIME 100 replace the 600 set above.
		if (extras != null) {
			args.putAll(extras);
		}

		// Runs after putAll, so what it writes is not overwritten by the extras.
		menuType.attachTo(args, null);

		// Arguments are set only on a fragment chosen here or kept from an earlier call; the blank
		// fallback gets none.
		if (fragment != null) {
			fragment.setArguments(args);
		} else {
			fragment = new Fragment();
		}

		return fragment;
	}

	@Override
	public int getCount() {
		// One page only, so the adapter never builds a second fragment.
		return 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}
}
