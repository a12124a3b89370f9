/*
 * Builds a detail screen for one mall location, with a header image, description, address with
 * distance, extra info rows, and buttons for share, Facebook, follow, map and enquiry.
 * loadContentInBackground picks mLocation, and loadView then fills the views through
 * updateWithLocation, which relies on the view fields assigned in initializeView. Share and
 * Facebook need the user to be signed in; if not, the sign-in screen is opened for a result with a
 * per-button request code, and onActivityResult replays that button's click once sign-in
 * succeeded. Each successful share callback sends a tracking action with the location's id.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.app.asynctasks.TrackingTask;
import com.mimelor.model.SLocation;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationFragment extends MimelorFragment implements View.OnClickListener {

	/**
	 * Built from getClass(), so a subclass logs under its own class name.
	 */
	private Logger LOG = LoggerFactory.getLogger(getClass());
	
	private SLocation mLocation;
	private ImageView mBigImageView;
	private ImageView locationImageView;
	private ViewGroup mOutletContainer;
	public static final String CONCIERGE_MAP_ID="con";
	private ImageButton mShareBtn;
	private ImageButton mFacebookBtn;
	private ImageButton mFollowBtn;
	private RelativeLayout odMallDetails;
	private Button btnViewOnMap,btnEnquiry;
	/**
	 * Used for the big header image in updateWithLocation; the mall default drawable covers both
	 * the loading period and a failed load.
	 */
	private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().
															showImageOnLoading(R.drawable.mall_default_image).
															showImageOnFail(R.drawable.mall_default_image).
															build();
	
	
	public LocationFragment()
	{
		// Passes the location layout to the base fragment; every findViewById in this class
		// expects ids from that layout.
		super(R.layout.location_layout);
	}

	/**
	 * Does nothing for a null location; otherwise rebuilds the description area and the outlet
	 * container from scratch, so calling it again replaces rows instead of stacking them.
	 */
	private void updateWithLocation(SLocation location)
	{
		
		if (location != null)
		{
			MimelorViewFactory.DetailView dView;
			if (location.getName() != null)
			{
			}
			// Only the first image of the array is ever shown here.
			if (location.getImages() != null && location.getImages().length > 0)
			{
				getImageLoaderWithConfig().displayImage(location.getImages()[0], mBigImageView, imgDisplayOptions);				
			}
			if (location.getDescription() != null)
			{				
				// Cleared before adding so a repeated update leaves a single detail view.
				odMallDetails.removeAllViews();
				dView = new MimelorViewFactory.DetailView(getActivity(), getResources().getString(R.string.concieger_mall_title), location.getDescription(), 
						7);				
				odMallDetails.addView(dView);				
				
			}
			else
			{				
				odMallDetails.removeAllViews();
			}
			
			ArrayList<HashMap<String, String>> array=location.getAdditionalInfo();

			Log.e("","I'm here");
			
			// Emptied first because the address row and every info row below are appended to it.
			mOutletContainer.removeAllViews();
			
			// Stays null when the distance cannot be computed, which drops the distance suffix
			// from the address.
			Float distanceInMeters = null;
			
			try
			{
				// Inner try so a failed distance lookup, such as missing device or location
				// coordinates, still lets the address row be built.
				try
				{
					Double lat = getClientDataManager().getLatitude();
					Double lng = getClientDataManager().getLongitude();
					
					distanceInMeters = Utils.distance(lat,  lng,  
					location.getCoordinates().getLatitude(), 
					location.getCoordinates().getLongitude());
					

				}catch (Exception ex)
				{
					Utils.printException(ex, LOG);
				}
				
				String address = Utils.getAddressAsString(getActivity(), getClientDataManager(), location.getAddress());
				// If the formatter returns "1.2 km", an address "Main St" becomes "Main St (1.2
				// km)"; a null formatted value leaves the address unchanged.
				if (distanceInMeters != null)
				{					
					CharSequence strDist = Utils.formatedDistanceInKm(distanceInMeters);
					if (strDist != null)
					{
						address += " (" + strDist + ")";
					}
				}
				
				String directionName = String.format("<a href=\"http://maps.google.com/maps?daddr=%s,%s&amp;ll=\" >%s</a>", 
							location.getCoordinates().getLatitude(), location.getCoordinates().getLongitude(),address );
	
					
				// Added before the loop below, so the address is always the first row when this
				// block succeeds.
				MimelorViewFactory.InfoView infoView = new MimelorViewFactory.InfoView(getActivity(), "Address", address, false, null);
				mOutletContainer.addView(infoView);
				
				// Shows the first image again in the smaller view, with its own fallback drawable
				// for an empty URI or a failed load.
				if(mLocation.getImages().length > 0){
					
					ImageLoader imgLoader = ImageLoader.getInstance();
					
					 DisplayImageOptions mLoaderOptions = new DisplayImageOptions.Builder()
	             .cacheInMemory().cacheOnDisc()
	             .showImageForEmptyUri(R.drawable.default_dummy_image_mall)
	             .showImageOnFail(R.drawable.default_dummy_image_mall).build();
	             
					imgLoader.displayImage(mLocation.getImages()[0], locationImageView,mLoaderOptions);
			    }
			}
			catch (Exception e)
			{
				// Any failure in the address or image block is only logged; the additional info
				// rows below are still added.
				Utils.printException(e, LOG);
			}

			// A null list simply adds no extra rows.
			if (array != null)
			{
				LOG.debug("info lenght: " + array.size());
				for (HashMap<String,String> map : array )
				{
					AddInfoView(map);
				}
			}
		}
	}
	
	/**
	 * Does nothing when already signed in; otherwise launches sign-in for a result so
	 * onActivityResult gets requestCode back and can replay the click.
	 */
	private void requestLoginForResult(Bundle b, boolean showCloseAfter, int requestCode)
	{
		LOG.debug("request Login for result");
		if (!getClientDataManager().isSignedIn(getActivity()))
		{
			// Callers pass null, so a fresh bundle is created to carry the two flags.
			if (b == null)
			{
				b = new Bundle();
			}
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			b.putBoolean("REQUEST_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, b, requestCode);
		}
	}
	
	/**
	 * Adds a row only when both the "title" and "description" entries are non-empty.
	 */
	private void AddInfoView(HashMap<String,String> map)
	{
		LOG.info("add info view");
		String label = map.get("title");
		String data = map.get("description");
		if (!TextUtils.isEmpty(label))
		{
			if (!TextUtils.isEmpty(data))
			{
				MimelorViewFactory.InfoView infoView;
				// Email and website entries are shown as clickable links
				if (label.toLowerCase().contains("email") )
				{
		           String directionName = String.format("<a href=\"mailto:%s\">%s</a>", data, data);
					infoView = new MimelorViewFactory.InfoView(getActivity(), label, directionName, true, null);
				}
				else if (label.toLowerCase().contains("website") )
				{
					String directionName = String.format("<a href=\"http://%s\">%s</a>", data, data);
					infoView = new MimelorViewFactory.InfoView(getActivity(), label, directionName, true, null);
				}
				else 
				{
					// Plain rows pass false where the link rows pass true.
					infoView = new MimelorViewFactory.InfoView(getActivity(), map.get("title"), data, false, null);
				}
				mOutletContainer.addView(infoView);
			}
		}
		
		
	}
	
	/**
	 * Without a location nothing happens; when not signed in, sign-in opens without a request
	 * code, so unlike share and Facebook the follow is not replayed afterwards.
	 */
	protected void follow()
	{
		LOG.info("follow");
		if (mLocation != null)
		{
			if (!getClientDataManager().isSignedIn(getActivity()))
			{
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), SigninFragment.class, null);
			}
			else
			{
				Bundle b = new Bundle(2);
				b.putString("FOLLOW_TYPE", "LOCATION_MERCHANT");
				b.putInt("FOLLOW_ID", mLocation.getId());
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), FollowFragment.class, b);
			}
		}
	}
	
	/**
	 * Returns an empty string when no location is loaded; otherwise fills the template for key
	 * using only the location's id.
	 */
	private String formatedContent(Constants.Defaults key)
	{
		LOG.info("formated content");
		return mLocation == null ? "" : 
			Utils.getFormatedShareMessage(getActivity(), null, null, mLocation.getId(), null, null, 
					key.getValue(getActivity()));
	}
	
	@Override
	protected void onChangeLocation()
	{
		// Looks up the buttons itself in case this runs before initializeView has assigned them.
		if (mShareBtn == null)
		{
			mShareBtn = (ImageButton)getView().findViewById(R.id.shareButton);
			mFacebookBtn = (ImageButton)getView().findViewById(R.id.facebookButton);
			mFollowBtn = (ImageButton)getView().findViewById(R.id.followButton);
		}
		
		// The flag is static, so setting it here stays in effect for other screens too.
		Utils.USE_DEFAULT_MALL_COLOR=false;
		int color = Utils.getMallColor();
		mShareBtn.setBackgroundColor(color);
		mFacebookBtn.setBackgroundColor(color);
		mFollowBtn.setBackgroundColor(color);
		
		
		if (btnViewOnMap==null)
			btnViewOnMap = (Button) getView().findViewById(R.id.btnConciergeViewOnMap);;		
		btnViewOnMap.setTextColor(color);
		btnViewOnMap.setText(getString(R.string.view_on_map_text));
		
		// The base handler runs only after the buttons have been recoloured.
		super.onChangeLocation();
	}
	
	@Override
	protected void initializeView()
	{
		
		// Separate try so a failure setting the background does not skip the view lookups below.
		try{
			
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
		}catch(Exception ex){
			Utils.printException(ex, LOG);
		}
		try
		{
			mBigImageView = (ImageView)getView().findViewById(R.id.merchanImageView);
			locationImageView = (ImageView)getView().findViewById(R.id.locationImageView);
			odMallDetails = (RelativeLayout)getView().findViewById(R.id.rlLocationDetailLayout);
			mOutletContainer = (ViewGroup)getView().findViewById(R.id.odOutletsLayout);
			btnViewOnMap = (Button) getView().findViewById(R.id.btnConciergeViewOnMap);
			btnEnquiry = (Button) getView().findViewById(R.id.btnEnquiry);
			btnViewOnMap.setOnClickListener(this);
			mShareBtn = (ImageButton)getView().findViewById(R.id.shareButton);
			mShareBtn.setOnClickListener(this);
			mFacebookBtn = (ImageButton)getView().findViewById(R.id.facebookButton);
			mFacebookBtn.setOnClickListener(this);
			mFollowBtn = (ImageButton)getView().findViewById(R.id.followButton);
			mFollowBtn.setOnClickListener(this);
			btnEnquiry.setOnClickListener(this);
			
			// The header image spans the full screen width and its height comes from the ratio;
			// for example, with the default 0.625 a width of 720 gives a height of 450.
			Point scSize = Utils.getScreenSize(getActivity());
			float ratio = Constants.Defaults.LOCATION_DETAIL_IMAGE_RATION.getFloatValue(getActivity());
			// A zero ratio is treated as unset and replaced by the default.
			if (ratio == 0.0f)
			{
				ratio = 0.625f;
			}
			int imgHeight = (int) (ratio * scSize.x);			
			mBigImageView.setLayoutParams(new RelativeLayout.LayoutParams(scSize.x, imgHeight));
			
			
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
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
		// A LOCATION_ID argument takes priority; without one, the currently selected location is
		// used.
		mLocation = getArguments() != null && getArguments().containsKey("LOCATION_ID")
				? getClientDataManager().getLocationById(getActivity(), getArguments().getInt("LOCATION_ID"))
				: LocationSelectFragment.getCurrentLocation(getActivity());
	}

	@Override
	protected void loadView()
	{
		setTitle(getActivity().getResources().getString(R.string.app_name));
		// With no location, the view is hidden instead of filled.
		if (mLocation != null)
		{
			updateWithLocation(mLocation);
		}
		else
		{
			setViewVisible(false);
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
		// Reloads locations synchronously and returns the manager's success flag.
		return getClientDataManager().updateLocationsSynchronusly(getActivity());
	}
	
	@Override
	protected void refreshView()
	{
		
	}
	
	@Override
	protected void shareByEmail()
	{
		LOG.info("share by email");
		if (mLocation != null)
		{
			// No recipients are preset; the subject and body come from the email share templates.
			shareByEmail(new String[]{}, formatedContent(Constants.Defaults.LOCA_EMAIL_SHARE_TITLE),
					formatedContent(Constants.Defaults.LOCA_EMAIL_SHARE_MSG));
		}
	}
	
	@Override
	protected void onEmailShareCallback(boolean success)
	{
		LOG.info("on email share callback");
		if (success)
		{
			// Tracks against mLocation's id, which loadContentInBackground set.
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.EMAIL, SClientManager.TrackObjectType.LOCATION, mLocation.getId());
		}
		super.onEmailShareCallback(success);
	}
	
	@Override
	protected void shareBySMS()
	{
		LOG.info("share by SMS");
		// Unlike email, there is no location check here; with no location, formatedContent yields
		// an empty message.
		shareBySMS(formatedContent(Constants.Defaults.LOCA_SMS_SHARE_MSG));
	}
	
	@Override
	protected void onSMSShareCallback(boolean success)
	{
		LOG.info("on SMS share callback");
		if (success)
		{
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.SMS, SClientManager.TrackObjectType.LOCATION, mLocation.getId());
		}
		super.onSMSShareCallback(success);
	}
	
	@Override
	protected void shareByTwitter()
	{
		LOG.info("on share by twitter");
		shareByTwitter(formatedContent(Constants.Defaults.LOCA_TWITTER_SHARE_MSG));
	}
	
	@Override
	protected void onTwitterShareCallback(boolean success)
	{
		LOG.info("on twitter share callback");
		if (success)
		{
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.TWITTER, SClientManager.TrackObjectType.LOCATION, mLocation.getId());
		}
		super.onTwitterShareCallback(success);
	}
	
	protected void shareByFacebook() {
		// Only connects here; the post itself happens in onFacebookConnectCallback once the
		// connection succeeds.
		connectFacebook();
	}
	
	@Override
	protected void shareByWhatsApp()
	{
		LOG.info("share by Whatsapp");
		shareByWhatsApp(formatedContent(Constants.Defaults.LOCA_WHTATSPP_SHARE_MSG));
	}
	
	@Override
	protected void onWhatsAppShareCallback(boolean success)
	{
		LOG.info("on Whatsapp share callback");
		if (success)
		{
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.WHATS_APP, SClientManager.TrackObjectType.LOCATION, mLocation.getId());
		}
		super.onWhatsAppShareCallback(success);
	}
	
	
	

	@Override
	public void onStart()
	{
		super.onStart();
		// A tracking failure is logged so it never stops the screen from starting.
		try{
			TrackingUtils.trackViewName(getActivity(), "Mall Detail");
		}catch (Exception e) {
			Utils.printException(e, LOG);
		}
		
	}
	
	/*
	 * FACEBOOK Share Implementation
	 */
	
	@Override
	protected void onFacebookConnectCallback(boolean success)
	{
		LOG.info("on facebook connect callback");
		if (success)
		{
			// Each of the five share fields is filled from its own template keyed by the location
			// id.
			shareByFacebook(formatedContent(Constants.Defaults.LOCA_FB_SHARE_NAME), formatedContent(Constants.Defaults.LOCA_FB_SHARE_CAPTION),
					formatedContent(Constants.Defaults.LOCA_FB_SHARE_DESC), formatedContent(Constants.Defaults.LOCA_FB_SHARE_LINK),
					formatedContent(Constants.Defaults.LOCA_FB_SHARE_IMAGE));
		}
		super.onFacebookConnectCallback(success);
	}
	
	@Override
	protected void onFacebookShareCallback(boolean success)
	{
		LOG.info("on Facebook share callback");
		if (success)
		{
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.FB, SClientManager.TrackObjectType.LOCATION, mLocation.getId());
		}
		super.onFacebookShareCallback(success);
	}
	
	/**
	 * These codes tell onActivityResult which button's sign-in flow has returned.
	 */
	static final int FOLLOW_BTN_REQUEST_CODE = 4000;
	static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
	static final int SHARE_BTN_REQUEST_CODE = 4200;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		
	    // A result is acted on only if it is OK and the user is now signed in; the original
	    // button's click is then replayed.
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
	    // Called for every request code, including the enquiry screen's code 0, which none of the
	    // branches above handle.
	    super.onActivityResult(requestCode, resultCode, data);
	}

	
	
	@Override
	public void onClick(View v)
	{
		// Compares by reference against the stored button fields.
		if (v == mShareBtn)
		{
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
			// If the connectivity check fails, nothing more happens, and no sign-in is requested.
			if (!Utils.showInternetConnectionErrorIfnoInternet(getActivity())) 
				return;
			
			if (!getClientDataManager().isSignedIn(getActivity()))
			{
				requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
			}
			else
			{
				shareByFacebook();
			}
		}
		else if (v == mFollowBtn)
		{
			follow();
		}
		else if (v == btnViewOnMap) {
			// Opens the map screen with no arguments.
			MimelorFragmentActivity.fireFragmentIntent(getActivity() , 	ViewOnMapFragment.class, null);
		}
		else if(v==btnEnquiry)
		{
			// Opened for a result with code 0, so its result only reaches the base class handler.
			MimelorFragmentActivity.fireFragmentIntentForResult(this, ContactUsFragment.class, null, 0);
		}
			
	}

	
	


}
