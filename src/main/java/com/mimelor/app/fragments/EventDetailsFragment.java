/*
 * Shows one event campaign, chosen by the integer "EVENT_ID" argument, and lets the user add it to
 * the device calendar, follow it or share it. The base fragment's hooks drive the flow:
 * initializeView binds the views and shows the loading view, loadContentInBackground fetches the
 * event and then its organiser and venue using the type each reference carries, and loadView waits
 * half a second on a worker thread before loadEvent fills the views on the main thread. mEvent,
 * mOrganiser and mVenue are the shared state that the name, address, sharing and calendar helpers
 * read. Actions that need a signed-in user open sign-in for a result, and onActivityResult replays
 * the tapped button when sign-in returns RESULT_OK.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimelor.SClientManager;
import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.SLocale;
import com.mimelor.app.Constants;
import com.mimelor.app.Constants.Defaults;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.app.adapter.ImagesFragmentAdapter;
import com.mimelor.app.asynctasks.TrackingTask;
import com.mimelor.model.SEvent;
import com.mimelor.model.SEvent.EventType;
import com.mimelor.model.SEvent.OrganiserType;
import com.mimelor.model.SEvent.RepeatType;
import com.mimelor.model.SEvent.VenueType;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SVenue;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fragment is its own click listener for the calendar, share, Facebook and follow buttons, and
 * chooses the action by which view was clicked.
 */
@SuppressWarnings("unused")
public class EventDetailsFragment extends MimelorFragment implements OnClickListener
{
	/* ********************************************************************************************
	 * Constants
	 * ********************************************************************************************/

	public static final float EVENT_IMAGE_SCALE = 0.421875f;

	/**
	 * Height of the image pager in dp; loadEvent converts it to pixels before it builds the image
	 * adapter.
	 */
	private static final int IMAGE_HEIGHT = 200;

	/* ********************************************************************************************
	 * Logger
	 * ********************************************************************************************/

	private Logger LOG = LoggerFactory.getLogger(getClass());

	/* ********************************************************************************************
	 * Views
	 * ********************************************************************************************/

	protected RelativeLayout layoutEventDetail;
	protected ViewGroup mMainView;
	protected TextView mTitleTextView;
	protected TextView mStartDateTextView, mEndDateTextView, mTimeDateTextView;
	/**
	 * loadEvent appends the description view to this container.
	 */
	protected ViewGroup mDetaisContainer;
	protected TextView mOrganiserTextView, mVenueTextView, mVenueAddressTextView;
	protected ViewGroup mOrganiserContainer, mVenueContainer;

	protected ViewGroup mOutletsContainer;

	/**
	 * onClick compares the clicked view with these buttons by reference, and onChangeLocation
	 * treats a null mShareBtn as "views not bound yet".
	 */
	protected Button mAddToCalBtn;
	protected ImageButton mFollowBtn, mShareBtn, mFacebookBtn;
	/**
	 * Created in loadEvent, and only when the event has at least one image.
	 */
	private ImagesFragmentAdapter mImagesFragmentAdapter;

	/* ********************************************************************************************
	 * Constructor
	 * ********************************************************************************************/

	public EventDetailsFragment()
	{
		// The event_detail layout must hold every view id that initializeView and setVisiblity
		// look up, because their findViewById results are used without null checks.
		super(R.layout.event_detail);
	}

	/* ********************************************************************************************
	 * Initialise View
	 * ********************************************************************************************/

@Override
	protected void onChangeLocation()
	{
		// If the buttons are not bound yet, the four views recoloured below are looked up here;
		// this lookup sets no click listeners, which are added only in initializeView.
		if(mShareBtn == null)
		{
			mShareBtn = (ImageButton) getView().findViewById(R.id.shareButton);
			mFacebookBtn = (ImageButton) getView().findViewById(R.id.facebookButton);
			mFollowBtn = (ImageButton) getView().findViewById(R.id.followButton);
			mVenueAddressTextView = (TextView) getView().findViewById(R.id.eventVenueAddressTextView);
		}

		// The default-colour flag is cleared before the mall colour is read; the field is static,
		// so every later caller of Utils sees it as false.
		Utils.USE_DEFAULT_MALL_COLOR = false;
		
		int mallColor = Utils.getMallColor();

		mShareBtn.setBackgroundColor(mallColor);
		mFacebookBtn.setBackgroundColor(mallColor);
		mFollowBtn.setBackgroundColor(mallColor);
		mVenueAddressTextView.setTextColor(mallColor);

		// The base class handling runs after the recolouring.
		super.onChangeLocation();
	}

	@Override
	protected void initializeView()
	{
		LOG.debug("initializeView");

		// A failure while setting the background or the title is swallowed, so the rest of the
		// view binding still runs.
		try
		{
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));

			setTitle(getResources().getString(R.string.what_on));
		}
		catch (Exception e)
		{
		};
		
		// hide all view items
		setVisiblity(View.GONE);

		hideInsideLoadingView();
		
		// Hiding and then showing resets the loading view to a shown state; loadEvent hides it
		// again once every field is filled.
		hideLoadingView();
		showLoadingView();

		mMainView = (ViewGroup) getView().findViewById(R.id.odScrollView);
		
		layoutEventDetail = (RelativeLayout) getView().findViewById(R.id.layoutEventDetail);
		mTitleTextView = (TextView) getView().findViewById(R.id.odPreviewTitleTextView);
		mAddToCalBtn = (Button) getView().findViewById(R.id.addToCalanderBtn);

		mStartDateTextView = (TextView) getView().findViewById(R.id.start_event_date_textview);
		// Top-left gravity is set in code on each of the three date lines.
		mStartDateTextView.setGravity(Gravity.TOP | Gravity.LEFT);

		mEndDateTextView = (TextView) getView().findViewById(R.id.end_event_date_textview);
		mEndDateTextView.setGravity(Gravity.TOP | Gravity.LEFT);

		mTimeDateTextView = (TextView) getView().findViewById(R.id.time_event_date_textview);
		mTimeDateTextView.setGravity(Gravity.TOP | Gravity.LEFT);

		mEventImageIndicator = (CirclePageIndicator) getView().findViewById(R.id.indEventImage);

		mEventImageLayout = (FrameLayout) getView().findViewById(R.id.flEventImageLayout);

		mDetaisContainer = (ViewGroup) getView().findViewById(R.id.odDetailLayout);
		mOutletsContainer = (ViewGroup) getView().findViewById(R.id.odOutletsLayout);
		mOrganiserTextView = (TextView) getView().findViewById(R.id.eventOrganiserTextView);
		mOrganiserContainer = (ViewGroup) getView().findViewById(R.id.eventOrganiserLayout);

		mVenueContainer = (ViewGroup) getView().findViewById(R.id.eventVenueLayout);
		mVenueTextView = (TextView) getView().findViewById(R.id.eventVenueTextView);
		mVenueAddressTextView = (TextView) getView().findViewById(R.id.eventVenueAddressTextView);
		// Tapping the venue address opens the map fragment with no extra arguments; loadEvent
		// hides this view when the venue has no address.
		mVenueAddressTextView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), ViewOnMapFragment.class, null);
			}
		});

		mShareBtn = (ImageButton) getView().findViewById(R.id.shareButton);
		// All three buttons use this fragment's onClick; the calendar button gets its listener
		// only in loadView, after an event has loaded.
		mShareBtn.setOnClickListener(this);
		mFacebookBtn = (ImageButton) getView().findViewById(R.id.facebookButton);
		mFacebookBtn.setOnClickListener(this);
		mFollowBtn = (ImageButton) getView().findViewById(R.id.followButton);
		mFollowBtn.setOnClickListener(this);

		// A failed pager lookup is logged and does not stop initialisation.
		try
		{
			mEventImagePager = (ViewPager) getView().findViewById(R.id.pagEventImage);
			mEventImageIndicator = (CirclePageIndicator) getView().findViewById(R.id.indEventImage);
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
		}
	}

	/* ********************************************************************************************
	 * Load Data
	 * ********************************************************************************************/

	private SEvent mEvent;
	/**
	 * Organiser and venue are held as SObject because their concrete class depends on the
	 * reference type; the getters below cast them back using the same type.
	 */
	private SObject mOrganiser;
	private SObject mVenue;
	

	@Override
	protected boolean shouldLoadDatabaseIfRequired()
	{
		// This screen answers false to the base fragment's database-load check and reads the event
		// directly in loadContentInBackground.
		return false;
	}
	 
	@Override
	protected void loadContentInBackground()
	{
		LOG.debug("load content inBackgroud call");

		// Without an EVENT_ID argument nothing is loaded and mEvent stays null, which makes
		// loadView finish the activity.
		if (getArguments() != null && getArguments().containsKey("EVENT_ID"))
		{
			Integer eventId = getArguments().getInt("EVENT_ID");
			mEvent = getClientDataManager().getEventCampaignById(getActivity(), eventId);
			
		}
		else
		{
			return;
		}
		
		// A missing event stops here, so mOrganiser and mVenue stay unset.
		if(mEvent == null) return;
		
		// The organiser reference carries a type that picks the lookup: for example, an OUTLET
		// organiser with id 12 is loaded through getOutletById with 12. A null type, or a type not
		// listed, leaves mOrganiser null, and getOrganiserName then falls back to the configured
		// app name.
		OrganiserType organizerType = mEvent.getOrganiser().getType();
		if (organizerType != null)
		{
			if (organizerType == OrganiserType.ORGANISER) mOrganiser = getClientDataManager().getOrganiserById(getActivity(),
					mEvent.getOrganiser().getId());
			else if (organizerType == OrganiserType.OUTLET) mOrganiser = getClientDataManager().getOutletById(getActivity(),
					mEvent.getOrganiser().getId());
			else if (organizerType == OrganiserType.MERCHANT) mOrganiser = getClientDataManager().getMerchantById(getActivity(),
					mEvent.getOrganiser().getId());
			else if (organizerType == OrganiserType.LOCATION) mOrganiser = getClientDataManager().getLocationById(getActivity(),
					mEvent.getOrganiser().getId());
		}

		// Venues follow the same pattern, but only VENUE, OUTLET and LOCATION are looked up. Any
		// other type, or a null type, leaves mVenue null, so the venue name and address getters
		// return null and loadEvent hides both views.
		VenueType venueType = mEvent.getVenue().getType();
		if (venueType != null)
		{
			if (venueType == VenueType.VENUE) mVenue = getClientDataManager().getVenueById(getActivity(), mEvent.getVenue().getId());
			else if (venueType == VenueType.OUTLET) mVenue = getClientDataManager().getOutletById(getActivity(), mEvent.getVenue().getId());
			else if (venueType == VenueType.LOCATION) mVenue = getClientDataManager().getLocationById(getActivity(),
					mEvent.getVenue().getId());
		}
	}

	@Override
	protected void loadView()
	{
	
		LOG.debug("loadView call");
		
		// When loading failed, the hosting activity is closed instead of showing an empty screen.
		if (mEvent == null)
		{
			getActivity().finish();
		}
		else
		{

			// The calendar listener is attached only once mEvent is known to be non-null, because
			// addToCalander reads mEvent without a check.
			mAddToCalBtn.setOnClickListener(this);

			// show the event after a short delay, back on the UI thread
			new Thread(new Runnable() {
								
				@Override
				public void run()
				{
					try
					{
						// The 500 ms wait runs on a worker thread, so the main thread is not
						// blocked; an interrupt is only printed, and the event is still shown.
						Thread.sleep(500);
						
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
					
					// The fragment may be detached during the wait, so a null activity ends the
					// thread here, and isAdded is checked again on the UI thread before any view
					// is touched.
					final Activity activity = getActivity();
					if (activity == null) return;
					activity.runOnUiThread(new Runnable() {						
						@Override
						public void run()
						{
							if (isAdded()) loadEvent(mEvent);
						}
					});
					
				}
			}).start();
		 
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

	/* ********************************************************************************************
	 * Processing
	 * ********************************************************************************************/

	private void requestLogin(Bundle b, boolean showCloseAfter)
	{
		// Opens sign-in only when the user is signed out, adding the close-after flag to the given
		// bundle or to a new one; unlike requestLoginForResult, it asks for no result.
		LOG.debug("request login");
		
		if (!getClientDataManager().isSignedIn(getActivity()))
		{
			if (b == null) b = new Bundle();
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), SigninFragment.class, b);
		}
	}

	/**
	 * Name of the preferences file and prefix of every key in it: an event counts as added when
	 * the key "EVENT_PREF-<id>" exists, for example "EVENT_PREF-42" for event id 42.
	 */
	static final String PREF_NAME = "EVENT_PREF";

	private boolean isAddedToCalander(SEvent event)
	{
		LOG.debug("isAddedToCalander method call");
		
		boolean isAdded = false;
		if (event != null)
		{
			SharedPreferences settings = getActivity().getSharedPreferences(PREF_NAME, 0);
			// Only the presence of the key is checked, not its boolean value; a null event counts
			// as not added.
			isAdded = settings.contains(PREF_NAME + "-" + event.getId());
		}

		return isAdded;
	}

	private void addToCalander()
	{
		LOG.debug("addTocalander method call");
		
		// pushAppointmentsToCalender returns the new calendar row id, 0 after an exception and -1
		// when nothing was inserted, so only a positive id marks the event as added.
		if (pushAppointmentsToCalender(mEvent) > 0)
		{
			SharedPreferences settings = getActivity().getSharedPreferences(PREF_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			// apply writes the flag asynchronously; from then on, isAddedToCalander blocks a
			// second insert for this event.
			editor.putBoolean(PREF_NAME + "-" + mEvent.getId(), true);
			editor.apply();
			// SHOW ALERT
			String title = getResources().getString(R.string.app_name);
			// Falls back to the configured app name when the string resource is empty.
			if (TextUtils.isEmpty(title)) title = Constants.Defaults.APP_NAME.getValue(getActivity());
			Utils.showAlertDialog(false, getActivity(), title, Constants.Defaults.ADDED_EVENT_TO_CAL_MSG.getValue(getActivity()),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
			// The button takes the grey "added" look, the same state loadEvent shows for an event
			// already stored.
			mAddToCalBtn.setText(getResources().getString(R.string.added_to_calendar_text));
			mAddToCalBtn.setBackgroundResource(R.drawable.gray_button_background);
			
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.CALENDAR_ADDED, TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
		}
		else
		{
			// On failure nothing is stored, so the user can tap the button again to retry.
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.failed_title), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Buttons are matched by reference, and a view that matches none of the four is ignored.
		if (v == mAddToCalBtn)
		{
			// Tapping again on an event already added does nothing.
			if (!isAddedToCalander(mEvent)) addToCalander();
		}
		else if (v == mShareBtn)
		{
			// When the user is signed out, sign-in is opened for a result under this button's
			// request code, and onActivityResult repeats the click after a successful sign-in.
			if (!getClientDataManager().isSignedIn(getActivity()))
			{
				 
				requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
			}
			else
			{
				showShareOptions();
			}
		}
		else if (v == mFacebookBtn)
		{
			// Facebook sharing goes ahead only when this connectivity check returns true.
			if (Utils.showInternetConnectionErrorIfnoInternet(getActivity()))
			{
				if (!getClientDataManager().isSignedIn(getActivity()))
				{
					requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
				}
				else
				{
					shareByFacebook();
				}
			}
		}
		else if (v == mFollowBtn)
		{
			// follow does its own sign-in check.
			follow();
		}
	}

	private void requestLoginForResult(Bundle b, boolean showCloseAfter, int requestCode)
	{
		LOG.debug("requestLoginForResult method call");
		
		// Does nothing when the user is already signed in. Otherwise it sets CLOSE_AFTER_COMPLETE
		// and REQUEST_RESULT in the bundle and starts SigninFragment for a result under
		// requestCode, which onActivityResult then matches.
		if (!getClientDataManager().isSignedIn(getActivity()))
		{
			if (b == null) b = new Bundle();
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			b.putBoolean("REQUEST_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, b, requestCode);
		}
	}

	/**
	 * The three request codes must differ from one another so that onActivityResult can replay the
	 * right button.
	 */
	private static final int FOLLOW_BTN_REQUEST_CODE = 4000;
	private static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
	private static final int SHARE_BTN_REQUEST_CODE = 4200;

	private ViewPager mEventImagePager;

	private CirclePageIndicator mEventImageIndicator;

	private FrameLayout mEventImageLayout;

	/**
	 * Shows or hides the scroll view and the add-to-calendar bar together: GONE while loading, and
	 * VISIBLE once loadEvent has filled the views. getView must be non-null.
	 */
	public void setVisiblity(int visible)
	{
		getView().findViewById(R.id.odScrollView).setVisibility(visible);
		int llEventDetailAddToCalendarID = R.id.llEventDetailAddToCalendar;
		getView().findViewById(llEventDetailAddToCalendarID).setVisibility(visible);
	}

	private void loadEvent(SEvent event)
	{
		LOG.debug("loadEvent method call");
		
		// A null event hides only the scroll view and leaves the loading view as it is.
		mEvent = event;
		if (event == null)
		{
			if(getView() != null)
			getView().findViewById(R.id.odScrollView).setVisibility(View.GONE);
		}
		else
		{

			LOG.debug("Load event image: " + event.getImages().length);
			// With no images, the pager gets no adapter.
			if (event.getImages().length > 0)
			{
				int width = 0, height = 0;
				Utils.getScreenSize(getActivity());
				// The pager height is IMAGE_HEIGHT converted from dp to pixels, and its width is
				// the detail layout's current width.
				height = Utils.convertDpToPixel(IMAGE_HEIGHT, getActivity());

				width = layoutEventDetail.getWidth();
				mImagesFragmentAdapter = new ImagesFragmentAdapter(getChildFragmentManager(), event.getImages(), true, width, height);
				mEventImagePager.setAdapter(mImagesFragmentAdapter);

				// The indicator is bound to the pager only when there are two or more images; a
				// single image keeps the indicator's space (INVISIBLE) and stays on page 0.
				if (event.getImages().length > 1)
				{
					mEventImageIndicator.setVisibility(View.VISIBLE);
					mEventImageIndicator.setMaxIndicatorNumber(5);
					mEventImageIndicator.setViewPager(mEventImagePager);
				}
				else
				{
					mEventImageIndicator.setVisibility(View.INVISIBLE);
					mEventImagePager.setCurrentItem(0);
				}

			}

			OnPageChangeListener myListener = new OnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					String s = "the position :" + position;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
					String s = "the position :" + position + "- positionOffset:" + positionOffset + " -positionOffsetPixels:"
							+ positionOffsetPixels;
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
					String s = "the state :" + state;
				}
			};

			mEventImageIndicator.setOnPageChangeListener(myListener);

			mTitleTextView.setText(event.getName());

			/*
			 * Details
			 */
			MimelorViewFactory.DetailView dView = new MimelorViewFactory.DetailView(getActivity(), getResources()
					.getString(R.string.details_text), event.getDescription().trim(), 7);
			mDetaisContainer.addView(dView);

			/*
			 * Organiser
			 */
			String organiserName = getOrganiserName();
			// getOrganiserName substitutes app-name defaults when the organiser or its name is
			// missing.
			if (organiserName != null)
				mOrganiserTextView.setText(organiserName);
			else
				mOrganiserContainer.setVisibility(View.GONE);

			/*
			 * Calendar Button
			 */
			if (isAddedToCalander(event))
			{
				mAddToCalBtn.setText(getResources().getString(R.string.added_to_calendar_text));
				mAddToCalBtn.setBackgroundResource(R.drawable.gray_button_background);
			}
			else
			{
				mAddToCalBtn.setText(getResources().getString(R.string.add_to_calendar_text));
				mAddToCalBtn.setBackgroundResource(R.drawable.green_button_background);
			}

			String venueName = getVenueName();
			String venueLocation = getVenueAddress();

			// Name and address are hidden separately: an empty or null value hides only its own
			// view.
			if (!TextUtils.isEmpty(venueName)) mVenueTextView.setText(venueName);
			else
				mVenueTextView.setVisibility(View.GONE);

			if (!TextUtils.isEmpty(venueLocation))
			{
				mVenueAddressTextView.setText(venueLocation);
				// The address is tinted with the mall colour, the same colour onChangeLocation
				// applies to it.
				mVenueAddressTextView.setTextColor(Utils.getMallColor());
			}
			else
				mVenueAddressTextView.setVisibility(View.GONE);

			/*
			 * Time and date
			 */
			try
			{
				// Any failure while formatting the dates is printed and skips the rest of this
				// block, so the date views stay as the layout defines them.
				Date startDate = event.getStartTime();
				Date endDate = event.getEndTime();

				// Dates are formatted in the app's chosen language. If formatDate gives "1 May"
				// and "3 May" and the resource string is "to", the end view reads "  to 3 May",
				// with two leading spaces: one added here and one when the text is set.
				String startDateStr = Utils.formatDate(startDate, SLocale.getLanguage(getActivity()));
				String endDateStr = " " + getString(R.string.event_detail_to_text) + " "
						+ Utils.formatDate(endDate, SLocale.getLanguage(getActivity()));

				if (startDateStr != null)
				{
					mStartDateTextView.setVisibility(View.VISIBLE);
					mStartDateTextView.setText(startDateStr);
					mEndDateTextView.setText(" " + endDateStr);
				}
				else
				{
					mStartDateTextView.setVisibility(View.INVISIBLE);
				}

				EventType eventType = event.getType();

				// ONGOING events hide the time line. Other events show start and end clock times
				// in 24-hour HH:mm, for example "10:00 to 21:30", using the device's default
				// locale and time zone.
				Boolean isOnGoing = eventType == EventType.ONGOING;

				DateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

				String startTimeStr = formatter.format(startDate);
				String endTimeStr = formatter.format(endDate);

				if (!isOnGoing && endDateStr != null)
				{
					mTimeDateTextView.setVisibility(View.VISIBLE);
					String temp = startTimeStr + " " + getString(R.string.event_detail_to_text) + " " + endTimeStr;
					mTimeDateTextView.setText(temp);
				}
				else
				{
					mTimeDateTextView.setVisibility(View.INVISIBLE);
				}

			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}

			// Only the presence of the INTENT_PARAM_TRACK_ACTION_TYPE_ALERT argument counts: it
			// records this view as an ALERT action, and otherwise the view is recorded as BROWSE.
			if (getArguments() != null && getArguments().containsKey("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT"))
			{
				TrackingTask.trackActionAsync(getActivity(), TrackActionType.ALERT, TrackObjectType.EVENT_CAMPAIGN,
						mEvent.getId());
			}
			else
			{
				TrackingTask.trackActionAsync(getActivity(), TrackActionType.BROWSE, TrackObjectType.EVENT_CAMPAIGN,
						mEvent.getId());
			}
			// The views are revealed, and the loading view hidden, only after every field has been
			// set.
			setVisiblity(View.VISIBLE);
			
			hideLoadingView();
		}
	}

	private String getOrganiserName()
	{
		LOG.debug("getOrganiserName method call");
		
		// The fallback has two levels: a null type or an organiser that was not loaded gives the
		// configured app name, while a loaded organiser with no name, or a failed cast, gives the
		// app_name string resource.
		if (mEvent == null) return "";
		String organizerName = null;
		OrganiserType organizerType = mEvent.getOrganiser().getType();

		LOG.debug("organizerType: " + organizerType + ", mOrganiser: " + mOrganiser);
		if (organizerType == null || mOrganiser == null) return Constants.Defaults.APP_NAME.getValue(getActivity());

		try
		{
			// Each type is cast to the concrete class loaded for it in loadContentInBackground; a
			// mismatch throws ClassCastException, which is logged and leaves the name null.
			if (organizerType == OrganiserType.ORGANISER)
			{
				organizerName = ((SOrganiser) mOrganiser).getName();
			}
			else if (organizerType == OrganiserType.OUTLET)
			{
				organizerName = ((SOutlet) mOrganiser).getName();
			}
			else if (organizerType == OrganiserType.MERCHANT)
			{
				organizerName = ((SMerchant) mOrganiser).getName();
			}
			else if (organizerType == OrganiserType.LOCATION)
			{
				organizerName = ((SLocation) mOrganiser).getName();
			}
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
		}
		LOG.debug("organizerName: " + organizerName);
		if (organizerName == null) organizerName = getResources().getString(R.string.app_name);
		LOG.debug("organizerName return: " + organizerName);
		return organizerName;
	}

	private String getVenueName()
	{
		LOG.debug("getVenueName method call");
		
		// Unlike getOrganiserName, there is no fallback: any missing piece, or a failed cast,
		// gives null, and loadEvent then hides the venue name.
		if (mEvent == null) return null;
		String name = null;
		VenueType venueType = mEvent.getVenue().getType();

		if (venueType == null || mVenue == null) return null;

		try
		{
			if (venueType == VenueType.VENUE)
			{
				name = ((SVenue) mVenue).getName();
			}
			else if (venueType == VenueType.OUTLET)
			{
				name = ((SOutlet) mVenue).getName();
			}
			else if (venueType == VenueType.LOCATION)
			{
				name = ((SLocation) mVenue).getName();
			}
		}
		catch (Exception e)
		{

		}

		return name;
	}

	private String getVenueAddress()
	{
		LOG.debug("getVenueAddress method call");
		
		// Builds the address string of whichever venue class was loaded, through
		// Utils.getAddressAsString. It gives null when no venue is loaded or the cast fails, and
		// it also supplies the calendar event location.
		if (mEvent == null) return null;
		String address = null;
		VenueType venueType = mEvent.getVenue().getType();
		if (venueType == null || mVenue == null) return null;

		try
		{
			if (venueType == VenueType.VENUE) address = Utils.getAddressAsString(getActivity(), getClientDataManager(),
					((SVenue) mVenue).getAddress());
			else if (venueType == VenueType.OUTLET) address = Utils.getAddressAsString(getActivity(), getClientDataManager(),
					((SOutlet) mVenue).getAddress());
			else if (venueType == VenueType.LOCATION) address = Utils.getAddressAsString(getActivity(), getClientDataManager(),
					((SLocation) mVenue).getAddress());
		}
		catch (Exception e)
		{

		}

		return address;

	}

	private void follow()
	{
		LOG.debug("follow method call");
		
		// Does nothing before the event has loaded. When the user is signed out, sign-in reports
		// back under FOLLOW_BTN_REQUEST_CODE, and onActivityResult calls onClick again with the
		// follow button.
		if (mEvent == null) return;

		if (!getClientDataManager().isSignedIn(getActivity()))
		{
			requestLoginForResult(null, true, FOLLOW_BTN_REQUEST_CODE);
		}
		else
		{
			// The capacity of 2 is only an initial size; the bundle grows to hold all three
			// entries.
			Bundle b = new Bundle(2);
			b.putString("FOLLOW_TYPE", "FOLLOW_EVENT");
			b.putInt("FOLLOW_ID", mEvent.getId());
			b.putBoolean("FollowFragment:AllowApplyThemeColor", true);
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), FollowFragment.class, b);
		}
	}

	/* ********************************************************************************************
	 * Fragment Interface Implementation (Sharing)
	 * ********************************************************************************************/

	private String formatedContent(Defaults key)
	{
		// Every share text is built from a Defaults template, which Utils fills with the current
		// location id, the event id and the organiser name; with no event loaded, the result is an
		// empty string.
		return mEvent == null ? "" : Utils.getFormatedShareMessage(getActivity(), null, null,
				LocationSelectFragment.getCurrentLocationId(getActivity()), mEvent.getId(), getOrganiserName(),
				key.getValue(getActivity()));
	}

	protected void shareByFacebook()
	{
		// This only connects to Facebook; the post itself is sent from onFacebookConnectCallback
		// once the connection succeeds.
		connectFacebook();
	}

	 
	@Override
	protected void onFacebookConnectCallback(boolean success)
	{
		LOG.debug("onFacebookConnectCallback call - isSuccess: " + success);
		if (success)
		{
			try
			{
				// Five separate templates fill the post's name, caption, description, link and
				// image, each formatted the same way.
				shareByFacebook(formatedContent(Defaults.EVENT_FB_SHARE_NAME),
						formatedContent(Defaults.EVENT_FB_SHARE_CAPTION), formatedContent(Defaults.EVENT_FB_SHARE_DESC),
						formatedContent(Defaults.EVENT_FB_SHARE_LINK), formatedContent(Defaults.EVENT_FB_SHARE_IMAGE));
			}
			catch (Exception e)
			{
				Utils.printException(e, LOG);
			}
		}

		// The base callback runs whether or not the share attempt above succeeded.
		super.onFacebookConnectCallback(success);
	}

	@Override
	protected void onFacebookShareCallback(boolean success)
	{
		 
		if (success)
		{
			// Only a successful share is tracked, keyed by the event id. This and the other share
			// callbacks read mEvent without a check, so they need an event to be loaded.
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.FB, TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
		}
		super.onFacebookShareCallback(success);
	}

	@Override
	protected void shareByEmail()
	{
		LOG.debug("sharebyMail call");
		
		try
		{
			// With no event loaded, no email is started; a null first argument is passed along
			// with the title and message.
			if (mEvent != null) shareByEmail(null, formatedContent(Defaults.EVENT_EMAIL_SHARE_TITLE),
					formatedContent(Defaults.EVENT_EMAIL_SHARE_MSG));
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
		}
	}

	@Override
	protected void onEmailShareCallback(boolean success)
	{
		LOG.debug("OnEmailShareCallback call - isSuccess: " + success);
		
		if (success)
		{

			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.EMAIL, TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
		}
		super.onEmailShareCallback(success);
	}

	@Override
	protected void shareBySMS()
	{
		// SMS, WhatsApp and Twitter each send a single formatted message taken from their own
		// template.
		shareBySMS(formatedContent(Defaults.EVENT_SMS_SHARE_MSG));
	}
	 
	@Override
	protected void onWhatsAppShareCallback(boolean success)
	{
		
		LOG.debug("onWhatsAppShareCallback call - isSuccess: " + success);
		
	 
		if(success)
		{
			
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.WHATS_APP, TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
			
		}
		
		super.onWhatsAppShareCallback(success);
	}
	
	 
	@Override
	protected void shareByWhatsApp()
	{
		LOG.debug("shareByWhatsApp call");
		shareByWhatsApp(formatedContent(Defaults.EVENT_WHTATSPP_SHARE_MSG));
	}
	
	@Override
	protected void onSMSShareCallback(boolean success)
	{
		LOG.debug("onSMSShareCallback call");
		
		if (success)
		{

			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.SMS, TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
		}
		super.onSMSShareCallback(success);
	}
	
	@Override
	protected void shareByTwitter()
	{
		LOG.debug("shareByTwitter call");
		shareByTwitter(formatedContent(Defaults.EVENT_TWITTER_SHARE_MSG));
	}

	@Override
	protected void onTwitterShareCallback(boolean success)
	{
		LOG.debug("onTwitterShareCallback call");
		
		if (success)
		{
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.TWITTER, TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
		}

		super.onTwitterShareCallback(success);
	}
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LOG.debug("onActivityResult - requetCode: " + requestCode + ", resultCode: " + resultCode);
		
		// The original tap is repeated only when sign-in returned RESULT_OK and the user is now
		// signed in. Follow calls onClick directly, while Facebook and share use performClick,
		// which also reaches onClick through the listener.
		if (requestCode == FOLLOW_BTN_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (getClientDataManager().isSignedIn(getActivity()))
				{
					onClick(mFollowBtn);
				}
			}
		}
		else if (requestCode == FACEBOOK_BTN_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (getClientDataManager().isSignedIn(getActivity()))
				{
					mFacebookBtn.performClick();
				}
			}
		}
		else if (requestCode == SHARE_BTN_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (getClientDataManager().isSignedIn(getActivity()))
				{
					mShareBtn.performClick();
				}
			}
		}

		// The base class sees every result, including request codes this fragment does not handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps day numbers 1 to 7 to iCalendar BYDAY codes, starting with Monday: "3" gives "WE", and
	 * a value outside 1..7 or one that is not a number gives an empty string.
	 */
	String getWeekDayStr(String daynostr)
	{
		int dayno;
		String s = "";
		try
		{
			dayno = Integer.parseInt(daynostr);
			s = (dayno == 1) ? "MO" : (dayno == 2) ? "TU" : (dayno == 3) ? "WE" : (dayno == 4) ? "TH" : (dayno == 5) ? "FR"
					: (dayno == 6) ? "SA" : (dayno == 7) ? "SU" : "";
		}
		catch (Exception ignore)
		{

		}
		return s;
	}

	/**
	 * Inserts the event into the Android calendar provider and adds a reminder, returning the new
	 * event row id. It returns -1 when the event has no type and 0 when any step throws; the
	 * fragment must be attached, because getActivity is used throughout.
	 */
	public long pushAppointmentsToCalender(SEvent eventObj)
	{
		LOG.debug("pushApppointmentsToCallender call - event: " + eventObj);
		
		long eventID = -1;
		try
		{
			SEvent.EventType et = eventObj.getType();
			
			if(eventObj != null &&  et != null )
			{
				// The URIs and column names are the calendar provider's raw string forms.
				String eventUriString = "content://com.android.calendar/events";
				ContentValues eventValues = new ContentValues ();

				// The event is written to the first calendar the user may add events to, or to
				// calendar id 1 when the provider lists none or the app may not read the list.
				long calendarId = 1;
				try {
					Cursor calendars = getActivity().getApplicationContext().getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
							new String[] { "_id" }, "calendar_access_level >= ?", new String[] { String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) }, null);
					if (calendars != null) {
						if (calendars.moveToFirst())
							calendarId = calendars.getLong(0);
						// The cursor is closed whether or not a row was found.
						calendars.close();
					}
				} catch (SecurityException e) {
					Utils.printException(e, LOG);
				}
				eventValues.put ("calendar_id", calendarId);
				// The location reuses the venue address, so it is left out when no venue was
				// loaded.
				String location = getVenueAddress();
				if(!(location==null))
					eventValues.put ("eventLocation", location);
				if(!(eventObj.getName()==null))
					eventValues.put ("title", eventObj.getName());
				if(!(eventObj.getDescription()==null))
					eventValues.put ("description",eventObj.getDescription() ); 
  
				Date end = null;
				Date eventstart = null,eventend=null;
				SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyyMMdd", Locale.US);

				try {

					eventstart = eventObj.getStartTime() ; 
					// The campaign end bounds how long the event repeats, while the event end
					// gives the length of one occurrence.
					end = eventObj.getCampaignEndTime();
					eventend = eventObj.getEndTime();
 
				}
				catch (Exception e ) {
					e.printStackTrace();
				}

				long startDate = eventstart.getTime();
				// dtend stays 0 whenever the event end time is missing.
				long endDate = 0;
				if(eventend != null)
					endDate = eventend.getTime();

				eventValues.put ("dtstart", startDate);

				Boolean isOnGoing = et == EventType.ONGOING;
				Date untilDate;
				if(isOnGoing){
					Date currentDate = new Date();
					// Ongoing events repeat for 25 years of 365 days from now, which is
					// 788,400,000,000 ms. The long literals keep this product from overflowing
					// int, whose limit is about 2.1e9.
					untilDate = new Date(currentDate.getTime()+(365*25*24L*3600L*1000L)); //until 25 YEARS
				}else{
					// Other events repeat until one day (86,400,000 ms) after the campaign end;
					// with no campaign end, the until date is null.
					untilDate = (end == null) ? null : new Date(end.getTime()+(24L*3600*1000L)); //until one day after the campaign end
				}

				// A repeating type writes an RRULE and a DURATION in place of dtend, while any
				// other repeat type, including null, is stored as a single event bounded by dtend.
				RepeatType repeatType = eventObj.getRepeatType();

				if(repeatType == RepeatType.DAILY){

					// UNTIL is written in date-only form as eight digits, year then month then
					// day, using ASCII digits.
					String dtUntill = yyyymmdd.format(untilDate);
					String rrule = "FREQ=DAILY;UNTIL="+dtUntill;eventValues.put ("rrule" ,rrule);

					// The duration is the whole number of seconds from event start to event end:
					// 10:00 to 12:30 gives 9000, written as "P9000S".
					long duration = (eventend.getTime()-eventstart.getTime())/1000L;
					eventValues.put("duration","P"+duration+"S");
				}
				else if(repeatType == RepeatType.WEEKLY_ON_DAY){
 
					String dtUntill = yyyymmdd.format(untilDate);
					// BYDAY comes from getWeekDayStr, so a repeat day of "5" gives BYDAY=FR, and a
					// day that cannot be parsed leaves BYDAY empty.
					String rrule = "FREQ=WEEKLY;UNTIL="+dtUntill+";BYDAY="+getWeekDayStr(eventObj.getRepeatDay());
					eventValues.put ("rrule" ,rrule);

					long duration = (eventend.getTime()-eventstart.getTime())/1000L;
					eventValues.put("duration","P"+duration+"S");
				}

				else if(repeatType == RepeatType.WEEKLY_ON_FRI_SAT){
 
					String dtUntill = yyyymmdd.format(untilDate);
					// This repeat type always uses Friday and Saturday and ignores the repeat day.
					String rrule = "FREQ=WEEKLY;BYDAY=FR,SA;UNTIL="+dtUntill;eventValues.put ("rrule" ,rrule);

					long duration = (eventend.getTime()-eventstart.getTime())/1000L;
					eventValues.put("duration","P"+duration+"S");
				}

				else if(repeatType == RepeatType.MONTHLY_ON_DAY){ 

					String dtUntill = yyyymmdd.format(untilDate);
					// Here the repeat day is inserted as given, as BYMONTHDAY, and the yearly case
					// below does the same with BYYEARDAY; only the weekly-on-day case maps it
					// through getWeekDayStr.
					String rrule = "FREQ=MONTHLY;UNTIL="+dtUntill+";BYMONTHDAY="+eventObj.getRepeatDay();
					eventValues.put ("rrule" ,rrule);

					long duration = (eventend.getTime()-eventstart.getTime())/1000L;
					eventValues.put("duration","P"+duration+"S");
				}

				else if(repeatType == RepeatType.YEARLY_ON_DAY){ 

					String dtUntill = yyyymmdd.format(untilDate);
					String rrule = "FREQ=YEARLY;UNTIL="+dtUntill+";BYYEARDAY="+eventObj.getRepeatDay();
					eventValues.put ("rrule" ,rrule);

					long duration = (eventend.getTime()-eventstart.getTime())/1000L;
					eventValues.put("duration","P"+duration+"S");
				}

				else
					eventValues.put ("dtend", endDate);

				eventValues.put("eventStatus", 1);
				// hasAlarm is set because a reminder row is inserted for this event right after
				// the event itself.
				eventValues.put("hasAlarm", 1);

				TimeZone devicetimezone =TimeZone.getDefault();

				// Start and end are absolute millisecond values taken from the event and tagged
				// with the device's default time zone id.
				eventValues.put("eventTimezone", devicetimezone.getID());
		 
				Uri eventUri = getActivity().getApplicationContext().getContentResolver().insert (Uri.parse (eventUriString), eventValues);

				// The new row id is the last segment of the returned URI; a null URI from insert
				// throws here, so the method returns 0.
				eventID = Long.parseLong (eventUri.getLastPathSegment ()); // fetch the eventid that is returned

				// now create the reminder
				String reminderUriString = "content://com.android.calendar/reminders";

				ContentValues reminderValues = new ContentValues();

				reminderValues.put("event_id", eventID);
				// The reminder is set for 5 minutes before the event starts.
				reminderValues.put("minutes", 5);
				reminderValues.put("method", 1); // Alert Methods: Default(0), Alert(1), Email(2), SMS(3)
				Uri rmindrUri = getActivity().getApplicationContext().getContentResolver().insert(Uri.parse (reminderUriString), reminderValues);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// 0 means failure to addToCalander, which then stores no flag and shows the failure
			// toast.
			eventID = 0;
		}
		return eventID;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
			}
}
