/*
 * Runs a contact form (name, email, mobile, enquiry type, details), prefilled from the stored user
 * profile, and sends it through the client data manager's requestContactUs, getting progress and
 * result callbacks as an SRequest.AsyncTaskListner. The description above the form comes from the
 * server default CONTACT_US_INFO or a built-in JSON fallback, with the helpline number shown in
 * the mall colour. When no current location id is stored, a mall spinner lets the user pick a
 * location, which updates it and calls onChangeLocation. mAuthTask is set on submit and cleared on
 * completion or destroy, which blocks double submission.
 */
package com.mimelor.app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.app.adapter.SpinnerDefaultTextAdapter;
import com.mimelor.model.SLocation;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactUsFragment extends MimelorFragment implements
		View.OnClickListener, SRequest.AsyncTaskListner {

	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * UI For this fragment
	 */

	private EditText mNameTextView;
	private EditText mEmailTextView;
	private EditText mMobileTextView;
	private EditText mEnquiryTextView;
	private EditText mDetailTextView;
	private Spinner mEnquirySpinner;
	private Spinner mMallSpinner;
	private Button mSubmitBtn;

	private TextView mMandatory;
	private TextView mContactUsDescription;

	private SpinnerDefaultTextAdapter mEnquiryAdapter, mMallsAdapter;

	/*
	 * Fields of contact form
	 */
	private String mName;
	private String mEmail;
	private String mEnquiry;
	private String mDetail;
	private String mMobile;
	/**
	 * Helpline number read from the contactNo key, highlighted inside the description text.
	 */
	private String mHelpLinePhoneNo;

	/**
	 * Selected enquiry index
	 */
	private int mEnquiryIndex = -1;
	/**
	 * Filled in initializeView before initSpinners runs, because initMallSpinner builds its
	 * entries from it.
	 */
	private List<SLocation> mLocationsList;

	private RelativeLayout rlMallSpinnerLayout;

	/**
	 * Fragment arguments
	 */
	public static final String ENQUIRY_SELECTED_INDEX = "ContactUsFragment:EnquirySelectedIndex";

	/**
	 * Task
	 */
	private SRequest.AsyncTask mAuthTask;

	/**
	 * Set once the user picks a real mall (index above 0) and never reset, so every later
	 * selection also refreshes both adapters.
	 */
	private boolean isChoseMall = false;

	public ContactUsFragment() {
		super(R.layout.contact_us);
	}

	/* Send to server */
	private void attempToSubmit() {

		// A non-null task means a request is still in flight, so repeated taps are ignored until
		// onCompleteRequest or onDestroy clears it.
		if (mAuthTask != null) {
			return;
		}

		mName = mNameTextView.getText().toString();
		mEmail = mEmailTextView.getText().toString();
		mEnquiry = mEnquirySpinner.getSelectedItem().toString();
		mDetail = mDetailTextView.getText().toString();
		mMobile = mMobileTextView.getText().toString();

		boolean cancel = false;
		String popupTitle;
		String popupMessage = "";

		popupTitle = Constants.Defaults.MSG_COMPLETE_ALL_MANDATORY_FIELDS
				.getValue(getActivity());
		popupTitle = Constants.Defaults.APP_NAME.getValue(getActivity());

		// Check empty fields
		if (TextUtils.isEmpty(mDetail)) {
			cancel = true;

			popupMessage = Constants.Defaults.MSG_FILL_FIELD_NAME
					.getValue(getActivity());
			// The message template's "***fieldname***" placeholder is replaced with the label of
			// the missing field.
			popupMessage = popupMessage.replace("***fieldname***",
					getString(R.string.details_field_text));
		}
		// if not enquiry, check enquiry
		else if (mEnquirySpinner.getSelectedItemPosition() == mEnquiryAdapter
				.getCount()) {
			cancel = true;
			popupMessage = Constants.Defaults.MSG_FILL_FIELD_NAME
					.getValue(getActivity());
			popupMessage = popupMessage.replace("***fieldname***",
					getString(R.string.enquiry_field_text));
		}

		// Only one missing field is reported at a time, because details is checked before the
		// enquiry type.
		if (cancel) {
			// Tell the user which mandatory field is missing
			Utils.showAlertDialog(false, getActivity(), popupTitle,
					popupMessage, null);
		} else {
			// Nothing is sent unless this connectivity check returns true.
			if (Utils.showAlertIfNoInternet(getActivity())) {

				// close keyboard
				hideKeyboard();

				Integer locationId = -1;
				List<SLocation> lstLocations = getClientDataManager()
						.getAllLocations(getActivity());

				for (int i = 0; i < lstLocations.size(); i++) {
					if (lstLocations.get(i) != null
							&& lstLocations.get(i).getId() > -1) {
						locationId = lstLocations.get(i).getId();
						break;
					}
				}

				// The returned task is kept in mAuthTask; onStartRequest and onCompleteRequest on
				// this fragment report its progress and result. The location id is read at this
				// moment, so it reflects any mall the spinner has just selected.
				mAuthTask = getClientDataManager().requestContactUs(
						getActivity(), mName, mName, mEmail, mEnquiry, mDetail,
						mMobile, LocationSelectFragment
								.getCurrentLocationId(getActivity()),
								ContactUsFragment.this);
			}
		}

	}

	@Override
	protected void onChangeLocation() {
		super.onChangeLocation();

		// getView() must already exist here; the button is looked up only if initializeView has
		// not set it yet.
		if (mSubmitBtn == null)
			mSubmitBtn = (Button) getView()
					.findViewById(R.id.btnContactUsSubmit);

		Utils.USE_DEFAULT_MALL_COLOR = false;
		super.onChangeLocation();
	}

	@Override
	protected void initializeView() {

		try {
			getView().getRootView().setBackgroundColor(
					getResources().getColor(R.color.tring313_listing_bg));
			setTitle(getActivity().getResources().getString(
					R.string.rewards_contact_us_text));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		mContactUsDescription = (TextView) getView().findViewById(
				R.id.contactUsDescription);

		// A null value or one under 5 characters falls back to the built-in JSON, which has the
		// desc and contactNo keys read below.
		String dummyJSONString = getClientDataManager().getServerDefault(
				getActivity(), "CONTACT_US_INFO");

		if (dummyJSONString == null || dummyJSONString.length() < 5)
			dummyJSONString = "{\"desc\": \"If you have any questions or need help with your account, please call us at 1800 555 0100 or fill out the form below.\",\"contactNo\":\"1800 555 0100\"}";

		try {
			Gson gson = new Gson();
			// Any parse or lookup exception is swallowed and leaves the description as the layout
			// defines it.
			HashMap<String, String> infoMap = gson.fromJson(dummyJSONString,
					new TypeToken<HashMap<String, String>>() {
					}.getType());

			String messageContactUsInfo = infoMap.get("desc");
			mHelpLinePhoneNo = infoMap.get("contactNo");

			// The description is replaced only when both keys are present.
			if (messageContactUsInfo != null && mHelpLinePhoneNo != null) {

				Utils.USE_DEFAULT_MALL_COLOR = false;
				// Masks off the alpha byte and prints the RGB part as six hex digits, e.g.
				// 0xFF3366CC gives "#3366CC".
				String mallColor = String.format("#%06X", 0xFFFFFF
						& Utils.getMallColor());

				String replaceStr = String.format(
						"<font color='" + mallColor + "'>%s</font>",
						mHelpLinePhoneNo);

				// The description goes through Utils.replaceAllPatren with the number and its
				// font-tagged copy, and the result is rendered with Html.fromHtml so the tag takes
				// effect.
				messageContactUsInfo = Utils.replaceAllPatren(
						messageContactUsInfo, mHelpLinePhoneNo, replaceStr);
				mContactUsDescription.setText(Html
						.fromHtml(messageContactUsInfo));
			}
		} catch (Exception e) {
		}

		mNameTextView = (EditText) getView().findViewById(R.id.nameEditText);
		mEmailTextView = (EditText) getView()
				.findViewById(R.id.edContactUsEmail);
		mMobileTextView = (EditText) getView().findViewById(
				R.id.edContactUsMobile);
		mEnquiryTextView = (EditText) getView()
				.findViewById(R.id.enquiryEditText);
		mDetailTextView = (EditText) getView().findViewById(
				R.id.detailEditText);
		mMandatory = (TextView) getView().findViewById(
				R.id.tvContactUsMandatoryFields);

		mSubmitBtn = (Button) getView().findViewById(R.id.btnContactUsSubmit);
		mSubmitBtn.setOnClickListener(this);

		mEnquirySpinner = (Spinner) getView().findViewById(R.id.spinnerEnquiry);
		mMallSpinner = (Spinner) getView().findViewById(R.id.spinnerMalls);
		rlMallSpinnerLayout = (RelativeLayout) getView().findViewById(
				R.id.rlMallSpinnerLayout);

		// Touching the enquiry spinner moves focus to the enquiry text field; returning false
		// leaves the touch to the spinner, so it still opens.
		mEnquirySpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!mEnquiryTextView.isFocused()) {
					mEnquiryTextView.requestFocus();
				} 
				return false;

			}
		});

		mLocationsList = SClientManager.getInstance().getAllLocations(
				getActivity());

		initSpinners();

		// Prefills from the stored profile, then gives the details field focus.
		mNameTextView.setText(getClientDataManager().getFullName(getActivity()));
		mEmailTextView.setText(getClientDataManager().getEmail(getActivity()));
		mMobileTextView.setText(getClientDataManager().getPhoneNo(getActivity()));
		mDetailTextView.requestFocus();
	}

	private void initSpinners() {
		// The "select one" text is added last, at the index the spinner starts on and
		// attemptToSubmit treats as unselected.
		List<String> enquiryList = new ArrayList<String>();

		enquiryList.add(getString(R.string.enquiry_feedback));
		enquiryList.add(getString(R.string.enquiry_general_enquiry));
		enquiryList.add(getString(R.string.enquiry_Leasing));
		enquiryList.add(getString(R.string.enquiry_lost_found));
		enquiryList.add(getString(R.string.enquiry_event_space));
		enquiryList.add(getString(R.string.CONCIERGE_CONTACT_US_SELECT_ONE));

		mEnquiryAdapter = new SpinnerDefaultTextAdapter(getActivity(),
				R.layout.spinner_item, enquiryList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				v.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				return v;
			}
		};
		mEnquirySpinner.setAdapter(mEnquiryAdapter);
		mEnquirySpinner.setSelection(mEnquiryAdapter.getCount());
		mEnquirySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v,
							int pos, long id) {
						
						// The first selection callback after a preset index from the arguments
						// focuses the name field and resets mEnquiryIndex to -1; every other
						// selection focuses the details field.
						if(mEnquiryIndex == -1){
							mDetailTextView.requestFocus();
						}else{
							mNameTextView.requestFocus();
							mEnquiryIndex = -1;
						}
						
						// Picking any entry other than the first clears the free-text enquiry
						// field.
						if (pos > 0) {
							mEnquiryTextView.setText("");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// getArguments() must not be null here; with six entries only indexes 0 to 5 are applied,
		// and anything else leaves the placeholder selected.
		if (getArguments().containsKey(ENQUIRY_SELECTED_INDEX)) {
			mEnquiryIndex = getArguments().getInt(ENQUIRY_SELECTED_INDEX);
			if (mEnquiryIndex > -1 && mEnquiryIndex < enquiryList.size())
				mEnquirySpinner.setSelection(mEnquiryIndex);
		}

		// The mall picker is shown only when no current location id is stored; otherwise its
		// container is hidden.
		if (LocationSelectFragment.getCurrentLocationId(getActivity()) == null)
			initMallSpinner();
		else
			rlMallSpinnerLayout.setVisibility(View.GONE);
	}

	private void initMallSpinner() {

		// Index 0 holds the all-malls entry, so spinner index i maps to mallsList.get(i - 1);
		// locations without a name are skipped in both lists to keep that mapping aligned.
		List<String> mallsNameList = new ArrayList<String>();

		mallsNameList.add(getString(R.string.all_malls_text));

		final List<SLocation> mallsList = new ArrayList<SLocation>();

		for (SLocation location : mLocationsList) {

			if (location != null && !TextUtils.isEmpty(location.getName())) {
				mallsNameList.add(location.getName());
				mallsList.add(location);
			}
		}

		mMallsAdapter = new SpinnerDefaultTextAdapter(getActivity(),
				R.layout.spinner_item, mallsNameList, "Please choose a mall") {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				v.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				return v;
			}
		};

		mMallSpinner.setAdapter(mMallsAdapter);
		mMallSpinner.setSelection(0);

		mMallSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int index, long id) {

				// index 0 is the "all malls" entry
				if (index > 0) {
					// For example, spinner index 2 selects mallsList.get(1), the second named
					// location.
					SLocation selected = mallsList.get(index - 1);

					LocationSelectFragment.updateLocation(getActivity(),
							selected, LOG);
					isChoseMall = true;
				}

				if (isChoseMall) {
					mMallsAdapter.notifyDataSetChanged();
					mEnquiryAdapter.notifyDataSetChanged();
				}
				
				// Runs on every selection, including index 0, where the location is not changed.
				onChangeLocation();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		// Returns true, the one hook here that does; the other loading hooks return false or do
		// nothing because the form is built in initializeView.
		return true;
	}

	@Override
	protected void loadContentInBackground() {

	}

	@Override
	protected void loadView() {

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
	public void onClick(View v) {
		if (v == mSubmitBtn)
			attempToSubmit();
	}

	@Override
	public void onDestroy() {

		// Asks a running request to stop, with interruption allowed; the field is cleared whether
		// or not a task existed.
		if (mAuthTask != null)
			mAuthTask.cancel(true);

		mAuthTask = null;

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// A tracking failure is ignored so the screen still starts.
			TrackingUtils.trackViewName(getActivity(), "Contact Us");
		} catch (Exception e) {
		}
	}

	@Override
	public void onStartRequest() {
		showLoadingView();
	}

	@Override
	public void onCompleteRequest(SRequest.Response response) {
		hideLoadingView();
		// Clearing the task re-enables the submit button's action after success or failure alike.
		mAuthTask = null;

		// On success a thank-you dialog shows CONTACT_US_MSG and its OK button goes to the
		// FEATURED home screen; otherwise the response, possibly null, goes to
		// Utils.showAlertDialog.
		if (response != null && response.success) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					getActivity());
			dialogBuilder.setTitle(getString(R.string.thank_you_text));

			TextView tvMessage = new TextView(getActivity());
			tvMessage.setText(Constants.Defaults.CONTACT_US_MSG
					.getValue(getActivity()));

			tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);
			tvMessage.setTextSize(18);
			dialogBuilder.setView(tvMessage);

			dialogBuilder.setPositiveButton(getString(R.string.ok_text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							MimelorHomeActivity.fireHomeScreenIntent(
									getActivity(), Constants.MenuType.FEATURED, null);
						}
					});

			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.show();

		} else {
			Utils.showAlertDialog(getActivity(), response);
		}
	}

}
