/*
 * Shows the signed-in user's profile in an editable form, checks the edits and sends them back,
 * and lets the user replace the profile picture from the camera or the gallery. initializeView
 * looks up the views and fills the spinners from JSON lists kept in Defaults, and loadProfile
 * (reached through loadView) fills the text fields from SClientManager, so it needs
 * initializeView's lookups first. The submit button runs attemptUpdateProfile, which validates and
 * starts one update request with this fragment as listener; onStartRequest and onCompleteRequest
 * then drive the loading view and the success dialog, and mAuthTask blocks a second submit
 * meanwhile. The picture path goes from the options dialog to a camera or gallery intent, then
 * through onActivityResult to setPicture, which crops, rotates and uploads; strCurrentPhotoPath
 * carries the file between these steps.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mimelor.SClientManager;
import com.mimelor.SLocale;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.Constants.Defaults;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.app.adapter.SpinnerAdapter;
import com.mimelor.app.adapter.SpinnerDefaultTextAdapter;
import com.mimelor.app.models.AlbumStorageDirFactory;
import com.mimelor.app.models.BaseAlbumDirFactory;
import com.mimelor.app.models.ConstantsSignUp;
import com.mimelor.app.models.FroyoAlbumDirFactory;
import com.mimelor.model.SUser.AccountType;
import com.mimelor.model.SUser.Gender;
import com.mimelor.model.SUser.Preference;
import com.mimelor.model.SUser.PreferenceStatus;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the click listener for the submit button and as the listener for the profile update
 * request; the picture upload uses its own listener, so its result never reaches onCompleteRequest
 * here.
 */
public class EditProfileFragment extends MimelorFragment implements
		View.OnClickListener,SRequest.AsyncTaskListner,CompoundButton.OnCheckedChangeListener,ConstantsSignUp{

	private ImageView mProfileImageView;
	private EditText mEmailView;
	private EditText mPasswordView;
	private EditText mConfirmPasswordView;
	private Button mSubmitBtn;
	private Spinner spinnerDistrict;
	private Spinner spinnerCity;
	private Spinner spinnerBank;
	private Spinner spinnerCard;
	private Spinner spinnerMonthlyIncome;
	private EditText medNationalID;
	private ScrollView scrollMain;
	private LinearLayout llContainers;
	/**
	 * Text color for the city and district spinner items, read once in initializeView before those
	 * adapters are built.
	 */
	private int color;
	/**
	 * User-info key whose value fills both the national ID field and the club ID field, and which
	 * is sent back in extraInfo with the national ID text.
	 */
	public static final String ACCOUNT_ID_KEY = "accountid";
	/**
	 * Only the presence of this argument key matters; any value switches on the extra editing set
	 * up by setupForEditFacebookAccount.
	 */
	public static final String ALLOW_TO_EDIT_FACEBOOK_ACCOUNT = "EditProfile:EditFacebookAccount";
	public static final int CALL_EDIT_PROFILE_FOR_FACEBOOK_SIGN_IN = 1011;
	private boolean isEditFacebookAccount = false;
	/**
	 * This fragment does no background loading or refreshing of its own, so these overrides return
	 * fixed answers and all field filling happens in initializeView and loadView.
	 */
	@Override
	protected boolean shouldLoadDatabaseIfRequired(){
		return true;
	}
	@Override
	protected void loadContentInBackground() {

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
	
	/**
	 * The layout passed here must contain every view id that initializeView looks up, or those
	 * lookups return null and the listener setup throws.
	 */
	public EditProfileFragment() {
		super(R.layout.edit_profile);
	}

	/**
	 * A failure anywhere in loadProfile is logged here, not passed on, so a missing view or bad
	 * stored value leaves the form partly filled and still usable.
	 */
	@Override
	protected void loadView() {
		LOG.info("loadView");
		try {
			loadProfile();
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	@Override
	protected void initializeView() {
		LOG.info("initializeView");
        setTitle(SClientManager.getInstance().getGivenName(getActivity()));
		try
		{
			// The background color is cosmetic, so a failure here is only logged and the rest of
			// the setup still runs.
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
		}
		catch(Exception ex)
		{
			Utils.printException(ex,LOG);
		}
		if(getArguments() != null && getArguments().containsKey(ALLOW_TO_EDIT_FACEBOOK_ACCOUNT))
		{
			this.isEditFacebookAccount = true;
		}
		
		llContainers = (LinearLayout) getView().findViewById(R.id.llEditProfileContainers);
		districtLayout = (LinearLayout)getView().findViewById(R.id.district);
		// The district row stays hidden, although its spinner is still filled below.
		districtLayout.setVisibility(View.GONE);
		scrollMain = (ScrollView) getView().findViewById(R.id.scrollEditProfile);
		// Touching the scroll area moves focus to the container so an EditText gives up focus;
		// returning false lets the ScrollView still handle the scroll.
		scrollMain.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!EditProfileFragment.this.llContainers.isFocused())
				{
					EditProfileFragment.this.llContainers.requestFocus();
				}
				return false;
			}
			
		});
		mProfileImageView = (ImageView) getView().findViewById(R.id.profileImageView);
		mEmailView = (EditText) getView().findViewById(R.id.edEditProfileEmail);
		mPasswordView = (EditText) getView().findViewById(R.id.edEditProfilePassword);
		mConfirmPasswordView = (EditText) getView().findViewById(R.id.edEditProfileConfrimPassword);
		mFirstNameView = (EditText) getView().findViewById(R.id.firstNameEditText);
		mLastNameView = (EditText) getView().findViewById(R.id.lastNameEditText);
		mMobileView = (EditText) getView().findViewById(R.id.edEditProfileMobile);
		mMobileNoPrefixView = (TextView) getView().findViewById(R.id.edSignUpMobilePrefix);
		// The prefix label is filled only when the mobile config is enabled; this first call also
		// builds and caches that config.
		if(getMobileNoConfig().enable){
			mMobileNoPrefixView.setText(getMobileNoConfig().prefix);
		}
		mGenderView = (TextView) getView().findViewById(R.id.edEditProfileGender);
		mClubIdView = (EditText) getView().findViewById(R.id.edEditProfileClubId);
		mDOBTextView = (TextView)getView().findViewById(R.id.edEditProfileDOB);
		medNationalID = (EditText) getView().findViewById(R.id.edNationalID);
		mSubmitBtn = (Button) getView().findViewById(R.id.btnEditProfileSubmit);
		llClubPassword = (LinearLayout) getView().findViewById(R.id.llEditProfileClubPassword);
        spinnerDistrict = (Spinner) getView().findViewById(R.id.spinnerDistrict);
        spinnerCity = (Spinner) getView().findViewById(R.id.spinnerCity);
        spinnerBank = (Spinner) getView().findViewById(R.id.spinnerBank);
        spinnerCard = (Spinner) getView().findViewById(R.id.spinnerCard);
        spinnerMonthlyIncome = (Spinner) getView().findViewById(R.id.spinnerMonthlyIncome);
        mIsAcceptEmailNotification = (CheckBox) getView().findViewById(R.id.chkSignUpAgreeReceiveInfo);
        chkEmail = (CheckBox) getView().findViewById(R.id.chkViaEmail);
        chkMail = (CheckBox) getView().findViewById(R.id.chkViaMail);
        chkSMS = (CheckBox) getView().findViewById(R.id.chkViaSMS);
        llClubId = (LinearLayout) getView().findViewById(R.id.llEditProfileClubId);
        color = getActivity().getResources().getColor(R.color.black_text_color);
        
		// The national ID and the club ID come from the same user-info key, so both fields start
		// with the same text.
		String nationalid = (String) SClientManager.getInstance().getUserInfo(getActivity(), ACCOUNT_ID_KEY);
		LOG.debug("posttal_code: " + nationalid);
		medNationalID.setText(nationalid);

		mClubId = (String)SClientManager.getInstance().getUserInfo(getActivity(),ACCOUNT_ID_KEY);
        // The club ID field keeps its layout text when the stored value is null or empty.
        if(!(mClubId == null || mClubId.length() == 0))
        {
            mClubIdView.setText(mClubId);
        }
        // The club password row is always hidden; attemptUpdateProfile never reads a password for
        // it.
        llClubPassword.setVisibility(View.GONE);
        mDOBTextView.setOnClickListener(new View.OnClickListener() {
    		@SuppressLint("NewApi")
			@Override
    		public void onClick(View v) {
                // The picker opens on a fixed default date and ignores any birth date already
                // shown.
                DatePickerDialog dpd = new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months run from 0, hence the +1: picking 5 March 1990 gives
                        // month 2, so the text is "05-03-1990", which the two formatters turn into
                        // "05/03/1990".
                        String str = String.format("%02d-%02d-%04d",dayOfMonth, monthOfYear + 1,year);
                        Date dob = null;
                        String strFormated = null;
                        try
                        {

                            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                            dob = formatter.parse(str);
                            SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            strFormated = formatter2.format(dob);
                        }
                        catch(ParseException ex)
                        {
                            Utils.printException(ex,LOG);
                        }
                        // When parsing fails the dashed text is shown instead and mDOB becomes
                        // null, which is what the update request then receives.
                        if(strFormated != null)
                        {
                            mDOBTextView.setText(strFormated);
                        }
                        else
                        {
                            mDOBTextView.setText(str);
                        }
                        mDOB = dob;
                    }
                }, 1980, 1, 1);

                // If the picker cannot be limited, the error is only logged and the dialog opens
                // without a latest date.
                try
                {
                    DatePicker dp = dpd.getDatePicker();

                    Calendar cal = Calendar.getInstance();

                    // Subtracts 13 years from now, so the latest pickable birth date is today's
                    // date 13 years back.
                    cal.add(Calendar.YEAR,-(12+1));

                    dp.setMaxDate(cal.getTimeInMillis());
                }
                catch(Exception ex)
                {
                    Utils.printException(ex,LOG);
                }
                dpd.show();
    		}
        });

		getActivity().getResources().getColor(R.color.dark_gray_text_color);
		
        mSubmitBtn.setOnClickListener(this);
        mGenderView.setClickable(true);
        // The dialog writes a localized label into the field; attemptUpdateProfile later maps that
        // text back to a Gender.
        mGenderView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.select_gender_text))
                    .setPositiveButton(getString(R.string.male_text), new DialogInterface.OnClickListener(){
                    	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mGenderView.setText(getString(R.string.male_text));
						}

                    })
                    .setNegativeButton(getString(R.string.female_text), new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mGenderView.setText(getString(R.string.female_text));
						}

                    }).show();
            }
        });

        Log.i("keys : ", "city : " + Defaults.CITIES.getValue(this.getActivity()) +
                "districts : " + Defaults.DISTRICTS.getValue(this.getActivity()) +
                " BANKS : " + Defaults.BANKS.getValue(this.getActivity()) +
                "SALARYRANGES : " + Defaults.SALARYRANGES.getValue(this.getActivity()));

        com.google.gson.Gson gson = new com.google.gson.Gson();
        // A missing or null JSON value gives a null array, and the spinner then gets an empty
        // adapter.
        String[] arrCity = gson.fromJson(Defaults.CITIES.getValue(this.getActivity()),String[].class);
        
        if (arrCity == null) {
            String [] emptyCityArr = new String[] {};
            SpinnerAdapter adapterCity = new SpinnerAdapter(getActivity(), R.layout.spinner_item, emptyCityArr,color);
            spinnerCity.setAdapter(adapterCity);
        }
        else
        {
            SpinnerAdapter adapterCity = new SpinnerAdapter(getActivity(), R.layout.spinner_item, arrCity,color);
            spinnerCity.setAdapter(adapterCity);
        }
        String city = (String)SClientManager.getInstance().getUserInfo(getActivity(),"city");
        // Selection is by substring: the first entry containing the stored city wins, so a stored
        // "Jaya" would select "Jayapura" if that came first, and an empty stored city selects the
        // first entry.
        if(city != null && arrCity != null)
        {
            for(int i = 0;i<arrCity.length;i++)
            {
                if(arrCity[i].contains(city))
                {
                    spinnerCity.setSelection(i);
                    break;
                }
            }
        }

        String[] arrDistrict = gson.fromJson(Defaults.DISTRICTS.getValue(this.getActivity()),String[].class);

        // The stored district can come back as a String, a Float or Double, or an Integer. A
        // floating value is printed without decimals, so 12.0 becomes "12", and any other type
        // leaves the empty string.
        Object returnedDistrict = SClientManager.getInstance().getUserInfo(this.getActivity(),"district");
        String district = "";
        if(returnedDistrict instanceof String)
        {
            district = String.valueOf(returnedDistrict);
        }
        else if(returnedDistrict instanceof Float || returnedDistrict instanceof Double)
        {
            district = String.format("%.0f",returnedDistrict);
        }
        else if(returnedDistrict instanceof Integer)
        {
            district = String.valueOf(((Integer)returnedDistrict).intValue());
        }

        LOG.debug("user district: " + district);
        if (arrDistrict == null) {
        	
            String []  emptyDistrictArr = new String[] {};
            
            SpinnerAdapter emptyDistrictAdapter = new SpinnerAdapter(this.getActivity(), R.layout.spinner_item, emptyDistrictArr,color);
            spinnerDistrict.setAdapter(emptyDistrictAdapter);
        }
        else {
        	
            // An empty district string is contained in every entry, so it selects the first item.
            if (district != null) {
                SpinnerAdapter adapterDistrict = new SpinnerAdapter(getActivity(), R.layout.spinner_item, arrDistrict,color);
                spinnerDistrict.setAdapter(adapterDistrict);
                for(int i = 0;i<arrDistrict.length;i++)
                {
                    if(arrDistrict[i].contains(district))
                    {
                        spinnerDistrict.setSelection(i);
                        break;
                    }
                }
            }
        }
        // The card spinner offers yes and no in that order; attemptUpdateProfile treats position 0
        // as owning a card.
        String[] arrCards = new String[]{getString(R.string.OWNSCC_yes),getString(R.string.OWNSCC_no)};
        arrCards = Utils.addEmptyStringIntoLastItem(arrCards);
        SpinnerDefaultTextAdapter adapterCard = new SpinnerDefaultTextAdapter(getActivity(), R.layout.spinner_item, arrCards,""){
           	@Override
        	public View getView(int position, View convertView,ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(getResources().getColor(R.color.transparent));
        		return view;
        	}
        };
        spinnerCard.setAdapter(adapterCard);

        spinnerCard.setSelection(adapterCard.getCount()); //display "empty" string

        // The stored flag always picks yes or no, so the blank default selection made above never
        // stays selected for this spinner.
        Boolean isUseCreditCard = Utils.boolValue(SClientManager.getInstance().getUserInfo(getActivity(),"ownscc"));
        LOG.debug("is use creditCard: " + isUseCreditCard);
        if(isUseCreditCard)
        {
            spinnerCard.setSelection(0);

        }
        else
        {
            spinnerCard.setSelection(1);
        }
        // The blank default stays selected only when no bank is stored or no entry contains the
        // stored bank text; as with the city, the first entry that contains it wins.
        String[] arrBank = Utils.addEmptyStringIntoLastItem(gson.fromJson(Defaults.BANKS.getValue(this.getActivity()),String[].class));
        SpinnerDefaultTextAdapter adapterBank = new SpinnerDefaultTextAdapter(getActivity(), R.layout.spinner_item, arrBank,""){
           	@Override
        	public View getView(int position, View convertView,ViewGroup parent) {
        		View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(getResources().getColor(R.color.transparent));
        		return view;
        	}
        };
        spinnerBank.setAdapter(adapterBank);
        spinnerBank.setSelection(adapterBank.getCount()); //display "empty" string

        String bank = (String)SClientManager.getInstance().getUserInfo(getActivity(),"bank");
        if(bank != null)
        {
            for(int i = 0;i<arrBank.length;i++)
            {
                if(arrBank[i].contains(bank))
                {
                    spinnerBank.setSelection(i);
                    break;
                }
            }
        }
        // The salary list gets an added entry at the front, and the adapter's count is fixed to
        // the array's full length, so position 0 is that entry and the stored bands start at 1.
        String[] arrMonthly_Income = Utils.addEmptyStringIntoFirstItem(gson.fromJson(Defaults.SALARYRANGES.getValue(this.getActivity()),String[].class));
        final int incomeLength = arrMonthly_Income.length;
        SpinnerDefaultTextAdapter adapterMonthly_Income = new SpinnerDefaultTextAdapter(getActivity(), R.layout.spinner_item, Arrays.asList(arrMonthly_Income)){
        	@Override
            public View getView(int position, View convertView,ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(getResources().getColor(R.color.transparent));
                return view;
            }

			@Override
			public int getCount() {
				return incomeLength;
			}
        };
        spinnerMonthlyIncome.setAdapter(adapterMonthly_Income);
        spinnerMonthlyIncome.setSelection(0);
        // An absent or empty stored income leaves position 0 selected.
        String monthlyIncome = (String) SClientManager.getInstance().getUserInfo(getActivity(),"monthlyincome");
        if(monthlyIncome != null && !monthlyIncome.isEmpty()){
        	selectMonthlyIncome(spinnerMonthlyIncome, monthlyIncome);
        }

        Button edit_m_profile_btn = (Button) getView().findViewById(R.id.editProfilePictureButton);
        edit_m_profile_btn.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			showImageUploadOptions();
    		}
    	});
	}
	
	/**
	 * Maps stored income text to a fixed spinner position by looking for band limits written with
	 * either commas or dots. The order of checks matters: "10.000.000 - 15.000.000" also contains
	 * "5.000.000" inside "15.000.000", but the 10-and-15 test runs first, so it gets position 3. A
	 * band with both 15 and 20 million gets 4 before the single-20 test could give 5. The
	 * positions only line up when the salary list, after its leading added entry, runs from the
	 * lowest band to the highest.
	 */
	private void selectMonthlyIncome(Spinner spin, String income){
		if((income.contains("20,000,000") || income.contains("20.000.000")) && (income.contains("15,000,000") || income.contains("15.000.000")) ){
			spin.setSelection(4); // 15-20 million
		}else if((income.contains("10,000,000") || income.contains("10.000.000")) && (income.contains("15,000,000") || income.contains("15.000.000")) ){
			spin.setSelection(3); // 10-15 million
		}else if((income.contains("10,000,000") || income.contains("10.000.000")) && (income.contains("5,000,000") || income.contains("5.000.000")) ){
			spin.setSelection(2); // 5-10 million
		}else if(income.contains("5.000.000") || income.contains("5,000,000") ){
			spin.setSelection(1); // < 5 million
		}else if(income.contains("20.000.000") || income.contains("20,000,000") ){
			spin.setSelection(5); // > 20 million
		}else{
			spin.setSelection(0);
		}
		
	}
	
	
// MOBILE CONFIG	
	
	private MobileNoConfig getMobileNoConfig(){
		// Built once per fragment and cached. An empty, missing or unparsable JSON value falls
		// back to an enabled config with prefix "08" that is shown but not sent, and that accepts
		// a prefixed number of 11 to 12 characters.
		if(this.mobileNoConfig != null)return this.mobileNoConfig;
		String configJson = Defaults.MOBILE_NO_CONFIG_JSON.getValue(getActivity());
		MobileNoConfig config = null;
		if(configJson != null && configJson.length() > 0){
			try{
				config = new Gson().fromJson(configJson, MobileNoConfig.class);
			}catch(Exception e){
				config = null;
			}
		}
		if(config == null){
			config = new MobileNoConfig();
			config.enable = true;
			config.prefix = "08";
			config.onlyForDisplay = true;
			config.maxChars = 12;
			config.minChars = 11;
		}
		this.mobileNoConfig = config;
		return this.mobileNoConfig;
	}
	
	/**
	 * Gson fills these fields by name from the stored JSON. minChars and maxChars bound the length
	 * of the prefixed number, and onlyForDisplay makes the request carry the number without the
	 * prefix.
	 */
	static class MobileNoConfig{
		boolean enable;
		String prefix;
		boolean onlyForDisplay;
		int maxChars;
		int minChars;
	}
	
	/**
	 * Accepts only digits, '+' and '-': "0812-345" passes, "0812 345" fails on the space, null
	 * fails, and an empty string passes because length is checked elsewhere.
	 */
	public static boolean isValidMobileNumber(String mobileNo){
		if(mobileNo != null){
			for(int i=0; i<mobileNo.length(); i++){
				char c = mobileNo.charAt(i);
				if(!Character.isDigit(c) && c != '+' && c !='-')
					return false;
			}
			return true;
		}
		return false;			
	}
	
// END MOBILE CONFIG
	
	
	private void setupForEditFacebookAccount()
	{
		// Runs at the end of loadProfile, after the club ID field has been disabled there, so for
		// the flagged case it re-enables that field along with mobile and birth date and adds
		// 110dp of top padding.
		if(this.isEditFacebookAccount)
		{
			llContainers.setPadding(0, Utils.convertDpToPixel(110,this.getActivity()), 0, 0);
			mMobileView.setEnabled(true);
			mMobileView.setTextColor(Color.BLACK);
			mClubIdView.setEnabled(true);
			mClubIdView.setTextColor(Color.BLACK);
			mDOBTextView.setEnabled(true);
			mDOBTextView.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Opens WebviewFragment with the given URL and an empty title under request code 0;
	 * onActivityResult has no case for 0, so nothing is done with its result.
	 */
	private void changeFragment(String urlWebView){
		Bundle bundle = new Bundle();
		bundle.putString("weburl", urlWebView);
		bundle.putString("title", "");
		MimelorFragmentActivity.fireFragmentIntentForResult(this, WebviewFragment.class, bundle, 0);
	}

	/**
	 * Only the submit button is handled, and any exception from the update attempt is logged
	 * rather than passed on.
	 */
	@Override
	public void onClick(View v) {
		try
		{
			if (v == mSubmitBtn)
			{
				attemptUpdateProfile();
			}
		}
		catch(Exception ex)
		{
			Utils.printException(ex, LOG);
		}
	}

	// Values for email and password at the time of the login attempt.
	private String mEmail;
	/**
	 * Filled from the form on each submit. An empty password becomes null before the request, and
	 * a Facebook account is stopped before sending if either password field has text.
	 */
	private String mPassword;
	private String mConfirmPassword;

	// UI references.
	private EditText mFirstNameView;
	private EditText mLastNameView;
	private EditText mMobileView;
	private TextView mMobileNoPrefixView;
	private TextView mGenderView;
	private EditText mClubIdView;

	private CheckBox chkEmail;
	private CheckBox chkMail;
	private CheckBox chkSMS;
	private CheckBox mIsAcceptEmailNotification;
	/**
	 * Non-null from the moment an update request starts until onCompleteRequest clears it, which
	 * blocks a second submit; onDestroy cancels it if still set.
	 */
	SRequest.AsyncTask mAuthTask = null;
	
	private String mFirstName;
	private String mLastName;
	private String mMobile;
	private String mGender;
	private String mClubId;
	private String mClubPassword;
	/**
	 * Set by the date picker or by loadProfile, and null when the stored or picked date could not
	 * be parsed; it is passed to the update request as it stands.
	 */
	private Date mDOB; 

	/**
	 * Cache filled on the first getMobileNoConfig call.
	 */
	MobileNoConfig mobileNoConfig;
	private TextView mDOBTextView;
	private Logger LOG = LoggerFactory.getLogger(getClass()); 
	private LinearLayout llClubId;
	private LinearLayout llClubPassword;

	/**
	 * The profile icon is shown both while a remote picture loads and when loading fails.
	 */
	private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.profile_icon)
	.showImageOnFail(R.drawable.profile_icon)
	.build();
	

	/**
	 * Holds the last square, rotated picture that setPicture prepared for upload.
	 */
	private Bitmap bmpProfile; 

	/**
	 * Does nothing unless a user is signed in, so a signed-out view keeps its layout text.
	 */
	private void loadProfile() throws Exception {
		LOG.info("loadProfile");
		try {
			if(SClientManager.getInstance().isSignedIn(this.getActivity()))
	        {
	            String email = SClientManager.getInstance().getUsername(this.getActivity());
	            String firstName = SClientManager.getInstance().getGivenName(getActivity());
	            String lastName = SClientManager.getInstance().getFamilyName(getActivity());
	            String phone = SClientManager.getInstance().getPhoneNo(getActivity());
	            mEmailView.setText(email);
	            mFirstNameView.setText(firstName);
	            mLastNameView.setText(lastName);
	            mMobileView.setText(phone);
	            Gender g = SClientManager.getInstance().getGender(getActivity());
	            
	            boolean isCheckedEmail = SClientManager.getInstance().isPreferenceEnable(getActivity(),Preference.CLIENT_NOTIFICATION_EMAIL);
	            boolean isCheckedMail = SClientManager.getInstance().isPreferenceEnable(getActivity(),Preference.CLIENT_NOTIFICATION_MAIL);
	            boolean isCheckedSMS = SClientManager.getInstance().isPreferenceEnable(getActivity(),Preference.CLIENT_NOTIFICATION_SMS);

	            if(g != null)
	            {
	            	// For in_ID the stored gender is shown as the localized label, and anything
	            	// other than "female" shows the male label; other languages show the enum's
	            	// own string.
	            	String language = SLocale.getLanguage(getActivity());
	            	if(language.equals("in_ID"))
	            	{
			    		String gender = g.getString().toLowerCase();
			    		
			    		if(gender.equalsIgnoreCase("female")){
			    			mGenderView.setText(getString(R.string.female_text));
			    		}else{
			    			mGenderView.setText(getString(R.string.male_text));
			    		}
	            	}else{
	            		mGenderView.setText(g.getString()); 
	            	}
	            }
	            else
	            {
	            	mGenderView.setText(null);
	            }
	            
	            chkEmail.setChecked(isCheckedEmail);
	            chkMail.setChecked(isCheckedMail);
	            chkSMS.setChecked(isCheckedSMS);
	            
	            LOG.debug("Dob: " + SClientManager.getInstance().getDob(getActivity()));
	            Date dob = null;
	            String strFormated = null;
	            try
	            {
	            	// A zeroed date counts as missing: the thrown exception skips to the empty
	            	// catch, strFormated stays null, and the raw stored text is shown. A null
	            	// stored date ends the same way through the NullPointerException. A stored
	            	// "1990-03-05" shows as "05/03/1990".
	            	if(SClientManager.getInstance().getDob(getActivity()).contains("0000-00-00"))
	            	{
	            		throw new Exception();
	            	}
	            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	            	dob = formatter.parse(getClientDataManager().getDob(getActivity()));
	            	SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
	            	strFormated = formatter2.format(dob);
	            }
	            catch(Exception ex)
	            {

	            }
	            if(strFormated != null)
	            {
	            	mDOBTextView.setText(strFormated);
	            }
	            else
	            {
	            	mDOBTextView.setText(SClientManager.getInstance().getDob(getActivity()));
	            }
	            mDOB = dob;
	            LOG.debug("MemberShipID: " + SClientManager.getInstance().getMembershipId(getActivity()));
                // The club ID is shown but locked here; only the Facebook edit case unlocks it
                // again.
                mClubIdView.setText((String)SClientManager.getInstance().getUserInfo(getActivity(),ACCOUNT_ID_KEY));
                mClubIdView.setEnabled(false);
	        	String imageURL = getClientDataManager().getProfileImage(getActivity());
	            // URLs of five characters or fewer are skipped, leaving the image view as it is.
	            if(imageURL != null && imageURL.length() > 5)
	            {
					getImageLoaderWithConfig().displayImage(imageURL,mProfileImageView,imgDisplayOptions);		        	
	            }
	            mDOBTextView.setEnabled(true);
	            // Must come after the fields are locked above, because it is what unlocks them in
	            // the flagged case.
	            setupForEditFacebookAccount();
	        }
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Reads the form, runs the checks in a fixed order so only one message is shown, then sends
	 * the profile update and, separately, the notification preferences. Returns at once while a
	 * previous update is still pending.
	 */
	private void attemptUpdateProfile() throws Exception {
		if (mAuthTask != null) {
			return;
		}
		try{

			mEmail = getClientDataManager().getUsername(getActivity());
			mPassword = mPasswordView.getText().toString();
			mConfirmPassword = mConfirmPasswordView.getText().toString();
			mFirstName = mFirstNameView.getText().toString();
			mLastName =mLastNameView.getText().toString();
			mLastName =mLastNameView.getText().toString();
			mMobile = mMobileView.getText().toString();
			// Keeps the number as typed so it can be sent without the prefix when the config says
			// the prefix is for display only.
			String mobileNoWithoutPrefix = mMobileView.getText().toString();
			// The prefix is added before validation, so with the default config "123456789"
			// becomes "08123456789", 11 characters, which fits the 11 to 12 range.
			if(getMobileNoConfig().enable){
				if(getMobileNoConfig().prefix != null && getMobileNoConfig().prefix.length() > 0){
					mMobile = getMobileNoConfig().prefix + mMobile;
				}
			}
			mGender = mGenderView.getText().toString();

			String language = SLocale.getLanguage(getActivity());

			// Under in_ID only the exact text "Pria" (ignoring case) maps to "Male"; any other
			// text, including an empty field, becomes "Female".
			if(language.equals("in_ID")){
				if(mGender.equalsIgnoreCase("Pria")){
					mGender = "Male";
				}else{
					mGender = "Female";
				}
			}
            mClubId = mClubIdView.getText().toString();
            mClubPassword = null;

			String popupTitle = Defaults.APP_NAME.getValue(getActivity());
			String popupMessage = "";
			boolean cancel = false;
			boolean isEmailAccount = true;
			// Any account type other than FB is handled as an email account, which decides whether
			// password checks or the Facebook password message apply.
			if(this.getClientDataManager().getAccountType(getActivity()) != AccountType.FB)
			{
				isEmailAccount = true;
			}
			else
			{
				isEmailAccount = false;
			}
			// Each failing check overwrites popupMessage and sets cancel; a later branch is
			// reached only when the earlier ones pass.
			if(TextUtils.isEmpty(mFirstName) && TextUtils.isEmpty(mFirstName)&& isEmailAccount&& TextUtils.isEmpty(mMobile))
			{
				popupMessage = Defaults.MSG_COMPLETE_ALL_MANDATORY_FIELDS.getValue(getActivity());
				cancel = true;
			}
			else if(TextUtils.isEmpty(mFirstName))
			{
				String message = Defaults.MSG_FILL_FIELD_NAME.getValue(getActivity());
				popupMessage = message.replace("***fieldname***", getString(R.string.first_name_field_text));
				cancel = true;
			}
			else if(TextUtils.isEmpty(mFirstName))
			{
				String message = Defaults.MSG_FILL_FIELD_NAME.getValue(getActivity());
				popupMessage = message.replace("***fieldname***", getString(R.string.last_name_field_text));
				cancel = true;
			}
			else if(TextUtils.isEmpty(mMobile))
			{
				String message = Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity());
				popupMessage = message.replace("***fieldname***", getString(R.string.phone_number_text));
				cancel = true;
			}else if(mMobile == null || mMobile.length() < getMobileNoConfig().minChars || mMobile.length() > getMobileNoConfig().maxChars || !isValidMobileNumber(mMobile)){
				popupMessage = Defaults.ERROR_MSG_INVALID_MOBILE_NO.getValue(getActivity());
				if(popupMessage==null || popupMessage.length()==0){
					String message = Defaults.MSG_ENTER_VALID_INFORMATION.getValue(getActivity());
					popupMessage = message.replace("***fieldname***", getString(R.string.invalid_phone_number_text));
				}
				cancel = true;
			}

			if(!cancel)
			{
				// For email accounts an empty password means no change and is sent as null; a
				// typed one needs at least 4 characters and an exact match with the confirmation.
				if(isEmailAccount)
				{
					if(TextUtils.isEmpty(mPassword))
					{
						mPassword = null;
					}
					else if(mPassword.length() > 0)
					{
						if(mPassword.length() < 4){
							String message = Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(this.getActivity());
							popupMessage = message.replace("***fieldname***", this.getString(R.string.password_text));
							cancel = true;
						}
						else if(!mPassword.equals(mConfirmPassword))
						{
							popupMessage = Defaults.MSG_PASSWORDS_DO_NOT_MATCH.getValue(getActivity());
							cancel = true;
						}
					}
				}
				else
				{
					// Facebook accounts cannot change their password here, so any text in either
					// password field blocks the update with its own title.
					if(!TextUtils.isEmpty(mPassword) || !TextUtils.isEmpty(mConfirmPassword))
					{
						cancel = true;
						hideKeyboard();
						popupTitle = "Error";
						popupMessage = Defaults.FBLOGIN_CANNOT_CHANGE_PASSWORD.getValue(getActivity());
					}
				}
			}

            // The national ID may be left empty; when it has text it must pass the
            // letters-and-digits check.
            if(!cancel && !medNationalID.getText().toString().isEmpty() && !Utils.validateAlphabetAndNumericOnly(medNationalID.getText().toString()))
			{
				String message = Defaults.MSG_ENTER_VALID_INFORMATION.getValue(getActivity());
				popupMessage = message.replace("***fieldname***", getString(R.string.National_ID));
				cancel = true;
			}
			

			// Only the one message from the failing check is shown, and nothing is sent.
			if (cancel) {
				Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
			}
			else
			{
				// Without a connection the attempt stops here and no request is made.
				if(!Utils.showAlertIfNoInternet(getActivity()))
				{
					return;
				}
				hideKeyboard();
				Gender g;
				// "female" is tested first because "female" also contains "male"; text matching
				// neither becomes UNDEFINED.
				if (mGender.toLowerCase(Locale.getDefault()).contains("female"))
				{
					g = Gender.FEMALE;
				}
				else if(mGender.toLowerCase(Locale.getDefault()).contains("male"))
				{
					g = Gender.MALE;
				}
				else
				{
					g = Gender.UNDEFINED;
				}
                String city = "";
                if(spinnerCity != null && spinnerCity.getSelectedItem() != null)
                {
                    city = spinnerCity.getSelectedItem().toString();
                }

                // District, street name and unit number are always sent as empty strings.
                String district = "";

                String bank = "";
                if(spinnerBank != null && spinnerBank.getSelectedItem() != null)
                {
                    bank = spinnerBank.getSelectedItem().toString();
                }
                // Position 0 is the yes entry, so anything else, including the blank entry, sends
                // false.
                Boolean ownscc = false;
                if(spinnerCard.getSelectedItemPosition() == 0)
                {
                    ownscc = true;
                }
                // With nothing selected this throws, and the outer catch logs it before any
                // request is sent.
                String monthlyincome = spinnerMonthlyIncome.getSelectedItem().toString();

                String streetname = "";
                String unitno = "";

                Map<String,Object> extraInfo = new HashMap<String,Object>();
                extraInfo.put("city",city);
                extraInfo.put("district",district);
                extraInfo.put("bank",bank);
                extraInfo.put("ownscc",ownscc);
                extraInfo.put("monthlyincome",monthlyincome);
                extraInfo.put("streetname",streetname);
                extraInfo.put("unitno",unitno);
                extraInfo.put(ACCOUNT_ID_KEY,medNationalID.getText().toString());
                // When the prefix is display-only the unprefixed number is sent, so with the
                // defaults the request carries "123456789" and not "08123456789".
                if(getMobileNoConfig().enable){
                	if(getMobileNoConfig().onlyForDisplay){
                		this.mMobile = mobileNoWithoutPrefix;
                	}
                }
				// Keeping the returned task is what blocks further submits until onCompleteRequest
				// runs.
				this.mAuthTask = getClientDataManager()
				.requestUpdateUserProfile(this.getActivity(),mPassword,mFirstName,mLastName,g,mDOB,mMobile,"","",extraInfo,this);
				
				// The preference update is sent straight after the profile request, whatever that
				// request's outcome, and with a null listener, so its result is not observed here.
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs = new ArrayList<HashMap<Preference,PreferenceStatus>>();
				
				HashMap<Preference, PreferenceStatus> pref = new HashMap<Preference, PreferenceStatus>();
				pref.put(Preference.CLIENT_NOTIFICATION_EMAIL, chkEmail.isChecked() ? PreferenceStatus.ENABLE : PreferenceStatus.DISABLE);
				pref.put(Preference.CLIENT_NOTIFICATION_MAIL, chkMail.isChecked() ? PreferenceStatus.ENABLE : PreferenceStatus.DISABLE);
				pref.put(Preference.CLIENT_NOTIFICATION_SMS, chkSMS.isChecked() ? PreferenceStatus.ENABLE : PreferenceStatus.DISABLE);
				prefs.add(pref);
				
				SClientManager.getInstance().requestUpdateUserPreference(getActivity(), prefs, null);

			}
		}
		catch(Exception ex)
		{
			Utils.printException(ex,LOG);
		}
	}
	/**
	 * Confirms the update; pressing OK broadcasts a login-state change and opens the home screen
	 * on the featured menu.
	 */
	private void updateProfileSuccess()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		LOG.debug("udpate message: " + Defaults.PROFILE_UPDATE_MSG.getValue(getActivity()));
		String title = Defaults.APP_NAME.getValue(getActivity());
		builder.setTitle(title);
		builder.setMessage(Defaults.PROFILE_UPDATE_MSG.getValue(getActivity())).setTitle(Defaults.APP_NAME.getValue(getActivity()));

		builder.setPositiveButton(
				getString(R.string.ok_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Utils.broadcastLoginStateChanged(EditProfileFragment.this.getActivity());
						MimelorHomeActivity.fireHomeScreenIntent(EditProfileFragment.this.getActivity(), Constants.MenuType.FEATURED,null);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	@Override
	public void onStartRequest() {
		showLoadingView();
	}
	/**
	 * Clearing mAuthTask re-allows submitting; a null or failed response goes to the error dialog
	 * built from the response.
	 */
	@Override
	public void onCompleteRequest(SRequest.Response response) {
		try
		{
			hideLoadingView();
			this.mAuthTask = null;
			if(response != null && response.success)
			{
				updateProfileSuccess();
			}
			else
			{
				Utils.showAlertDialog(getActivity(),response);
			}
		}
		catch(Exception ex)
		{
			Utils.printException(ex,LOG);
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
    /**
     * A pending update is cancelled before the fragment is torn down so it does not call back into
     * a destroyed fragment.
     */
    @Override
    public void onDestroy(){
        if(mAuthTask != null)
    	{
    		mAuthTask.cancel(true);
    	}
        super.onDestroy();
    }
    /**
     * Camera files are named IMG_ plus a timestamp and a random part, ending in .jpg.
     */
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    private String getAlbumName() {
        return getString(R.string.album_name);
    }
    private AlbumStorageDirFactory mAlbumStorageDirFactory;
    /**
     * Rebuilds the option list each time: upload is always at position 0 and the camera option is
     * added only when the device has a camera. The album factory chosen here is needed later by
     * getAlbumDir, so this must run before a photo file is created.
     */
    private void showImageUploadOptions()
    {
    	arrItems = new ArrayList<String>();
            
        arrItems.add(0,getString(R.string.upload_photo_text));
        	
        if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
        	arrItems.add(1,getString(R.string.take_new_photo_text));
        }
        	
        if(Build.VERSION.SDK_INT >= 8)                
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();                
        else                
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();   

            
        AlertDialog dlg = createSelectingAPhotoDialog();
            
        dlg.show();
    }
    
    /**
     * Returns null when external storage is not mounted, or when the album folder neither could be
     * created nor already exists; mkdirs returns false for an existing folder, hence the exists
     * check.
     */
    private File getAlbumDir() {   
        File storageDir = null;          
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {           
            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());                                               
            if (storageDir != null) {                                 
                if (!storageDir.mkdirs()) {                  
            	    if (!storageDir.exists()){                   
                        LOG.debug("CamearSample - Failed to create directory");                         
                        return null;
                    }                              
                }                               
            }
        } 
		else
        {           
            LOG.debug(getString(R.string.app_name) + " - External storage is not mounted READ/WRITE");  
        }        
        return storageDir;
    }     
    
    /**
     * With a null album folder, File.createTempFile falls back to the system temp directory, so
     * the photo still gets a file.
     */
    @SuppressLint("SimpleDateFormat")     
    private File createImageFile() throws IOException {                  
        // Create an image file name        
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());                    
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";                     
        File albumF = getAlbumDir();          
        File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);             
        return imageF;
    }    
    
    /**
     * Records the new file's path in strCurrentPhotoPath, which the camera result handler later
     * reads.
     */
    private File setUpPhotoFile() throws IOException {                  
        File f = createImageFile();            
        strCurrentPhotoPath = f.getAbsolutePath();         
        return f;
    }

    private String strCurrentPhotoPath;
    
    /**
     * Decodes only the image bounds first to choose a sample size, then decodes the reduced
     * bitmap, center-crops it to a square, applies the EXIF rotation and uploads it as PNG. For a
     * 4000x3000 photo and a 300px target the scale is min(13, 10) = 10; a photo smaller than the
     * target gives 0, which the decoder treats as 1.
     */
    private void setPicture() throws Exception 
    {

        int targetWidth = (int)getResources().getDimension(R.dimen.big_profile_image_dimension);         
        int targetHeight = (int) getResources().getDimension(R.dimen.big_profile_image_dimension);           
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();       
        bmOptions.inJustDecodeBounds = true;                    
        BitmapFactory.decodeFile(strCurrentPhotoPath, bmOptions);              
        int photoWidth = bmOptions.outWidth;             
        int photoHeight = bmOptions.outHeight;
        int scaleFactor = 1;            
        if ((targetWidth > 0) || (targetHeight > 0)) 
        {                 
        	if(photoHeight > photoWidth )
        	{
                scaleFactor = Math.min(photoWidth/targetWidth, photoHeight/targetHeight);
        	}
        	else
        	{
                scaleFactor = Math.min(photoWidth/targetHeight, photoHeight/targetHeight); 
        	}
        } 
        bmOptions.inJustDecodeBounds = false;          
        bmOptions.inSampleSize = scaleFactor;                  
        bmOptions.inPurgeable = true;          
        Bitmap bitmap = BitmapFactory.decodeFile(strCurrentPhotoPath, bmOptions);      
        // Center crop: a 300x400 bitmap keeps its middle 300x300, starting 50 pixels down.
        if(bitmap.getHeight() > bitmap.getWidth()){
            bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth())/2, bitmap.getWidth(), bitmap.getWidth());
        }else{
        	bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight())/2, 0, bitmap.getHeight(), bitmap.getHeight());
        }
        try{
            // Rotation is applied after the crop, so the square keeps its size; flip orientations
            // and unknown values leave the bitmap as it is.
            ExifInterface exif = new ExifInterface(strCurrentPhotoPath);
            int  orientation  = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch(orientation) {

                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;

            }
            
            // rotateImage returns null on OutOfMemoryError; returning here still runs the finally
            // block, which then skips the upload because the bitmap is null.
            if(bitmap==null)
            	return;
        }
		catch (IOException e) {
            LOG.error(e.getMessage());
        }
		finally
		{

            // Runs even when reading EXIF failed with an IOException, in which case the unrotated
            // square is uploaded.
            if(bitmap != null)
            {
            	bmpProfile = bitmap;

				ByteArrayOutputStream bos = new ByteArrayOutputStream();              
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);                
                byte[] byteArray = bos.toByteArray();
                // This upload has its own listener and does not touch mAuthTask, so it can run
                // while a profile update is pending. On success the image view shows the URL from
                // the result's "imageURL" entry.
                getClientDataManager().uploadProfileImage(getActivity(),byteArray, new SRequest.AsyncTaskListner() {
                    @Override
                    public void onStartRequest() {
                        showLoadingView();
                    }

                    @Override
                    public void onCompleteRequest(SRequest.Response response) {
                        hideLoadingView();
                        if(response != null && response.success)
                        {
                            if(response.result != null)
                            {
                                String imageURL = response.result.get("imageURL");
                                getImageLoaderWithConfig().displayImage(imageURL,mProfileImageView,imgDisplayOptions);
                            }
                            Utils.showAlertDialog(getActivity(), Defaults.MSG_CLUB313_CARD_UPLOAD_IMAGE.getValue(getActivity()), null);
                        }
                        else
                        {
                            Utils.showAlertDialog(getActivity(),response);
                        }
                    }
                });
            }
		}

    }

    /**
     * Rotates around the origin with filtering and returns a new bitmap, or null if memory runs
     * out.
     */
    private Bitmap rotateImage(Bitmap src, float degree)
    {

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap bmp = null;
        try{
            bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        }catch(OutOfMemoryError err){
            err.printStackTrace();
        }
        return bmp;
    }
    
	/**
	 * Asks the media scanner to index the camera file so it shows in the gallery; only the camera
	 * path calls this.
	 */
	private void galleryAddPic() {  
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);         
	    File f = new File(strCurrentPhotoPath);          
	    Uri contentUri = Uri.fromFile(f);          
	    mediaScanIntent.setData(contentUri);                    
	    getActivity().sendBroadcast(mediaScanIntent);
	}
    
    /**
     * The dialog's items are taken from arrItems, and itemSelectedClickListener works out which
     * option was chosen by comparing the item text, not its position.
     */
    private AlertDialog createSelectingAPhotoDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(R.string.cancel_text, null);
        builder.setItems(arrItems.toArray(new String[arrItems.size()]), itemSelectedClickListener); 
        AlertDialog dlg = builder.create();
        dlg.setTitle(Defaults.APP_NAME.getValue(getActivity()));
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // clears the dim behind the dialog
        return dlg;
    }
	/**
	 * Request codes that onActivityResult matches to pick the camera or gallery handler.
	 */
	private final static int REQUEST_TAKE_PHOTO		    = 1;
	private final static int REQUEST_CHOOSE_EXISTING_PHOTO	= 2;

	private final float PROFILE_IMAGE_SCALE = 0.390625f;
	private final float BARCODE_IMAGE_WIDTH_SCALE = 0.90625f;
	private final float BARCODE_IMAGE_HEIGHT_SCALE = 0.29929578f;
	/**
	 * Hidden in initializeView; the district value sent on submit is always empty.
	 */
	private LinearLayout districtLayout;
	
	/**
	 * When no camera app resolves the intent, no file is prepared and strCurrentPhotoPath is left
	 * unchanged. When creating the file fails, the path is set to null and the camera result then
	 * does nothing.
	 */
	private void dispatchTakePictureIntent() {             
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);           // Ensure that there's a camera activity to handle the intent        
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) 
        {                            // Create the File where the photo should go                  
            try 
            {                      
                File file = setUpPhotoFile();            
                strCurrentPhotoPath = file.getAbsolutePath();                        
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));            
            } 
            catch (IOException ioe) 
            {                      
                LOG.error(ioe.getMessage());
                strCurrentPhotoPath = null;
            }         
        }
        
        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
	}

    /**
     * The picked image comes back as a content URI in the result data, which getPath turns into a
     * file path.
     */
    private void dispatchGalleryIntent() {
		Intent intentGallery = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
	    startActivityForResult( intentGallery, REQUEST_CHOOSE_EXISTING_PHOTO );
	}


	
	
    /**
     * Depends on strCurrentPhotoPath having been set by dispatchTakePictureIntent; when it is null
     * nothing happens, and any failure is rethrown wrapped.
     */
    public void  handleBigCameraPhoto() throws Exception {
        try
        {

            if (strCurrentPhotoPath != null)
    	    {
                setPicture();
                galleryAddPic();
            }
        }
        catch(Exception ex)
        {
            throw new Exception(ex);
        }
    }

    /**
     * Same as the camera handler but without the media scan, since a gallery image is already
     * indexed.
     */
    private void handleBigGalleryPhoto() throws Exception{
       try
       {
    	   if(strCurrentPhotoPath != null)
    	   {
                setPicture();
    	   }
       }
       catch(Exception ex)
       {
           throw new Exception(ex);
       }
    }
    /**
     * Looks up the file path in the DATA column of the first row. When the resolver returns no
     * cursor the URI's own path is used, and a null URI gives null. The cursor is closed in
     * finally even if the column lookup throws.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        String path = null;
        if(uri != null)
        {
        	ContentResolver contentResolver = getActivity().getContentResolver();
        	Cursor cursor = contentResolver.query(uri, projection, null, null, null);

        	if(cursor != null)
        	{
        		try
        		{
        			int column_index = cursor
        					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        			cursor.moveToFirst();
        			path = cursor.getString(column_index);
        		}
        		finally
        		{
        			cursor.close();
        		}
        	}
        	else
        	{
        		path = uri.getPath();
        	}
        }
        return path;
    }
    /**
     * Does the same work as the gallery branch of onActivityResult for a URI supplied by the
     * caller.
     */
    public void setFromExistingPhoto(Uri selectedImageUri) throws Exception 
    {  
        try
        {
    	strCurrentPhotoPath = getPath(selectedImageUri);
    	handleBigGalleryPhoto();
        }
       catch(Exception ex)
       {
           throw new Exception(ex);
       }
    } 
    /**
     * Only a RESULT_OK for one of the two photo codes does anything; failures are logged, and
     * other codes, such as the web view's code 0, are ignored.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
			case REQUEST_TAKE_PHOTO:
			{
				if (resultCode == Activity.RESULT_OK) {                   
                    try 
                    { 
                    handleBigCameraPhoto();           
                    } 
                    catch (Exception ex) 
                    {                      
                        Utils.printException(ex, LOG);
                    }
				}
				break;
			}
			case REQUEST_CHOOSE_EXISTING_PHOTO:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					try {
						Uri selectedImageUri = data.getData();
						strCurrentPhotoPath = getPath(selectedImageUri);
						handleBigGalleryPhoto();
					} catch (Exception e) {
						Utils.printException(e, LOG);
					}
				}
				break;
			}
		}
	}
	/**
	 * Filled in showImageUploadOptions, so it must be built before the selection listener reads
	 * it.
	 */
	private ArrayList<String> arrItems;
    private DialogInterface.OnClickListener itemSelectedClickListener = new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		// Matching on the option text keeps working whether or not the camera option was
    		// added; the dialog is dismissed after either choice.
    		if(arrItems.get(which).compareTo(getString(R.string.take_new_photo_text))==0)
    		{
    			dispatchTakePictureIntent();
    		}
    		else if(arrItems.get(which).compareTo(getString(R.string.upload_photo_text))==0)
    		{
    			dispatchGalleryIntent();
    		}
    		
    		dialog.dismiss();
    	}
    };
}
