/*
 * Lets the user choose a starting point for walking directions to a destination location, then
 * returns the start coordinates to the calling activity. The destination comes from a location id
 * argument, falling back to LocationSelectFragment's current location. On the directions button,
 * with the GPS provider enabled and the start field empty, the client data manager's stored
 * coordinates are used; otherwise FindAddressTask geocodes the typed address and accepts it only
 * when a walking route to the destination has points. The start point is written into the
 * activity's own intent under DESTINATION_LATITUDE and DESTINATION_LONGITUDE, then the activity
 * finishes with RESULT_OK.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mimelor.model.SLocation;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.GMapV2Direction;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class SelectDestinationFragment extends MimelorFragment implements View.OnClickListener
{
	private Logger LOG = LoggerFactory.getLogger(getClass());
	private Button mGetDirectionsBtn;
	private EditText mDestEditText;
	private EditText mStartPointEditText;
	private FindAddressTask mFindAddressTask;
	private SLocation mLocationDest;
	private TextView mTxtGoLocationSettings;
	private double latitude;
	private double longitude;
	/**
	 * Set only in initializeView; it picks the start-field hint and which branch onClick takes.
	 */
	private boolean gps_enabled = false;

	public SelectDestinationFragment()
	{
		super(R.layout.select_destination);
	}

	@Override
	@SuppressLint("NewApi")
	protected void initializeView()
	{
		// A failure to set the title or background is ignored so the rest of the setup still runs.
		try
		{
			setTitle(getResources().getString(R.string.mall_location));
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.black));
		}
		catch (Exception e)
		{

		}

		mTxtGoLocationSettings = (TextView) getView().findViewById(R.id.txtMoveToLocation);
		mDestEditText = (EditText) getView().findViewById(R.id.destinationEditText);
		mStartPointEditText = (EditText) getView().findViewById(R.id.startPointEditText);

		mGetDirectionsBtn = (Button) getView().findViewById(R.id.btnDialogOption1);
		mGetDirectionsBtn.setOnClickListener(this);

		// Without this argument mLocationDest stays null and the destination field stays empty.
		if (getArguments() != null && getArguments().containsKey(LOCATION_DESTINATION))
		{
			int locationId = getArguments().getInt(LOCATION_DESTINATION);
			mLocationDest = getClientDataManager().getLocationById(getActivity(), locationId);
			if (mLocationDest == null)
				mLocationDest = LocationSelectFragment.getCurrentLocation(getActivity());

			if (mLocationDest != null && mLocationDest.getName() != null)
			{
				mDestEditText.setText(mLocationDest.getName());
			}

		}

		mTxtGoLocationSettings.setOnClickListener(this);

		LocationManager lm = null;

		if (lm == null)
			lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// If isProviderEnabled throws, the error is logged and gps_enabled stays false, so the
		// screen asks for a typed address.
		try
		{
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ex)
		{
			LOG.error(ex.getMessage());
		}

		if (!gps_enabled)
		{
			mStartPointEditText.setHint(getActivity().getResources().getString(R.string.type_current_address));
		}
		else
		{
			mStartPointEditText.setHint(getActivity().getResources().getString(R.string.current_location));
		}

		mTxtGoLocationSettings.setText(Utils.getSettingText(getActivity()));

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

	@Override
	protected void loadView()
	{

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

	@Override
	public void onClick(View v)
	{
		hideKeyboard();
		if (v == mGetDirectionsBtn)
		{
			if (gps_enabled)
			{
				if (mStartPointEditText.getText().toString().length() == 0)
				{
					Double lat = getClientDataManager().getLatitude();
					Double lng = getClientDataManager().getLongitude();

					// Zero and -1 are treated as no position fix; for example, a stored latitude
					// of -1 shows the enable-GPS alert instead of returning.
					if (lat != null && lng != null && lat != 0 && lng != 0 && lat != -1 && lng != -1)
					{
						finishWithResult(new LatLng(lat, lng));
					}
					else
					{

						Utils.showAlertDialog(true, getActivity(), getActivity().getResources().getString(R.string.error_title), getActivity().getResources().getString(R.string.enable_gps),
								null);
					}
				}
				else
				{

					// The null check stops a second geocode from starting while one is running;
					// onPostExecute clears the field when the task ends.
					if (mFindAddressTask == null)
					{
						mFindAddressTask = new FindAddressTask();
						mFindAddressTask.execute(mStartPointEditText.getText().toString());
					}
				}
			}
			else
			{
				if (mStartPointEditText.getText().toString().length() == 0)
				{
					Utils.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.valid_address), null);
				}
				else
				{
					if (mFindAddressTask == null)
					{
						mFindAddressTask = new FindAddressTask();
						mFindAddressTask.execute(mStartPointEditText.getText().toString());
					}
				}
			}
		}
		else if (v == mTxtGoLocationSettings)
		{
			Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(callGPSSettingIntent);
		}
	}

	/**
	 * Puts the coordinates on the intent that started the activity and returns that intent as the
	 * result.
	 */
	private void finishWithResult(LatLng result)
	{
		Intent i = getActivity().getIntent();
		i.putExtra(DESTINATION_LATITUDE, result.latitude);
		i.putExtra(DESTINATION_LONGITUDE, result.longitude);
		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}

	@Override
	public void onDestroy()
	{
		// cancel(true) may interrupt the running lookup; AsyncTask then skips onPostExecute, so no
		// result or dialog follows a destroyed fragment.
		if (mFindAddressTask != null)
		{
			mFindAddressTask.cancel(true);
			mFindAddressTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		try
		{
			TrackingUtils.trackViewName(getActivity(), "Get Directions Screen");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Geocodes the typed start address off the main thread and checks that a walking route to the
	 * destination exists, yielding null on failure.
	 */
	public class FindAddressTask extends AsyncTask<String, Void, LatLng>
	{

		public FindAddressTask()
		{
		}

		@Override
		protected void onPreExecute()
		{
			showLoadingView();
			super.onPreExecute();
		}

		@Override
		protected LatLng doInBackground(String... params)
		{
			LatLng latlng = null;
			if (!isCancelled())
			{
				String address = params[0];
				if (address != null)
				{
					try
					{
						// Asks for at most two matches and uses only the first; an IOException
						// from the geocoder is caught below and leaves the result null.
						List<Address> addresses = new Geocoder(getActivity(), Locale.getDefault()).getFromLocationName(address, 2);

						if (addresses.size() > 0)
						{
							// get end location latitude,longitude
							LatLng endpoint = new LatLng(mLocationDest.getCoordinates().getLatitude(), mLocationDest.getCoordinates().getLongitude());

							Address location = addresses.get(0);
							latlng = new LatLng(location.getLatitude(), location.getLongitude());

							GMapV2Direction md = new GMapV2Direction();
							// The route is requested in walking mode from the geocoded start point
							// to the destination coordinates.
							Document mDoc = md.getDocument(latlng, endpoint, "walking");
							// walking route points between start and end; none means no usable route
							ArrayList<LatLng> directionPoint = md.getDirection(mDoc);
							if (directionPoint.size() == 0)
								latlng = null;

						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			return latlng;
		}

		@Override
		protected void onPostExecute(LatLng result)
		{
			hideLoadingView();
			// Cleared first so another request can start after either an error or a success.
			mFindAddressTask = null;
			if (!isCancelled())
			{
				if (result == null)
				{
					Utils.showAlertDialog(true, getActivity(), getString(R.string.error_title), getString(R.string.valid_address_locate), null);
				}
				else
				{
					finishWithResult(result);
				}
				super.onPostExecute(result);
			}
		}

	}

	/**
	 * Argument key holding the destination's int location id.
	 */
	public static final String	LOCATION_DESTINATION	= "SelectDestination:LocationDestination";

	/**
	 * Result extra keys; they carry the chosen start point's latitude and longitude.
	 */
	public static final String	DESTINATION_LATITUDE	= "SelectDestination:DestinationLatitude";

	public static final String	DESTINATION_LONGITUDE	= "SelectDestination:DestinationLongitude";
}
