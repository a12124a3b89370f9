/*
 * Runs the sign-up form. initializeView binds the fields, fills the spinners from JSON string
 * arrays held in Defaults, and wires the tappable terms text, the birth-date picker and the gender
 * dialog. A submit tap passes through onClick to attemptSignUp, which reads and validates every
 * field in a fixed order and shows the first failure. If all checks pass, requestSignUp builds the
 * request and stores the running task in mAuthTask, which blocks further submits until
 * onCompleteRequest clears it or onDestroy cancels it. On success the user's wallets are fetched
 * before a welcome dialog leads to the home screen, and the mobile-number rules are loaded once
 * and cached in mobileNoConfig.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mimelor.SClientManager;
import com.mimelor.SLocale;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.Constants.Defaults;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.app.adapter.SpinnerAdapter;
import com.mimelor.app.adapter.SpinnerDefaultTextAdapter;
import com.mimelor.app.models.ConstantsSignUp;
import com.mimelor.model.SUser;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.EditTextPlus;
import com.mimelor.utils.ScrollViewPlus;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fragment is its own listener for three things: the submit button's clicks, the member
 * checkbox's state changes and the sign-up request's start and completion.
 */
public class SignUpFragment extends MimelorFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SRequest.AsyncTaskListner, ConstantsSignUp
{
	public static final int SIGN_UP_CALL_REQUEST_CODE=1112;
	public static final String IS_CLUB_SIGN_IN_PARAMS="SignUpFragment:ClubSignIn";
	public static final boolean isMobileFieldOptional = false;
	private String mFirstName;
	private String mEmail;
	private String mPassword;
	private String mConfirmPassword;
	private String mMobile;
	private String mGender;
	/**
	 * Stays null until a date is picked or when parsing the picked date fails, and is passed to
	 * the request as it stands.
	 */
	private Date mDOB;
	private EditTextPlus mClubPasswordTextView;
	
	private Button mSubmitBtn;
	private CheckBox mIsAcceptEmailNotification;
	private CheckBox mCheckboxIsMember;
	private EditTextPlus vFocusingView;
	private EditTextPlus mEmailView;
	private EditTextPlus mPasswordView;
	private EditTextPlus mConfirmPasswordView;
	private EditTextPlus mFirstNameView;
	private String mLastName;
	private EditTextPlus mLastNameView;
	private TextViewPlus mDOBTextView;
	private TextViewPlus mGenderView;
	private EditTextPlus mMobileView;
	
	
	/**
	 * Non-null only while a sign-up request is running; attemptSignUp returns early while it is
	 * set, so a second tap cannot start a second request.
	 */
	private SRequest.AsyncTask mAuthTask;
	private String mClubId;
	private String mClubPassword;
	private LinearLayout mLinearClubId;
	private LinearLayout mLinearClubPassword;
	private EditTextPlus mClubIdTextView;
	
	private LinearLayout district;
	private Logger LOG;
	
	
	private TextView txtTitleSignup, txtTerms;
	/**
	 * Character offsets that bound the tappable words in the title and terms text. setTermsColor
	 * recomputes the term and policy pairs from the localized strings, while the reward pair keeps
	 * these starting values.
	 */
	private int INDEX_STR_TERM_START = 19;
	private int INDEX_STR_TERM_END = 24;
	private int INDEX_STR_POLICY_START = 43;
	private int INDEX_STR_POLICY_END = 57;
	private int INDEX_STR_REWARD_START = 71;
	private int INDEX_STR_REWARD_END = 78;
	private LinearLayout llContainers;
	private ScrollViewPlus scrollMain;
	private String currentLanggue;
	
	private Spinner spinnerDistrict;
	private Spinner spinnerCity;
	private Spinner spinnerBank;
	private Spinner spinnerMonthlyIncome;
	private CheckBox chkEmail;
	private CheckBox chkSMS;
	private CheckBox chkMail;
	private Spinner spinnerCard;
	private EditTextPlus edNationalID;
	/**
	 * Text color handed to the city and district spinner adapters.
	 */
	private int color;
	
	/**
	 * Lazily filled by getMobileNoConfig on first use and reused for the rest of the fragment's
	 * life.
	 */
	MobileNoConfig mobileNoConfig;
	private TextView mMobileNoPrefixView;
	
	public SignUpFragment()
	{
		// Passes the sign-up layout resource to the base fragment; the logger is created per
		// concrete class.
		super(R.layout.sign_up);
		this.LOG = LoggerFactory.getLogger(this.getClass());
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
	protected void initializeView()
	{
		
		// Every lookup here goes through getView(), so this method must run only after the layout
		// view exists, or the first call throws.
		this.mCheckboxIsMember = (CheckBox) getView().findViewById(R.id.chkSignUpMember);
		this.mCheckboxIsMember.setOnCheckedChangeListener(this);
		this.mLinearClubId = (LinearLayout) getView().findViewById(R.id.llSignUpClubId);
		this.mLinearClubPassword = (LinearLayout) getView().findViewById(R.id.llSignUpClubPassword);
		this.mClubPasswordTextView = (EditTextPlus) getView().findViewById(R.id.edSignUpClubPassword);
		district=(LinearLayout) getView().findViewById(R.id.district);
		// The district row is hidden, and requestSignUp always sends an empty district whatever
		// this spinner holds.
		district.setVisibility(View.GONE);
		
		this.reloadUIForClub313Member();
		
		this.mClubIdTextView = (EditTextPlus) getView().findViewById(R.id.edSignUpMemberId);
		llContainers=(LinearLayout) getView().findViewById(R.id.llSignUpContainers);
		this.mEmailView = (EditTextPlus) getView().findViewById(R.id.edSignUpEmail);
		
		this.spinnerDistrict = (Spinner) getView().findViewById(R.id.spinnerDistrict);
		this.spinnerCity = (Spinner) getView().findViewById(R.id.spinnerCity);
		this.spinnerBank = (Spinner) getView().findViewById(R.id.spinnerBank);
		this.spinnerCard = (Spinner) getView().findViewById(R.id.spinnerCard);
		this.edNationalID = (EditTextPlus) getView().findViewById(R.id.edNationalID);
		this.spinnerMonthlyIncome = (Spinner) getView().findViewById(R.id.spinnerMonthlyIncomeSignUp);
		
		// A failure to color the root view is only logged, so the rest of the form is still set
		// up.
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
				
		this.mPasswordView = (EditTextPlus) getView().findViewById(R.id.edSignUpPassword);
		this.mConfirmPasswordView = (EditTextPlus) getView().findViewById(R.id.edSignUpConfirmPassword);
		this.mFirstNameView = (EditTextPlus) getView().findViewById(R.id.edSignUpFirstName);
		this.mFirstNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		
		this.mLastNameView = (EditTextPlus) getView().findViewById(R.id.edSignUpLastName);
		this.mMobileView = (EditTextPlus) getView().findViewById(R.id.edSignUpMobile);
		this.mMobileNoPrefixView = (TextView) getView().findViewById(R.id.edSignUpMobilePrefix);
		// The prefix label is filled only when the config is enabled; it is prepended to the typed
		// number during validation in attemptSignUp.
		if(getMobileNoConfig().enable){
			this.mMobileNoPrefixView.setText(getMobileNoConfig().prefix);
		}
		
				
		this.mGenderView = (TextViewPlus) getView().findViewById(R.id.edSignUpGender);
		this.mDOBTextView = (TextViewPlus) getView().findViewById(R.id.edSignUpDOB);
		
		this.txtTitleSignup = (TextView)getView().findViewById(R.id.txtTitleSignup);
		this.txtTerms = (TextView)getView().findViewById(R.id.txtTerms);
		this.mSubmitBtn = (Button) getView().findViewById(R.id.btnSignUpSubmit);
		this.mIsAcceptEmailNotification = (CheckBox) getView().findViewById(R.id.chkSignUpAgreeReceiveInfo);
		
		this.chkEmail = (CheckBox)getView().findViewById(R.id.chkViaEmail);
		this.chkMail = (CheckBox)getView().findViewById(R.id.chkViaMail);
		this.chkSMS = (CheckBox)getView().findViewById(R.id.chkViaSMS);
		
		color=getActivity().getResources().getColor(R.color.black_text_color);
		Gson gson =new Gson();
		// The stored city list is parsed as a JSON string array; when parsing yields null, a
		// single "No Item" entry is used so the spinner always has something to show.
		String[] arrCity=gson.fromJson(Defaults.CITIES.getValue(getActivity()), String[].class);
		if(arrCity!=null){
			SpinnerAdapter adapterCity=new SpinnerAdapter(getActivity(),R.layout.spinner_item,arrCity,color);
			spinnerCity.setAdapter(adapterCity);
		}
		else{
			String[] arrCity1=new String[1];
			arrCity1[0]="No Item";
			SpinnerAdapter adapterCity=new SpinnerAdapter(getActivity(),R.layout.spinner_item,arrCity1,color);
			spinnerCity.setAdapter(adapterCity);
		}
			
		// The district adapter is set only when its list parses; otherwise the spinner keeps no
		// adapter, which does not matter while its row is hidden.
		String[] arrDistrict=gson.fromJson(Defaults.DISTRICTS.getValue(getActivity()), String[].class);
		if(arrDistrict!=null)
		{
			spinnerCity.getSelectedItem().toString();
		
			SpinnerAdapter adapterDistrict=new SpinnerAdapter(getActivity(),R.layout.spinner_item,arrDistrict,color);
			spinnerDistrict.setAdapter(adapterDistrict);
			
		}
		
		// The parsed bank array goes through Utils.addEmptyStringIntoLastItem before the null
		// check, so the check tests that helper's result.
		String[] arrBank=Utils.addEmptyStringIntoLastItem(gson.fromJson(Defaults.BANKS.getValue(getActivity()), String[].class));
		if(arrBank!=null)
		{
			// The getView override gives the closed spinner a transparent background; the
			// drop-down rows keep whatever the base adapter draws. The same override is repeated
			// for the card and income spinners.
			SpinnerDefaultTextAdapter adapterBank=new SpinnerDefaultTextAdapter(getActivity(),R.layout.spinner_item,arrBank,"")
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View view = super.getView(position, convertView, parent);
					view.setBackgroundColor(getResources().getColor(R.color.transparent));
					return view;
				}
			};
			spinnerBank.setAdapter(adapterBank);
			
		}
	
		// The "yes" entry must stay first: requestSignUp treats selected position 0 as owning the
		// card and every other position, including any appended item, as not owning it.
		String[] arrCard= {getString(R.string.OWNSCC_yes),
				getString(R.string.OWNSCC_no)};
		arrCard = Utils.addEmptyStringIntoLastItem(arrCard);
		SpinnerDefaultTextAdapter adapterCard=new SpinnerDefaultTextAdapter(getActivity(),R.layout.spinner_item,arrCard,"")
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				view.setBackgroundColor(getResources().getColor(R.color.transparent));
				return view;
			}
		};
		spinnerCard.setAdapter(adapterCard);
		
		// Monthly income ranges follow the same parse-then-append path as the banks and are
		// skipped when the result is null.
		String[] arrMonthly_Income=Utils.addEmptyStringIntoLastItem(gson.fromJson(Defaults.SALARYRANGES.getValue(getActivity()), String[].class));
		if(arrMonthly_Income!=null){
			SpinnerDefaultTextAdapter adapterMonthly_Income=new SpinnerDefaultTextAdapter(getActivity(),R.layout.spinner_item,arrMonthly_Income,"")
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View view = super.getView(position, convertView, parent);
					view.setBackgroundColor(getResources().getColor(R.color.transparent));
					return view;
				}
			};
			spinnerMonthlyIncome.setAdapter(adapterMonthly_Income);
		}
	
		Log.i("keys : ", "city : "+Defaults.CITIES.getValue(getActivity()) + "districts : "+Defaults.DISTRICTS.getValue(getActivity()) + " BANKS : "+Defaults.BANKS.getValue(getActivity()) +"SALARYRANGES : "+Defaults.SALARYRANGES.getValue(getActivity() ) );

		
		setRewardsColor();
		// On finger-up the touch point is mapped to a character offset through the text's Layout,
		// and an offset strictly between the reward bounds opens the rewards page. With the
		// starting bounds 71 and 78, only offsets 72 to 77 react.
		txtTitleSignup.setOnTouchListener( new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) 
			{
				switch (motionEvent.getAction()) 
				{
				case MotionEvent.ACTION_UP:
					TextView widget = (TextView) view;
					Layout layout = widget.getLayout();
					int x = (int) motionEvent.getX();
					int y = (int) motionEvent.getY();
					// The layout is null until the text view has been measured and drawn, so taps
					// before that do nothing.
					if (layout != null) 
					{
						int line = layout.getLineForVertical(y);
						int offset = layout.getOffsetForHorizontal(line, x);							
						if(getActivity()!=null)
						{
							currentLanggue = SLocale.getLanguage(getActivity());				
						}
						
						if (INDEX_STR_REWARD_START<offset&&offset<INDEX_STR_REWARD_END) 
						{
							SignUpFragment.this.changeFragment(getString(R.string.rewards_all_lower_text),Defaults.REWARDS_PROGRAM_URL.getValue(getActivity()));
							Log.v("index", "Rewards");
						}
					}
					break;
				}
				// Returning true consumes every touch on the title, including down and move
				// events.
				return true;
			}
		});

		// Must run before any tap is handled, because it computes the term and policy bounds the
		// listener below compares against.
		setTermsColor();
		
		txtTerms.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_UP:
					TextView widget = (TextView) v;
					Layout layout = widget.getLayout();
					int x = (int) event.getX();
					int y = (int) event.getY();

					if (layout != null) 
					{
						int line = layout.getLineForVertical(y);
						int offset = layout.getOffsetForHorizontal(line, x);
						// The two checks are independent ifs, so a tap is tested against both
						// ranges; with non-overlapping words at most one page opens.
						if (INDEX_STR_TERM_START<offset&&offset<INDEX_STR_TERM_END)
						
						{
							SignUpFragment.this.changeFragment(getString(R.string.terms),Defaults.TERMS_OF_USE_URL.getValue(getActivity()));
							Log.v("index", "Terms");
						}
						if (INDEX_STR_POLICY_START<offset&&offset<INDEX_STR_POLICY_END) 
						{
							SignUpFragment.this.changeFragment(getString(R.string.privacy),Defaults.PRIVACY_URL.getValue(getActivity()));
							Log.v("index", "Privacy");
						}
					}
					break;
				}
				return true;
			}
		});
		scrollMain=(ScrollViewPlus) getView().findViewById(R.id.scrollSingUp);
		scrollMain.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the scroll area moves focus to the container; returning false still
				// lets the scroll view scroll.
				if(llContainers.isFocused()==false)
				{
					llContainers.requestFocus();
				}
				return false;
			}
		});
		this.mDOBTextView.setClickable(true);
		// No keyboard input type, so the date can only be set through the picker dialog.
		this.mDOBTextView.setInputType(InputType.TYPE_NULL);
		this.mDOBTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
            @SuppressLint("NewApi")
			public void onClick(View v)
			{
				// The month argument is zero-based, so the dialog opens on the second month of
				// 1980.
				DatePickerDialog dpd = new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						// monthOfYear is zero-based, hence the +1. Picking 5 March 2000 gives
						// monthOfYear 2, the text "05-03-2000", and after parsing and reformatting
						// "05/03/2000" in the field.
						String str = String.format(Locale.getDefault(), "%02d-%02d-%04d", dayOfMonth,(monthOfYear+1),year);
						SimpleDateFormat sd = null;
						Date dob = null;
						String strFormated = str;
						// If parsing fails, mDOB becomes null and the dash-separated text is shown
						// unchanged.
						try
						{
							sd = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
							dob = sd.parse(str);
							sd = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
							strFormated = sd.format(dob);
						}
						catch (ParseException e)
						{
						}
						
						SignUpFragment.this.mDOB = dob;
						SignUpFragment.this.mDOBTextView.setText(strFormated);
					}
				} , 1980/* year */, 1/* month */, 1/* date */);
				// Limits the picker to dates at least 13 years before today; if setting the limit
				// throws, the error is logged and the dialog is shown without it.
				try {
					DatePicker dp = dpd.getDatePicker();
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.YEAR, -13);
					dp.setMaxDate(cal.getTimeInMillis());
					
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
				dpd.show();
			}
		});
		
		this.mSubmitBtn.setOnClickListener(this);
		
		this.mGenderView.setClickable(true);
		this.mGenderView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hide the keyboard
				SignUpFragment.this.hideKeyboard();
				// The positive button sets the localized male label and the negative one the
				// female label; attemptSignUp turns these labels into the values the request
				// expects.
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.select_gender_text)).setPositiveButton(getString(R.string.male_text), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SignUpFragment.this.mGenderView.setText(getString(R.string.male_text));
					}
				})
				.setNegativeButton(getString(R.string.female_text), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SignUpFragment.this.mGenderView.setText(getString(R.string.female_text));
					}
				}).show();
			}
		});
		
		// The menu type taken from the arguments under this key is only logged here.
		Constants.MenuType requestedType=Constants.MenuType.detachFrom(getArguments(), "PENDING_REQUESTED_MENUTYPE");
		LOG.debug("signup requestedType: "+requestedType);
	}
	
	/**
	 * Resolves the mobile rules in order: the cached object, then the JSON in Defaults, then a
	 * built-in JSON when that value is null or empty, then hard-coded values when parsing throws
	 * or yields null. The outcome is cached, so later changes to the stored JSON are not seen by
	 * this fragment.
	 */
	private MobileNoConfig getMobileNoConfig(){
		MobileNoConfig result = null;
		
		if(mobileNoConfig!=null){
			result = mobileNoConfig;
			
		}else{
			String config = Constants.Defaults.MOBILE_NO_CONFIG_JSON.getValue(getActivity());
			if(config == null || config.length() == 0){
				// use default
				config = "{\"enable\":true,\"prefix\":\"08\",\"onlyForDisplay\":true,\"maxChars\":12,\"minChars\":11}";
			}
			try{
				Gson gson =new Gson();
				// Gson fills fields by name, so a key missing from the JSON leaves that field at
				// false, 0 or null.
				result = gson.fromJson(config, MobileNoConfig.class);
			}catch (Exception e) {
			}
			
			if(result == null){
				result = new MobileNoConfig();
				result.enable = true;
				result.prefix = "08";
				result.onlyForDisplay = true;
				result.maxChars = 12;
				result.minChars = 11;
			}
			
			mobileNoConfig = result;
		}
		
		return result;
	}
	
	
	/**
	 * Opens WebviewFragment with the URL and title under the keys "weburl" and "title", using
	 * request code 0.
	 */
	private void changeFragment(String title ,String urlWebView)
	{
		Bundle data=new Bundle();
		data.putString("weburl", urlWebView);
		data.putString("title", title);
		MimelorFragmentActivity.fireFragmentIntentForResult(SignUpFragment.this, WebviewFragment.class, data, 0);
	}
	/**
	 * Finds the localized terms and policy words in the terms text by comparing in lower case, so
	 * the match ignores case. Each end bound is start plus word length: a word found at offset 19
	 * with length 5 gives end 24. Each found word is colored with the mall color, and a word that
	 * is not found gets no span.
	 */
	private void setTermsColor()
	{
		Spannable wordtoSpan = new SpannableString(txtTerms.getText().toString());
		SLocale.getLanguage(getActivity());		
		String termString=getString(R.string.terms).toLowerCase();
		INDEX_STR_TERM_START=txtTerms.getText().toString().toLowerCase().indexOf(termString);
		INDEX_STR_TERM_END=INDEX_STR_TERM_START+termString.length();
		String policyText=getString(R.string.sign_up_policy_text).toLowerCase();
		INDEX_STR_POLICY_START=txtTerms.getText().toString().toLowerCase().indexOf(policyText);
		INDEX_STR_POLICY_END=INDEX_STR_POLICY_START+policyText.length();
		
		if(INDEX_STR_TERM_START!=-1)
		{
			wordtoSpan.setSpan(new ForegroundColorSpan(Utils.getMallColor()), INDEX_STR_TERM_START, INDEX_STR_TERM_END, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if(INDEX_STR_POLICY_START!=-1)
		{
			wordtoSpan.setSpan(new ForegroundColorSpan(Utils.getMallColor()), INDEX_STR_POLICY_START, INDEX_STR_POLICY_END, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		txtTerms.setText(wordtoSpan);	
	}
	private void setRewardsColor()
	{
	}
	@Override
	protected void loadView()
	{
		// Sets the screen title from the sign-up string resource.
		setTitle(this.getActivity().getResources().getString(R.string.signin_sign_up_text));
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
	 * Checks if is valid mobile number.
	 *
	 * @param number the number
	 * @return true, if is valid mobile number
	 */
	public static boolean isValidMobileNumber(String number)
	{
		if(number == null) {
			return false;
		}
		else {
			for (int i=0; i<number.length(); i++) {
				char c = number.charAt(i);
				if(Character.isDigit(c)==false && c!='+' && c!='-') {
					return false;
				}
			}
		}
		
		return true;
	}
	

	/**
	 * Reads every field into the m-prefixed members, validates them in a fixed order, then either
	 * shows the first failure in an alert or, when online, sends the request. The method does
	 * nothing while a request is pending.
	 */
	private void attemptSignUp()
	{
		if (this.mAuthTask != null)
		{
			return;
		}

		this.mEmail = this.mEmailView.getText().toString();
		this.mPassword = this.mPasswordView.getText().toString();
		this.mConfirmPassword = this.mConfirmPasswordView.getText().toString();
		this.mFirstName = this.mFirstNameView.getText().toString();
		// The typed number without prefix is kept so it can be sent instead when the prefix is
		// only for display.
		String mobileNoWithoutPrefix = this.mMobileView.getText().toString();
		this.mMobile= this.mMobileView.getText().toString();
		// Length checks below run on the prefixed number. With prefix "08", minChars 11 and
		// maxChars 12, the user must type 9 or 10 characters.
		if(getMobileNoConfig().enable && getMobileNoConfig().prefix!=null && getMobileNoConfig().prefix.length()>0){
			this.mMobile= getMobileNoConfig().prefix+mMobile;
		}
		String language = SLocale.getLanguage(getActivity());
		
		this.mGender = this.mGenderView.getText().toString();
		// For the in_ID language the localized label becomes the English word requestSignUp
		// matches; any text other than the male label, including an empty field, becomes "Female".
		if ("in_ID".equalsIgnoreCase(language))
		{
			this.mGender = (this.mGender.equals(getString(R.string.male_text))) ? "Male" : "Female";
		}

		// Starts as cancelled; only the final else of the chain below clears it.
		boolean cancel = true;
		
		String popupTitle = Defaults.APP_NAME.getValue(getActivity());
		String popupMessage = "";
		// Each branch only sets the message, so the first check that fails decides what the user
		// sees.
		if (TextUtils.isEmpty(this.mEmail) && TextUtils.isEmpty(this.mPassword) && TextUtils.isEmpty(this.mFirstName) && TextUtils.isEmpty(this.mFirstName))
		{
			popupMessage = Defaults.MSG_COMPLETE_ALL_MANDATORY_FIELDS.getValue(getActivity());
		}
		else if (TextUtils.isEmpty(this.mFirstName)) 
		{
			popupMessage = Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.first_name_field_text));
		} 
		else if (TextUtils.isEmpty(this.mFirstName)) {
			popupMessage = Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.last_name_field_text));
		} 
		else if (TextUtils.isEmpty(this.mEmail)) { //Email is empty
			popupMessage = Defaults.MSG_ENTER_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.your_password_text));
		} 
		else if (!this.mEmail.contains("@") || !this.mEmail.contains(".")) // Email-id format is invalid
		{	
			popupMessage = Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.email_format_text));
		} 
		else if (TextUtils.isEmpty(this.mPassword)) // Password is blank
		{
			popupMessage = Defaults.MSG_ENTER_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.password_field_text));
		} 
		else if (this.mPassword.length() < 4) // Password is less than 4 characters
		{
			popupMessage = Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.password_text));
		} 
		else if (!this.mPassword.equals(this.mConfirmPassword)) // Passwords do not match
		{
			popupMessage = Defaults.MSG_PASSWORDS_DO_NOT_MATCH.getValue(getActivity());
		}
		else if (this.mMobile == null || this.mMobile.length() < getMobileNoConfig().minChars || this.mMobile.length() > getMobileNoConfig().maxChars || !isValidMobileNumber(this.mMobile)) // Invalid Mobile No
		{
			popupMessage = Defaults.ERROR_MSG_INVALID_MOBILE_NO.getValue(getActivity());
			// Falls back to the generic message when no dedicated invalid-mobile message is
			// configured.
			if (popupMessage==null || popupMessage.length()==0) {
				popupMessage = Defaults.MSG_ENTER_VALID_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.invalid_phone_number_text));
			}
		} 
		else 
		{
			cancel = false;
		}

		

		// Club id and club password are checked only when the member box is ticked and all earlier
		// checks passed.
		if (!cancel && this.mCheckboxIsMember.isChecked())
		{
			this.mClubId = this.mClubIdTextView.getText().toString();
			this.mClubPassword = this.mClubPasswordTextView.getText().toString();

			if (TextUtils.isEmpty(this.mClubId))
			{
				popupMessage =  Defaults.MSG_ENTER_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.club_account_id_text));
				cancel = true;
			}
			else if (TextUtils.isEmpty(this.mClubPassword))
			{

				popupMessage =  Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.club_account_password_text));
				cancel = true;
			}
		}
		// The national ID is optional: it is checked for letters and digits only when something
		// was typed.
		if (!cancel&&!edNationalID.getText().toString().isEmpty()) {
			
			if (!Utils.validateAlphabetAndNumericOnly(edNationalID.getText().toString())) {
				popupMessage=Defaults.MSG_ENTER_VALID_INFORMATION.getValue(getActivity()).replace("***fieldname***", getString(R.string.National_ID));
				cancel=true;
				
			}
		}

		if (cancel)
		{
			Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
		}
		else
		{
			// The request is sent only when Utils.showAlertIfNoInternet returns true.
			if (Utils.showAlertIfNoInternet(this.getActivity()))
			{
				this.hideKeyboard();
				
				// Validation used the prefixed number, but when the prefix is display-only the raw
				// typed digits are what gets sent.
				if (getMobileNoConfig().enable && getMobileNoConfig().onlyForDisplay) {
					this.mMobile = mobileNoWithoutPrefix;
				}
				
				this.requestSignUp();
			}
		}
	}

	/**
	 * Builds the request from the fields attemptSignUp already read and validated. mGender here is
	 * the field's text, possibly remapped, so it is never null. Matching is case-insensitive, and
	 * any text other than "male" or "female" gives UNDEFINED.
	 */
	void requestSignUp()
	{
		SUser.Gender gender = SUser.Gender.UNDEFINED;
		if (this.mGender.toLowerCase().equalsIgnoreCase("female")) {
			gender = SUser.Gender.FEMALE;
		} else if (this.mGender.toLowerCase().equalsIgnoreCase("male")) {
			gender = SUser.Gender.MALE;
		}
		
			
			
			this.mClubId = this.mClubIdTextView.getText().toString();
			
			// City and bank fall back to empty strings when their spinners have no selection.
			String city="";
			if(spinnerCity!=null && spinnerCity.getSelectedItem()!=null) {
				city = spinnerCity.getSelectedItem().toString();
			}
			
			String district="";
			
			String bank="";
			if(spinnerBank!=null && spinnerBank.getSelectedItem()!=null) {
				bank =spinnerBank.getSelectedItem().toString();
			}
			
			Boolean ownscc=false;
			// Position 0 is the "yes" entry placed first in initializeView.
			if(spinnerCard.getSelectedItemPosition()==0) {
				ownscc =true;
			}
			
			String monthlyincome= spinnerMonthlyIncome.getSelectedItem().toString();
			
			String streetname="";
			String unitno="";
			
			// Extra profile fields go in a string-keyed map; district, street name and unit number
			// are always empty, and the national ID is sent under "accountid".
			Map<String, Object> extraInfo = new HashMap<String, Object>();
			extraInfo.put("city", city);
			extraInfo.put("district", district);
			extraInfo.put("bank", bank);
			extraInfo.put("ownscc", ownscc);
			extraInfo.put("monthlyincome", monthlyincome);
			extraInfo.put("streetname", streetname);
			extraInfo.put("unitno", unitno);
			extraInfo.put("accountid", edNationalID.getText().toString());
			
		
			// Storing the task arms the re-entry guard in attemptSignUp. This fragment is passed
			// as the listener, so onStartRequest and onCompleteRequest receive the outcome.
			this.mAuthTask =		getClientDataManager().requestCreateUserAndSignIn(getActivity(), this.mEmail, this.mPassword, SUser.AccountType.EMAIL, this.mFirstName,
					"", gender, this.mDOB, this.mMobile, null, null, this.mIsAcceptEmailNotification.isChecked(), chkSMS.isChecked(), chkEmail.isChecked(), chkMail.isChecked(),extraInfo, this);
			
		
	}

	/**
	 * Only the submit button is handled. Sign-up proceeds only when the agreement box is ticked;
	 * otherwise an alert with a dismiss button explains why.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == this.mSubmitBtn)
		{
			if (this.mIsAcceptEmailNotification.isChecked())
				this.attemptSignUp();
			else
				Utils.showAlertDialog(false, getActivity(), Defaults.APP_NAME.getValue(getActivity()), Defaults.MSG_ERROR_TERMS_SIGNUP.getValue(getActivity()), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Cancels a pending request and drops the reference before the base teardown runs.
	 */
	@Override
	public void onDestroy()
	{
		if (this.mAuthTask != null)
		{
			this.mAuthTask.cancel(true);
			this.mAuthTask = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// A tracking failure is only logged, so starting the fragment is not interrupted.
		try {
			TrackingUtils.trackViewName(getActivity(), "Sign up");
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}
	
	@Override
	public void onStartRequest()
	{
		this.showLoadingView();
	}
	
	/**
	 * Clearing mAuthTask first lets the user submit again after a failure. On success the wallets
	 * are fetched before the welcome dialog appears; otherwise the response, which may be null, is
	 * handed to the alert helper.
	 */
	@Override
	public void onCompleteRequest(SRequest.Response response)
	{
		this.hideLoadingView();
		this.mAuthTask = null;
		
		if (response !=null && response.success)
		{
			SClientManager.getInstance().requestUserWallets(getActivity(), new SClientManager.GetWalletListner() 
			{
				@Override
				public void onStartRequest()
				{
					SignUpFragment.this.showLoadingView();
				}
				
				@Override
				public void onCompleteRequest(ArrayList<SUser.Wallet> wallets)
				{
					SignUpFragment.this.hideLoadingView();
					// The first-time sign-up message is preferred, and the generic success message
					// is used when it is empty.
					String message = Defaults.MSG_SIGN_UP_FIRST_TIME.getValue(getActivity());
					
					if (TextUtils.isEmpty(message)) {
						message = Defaults.SIGN_UP_SUCCESS_MSG.getValue(getActivity());
					}
					
					// The welcome title is formatted with the app name.
					String welcomeTitle = String.format(getString(R.string.sign_up_welcome_text), getString(R.string.app_name));
					Utils.showAlertDialog(getActivity(), welcomeTitle, message, 
							new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Confirming the welcome dialog opens the home screen on the featured
							// menu.
							MimelorHomeActivity.fireHomeScreenIntent(getActivity(), Constants.MenuType.FEATURED,null);
						}
					});
				}
			});
		}
		else
		{		
			Utils.showAlertDialog(getActivity(), response);
		}
	}
	
	private void reloadUIForClub313Member()
	{

	}
	
	/**
	 * Reacts only to the member checkbox; other buttons are ignored.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView == this.mCheckboxIsMember) {
			this.reloadUIForClub313Member();
		}
	}
	/**
	 * Compares the input, with spaces removed and upper-cased, against five localized names that
	 * are only trimmed and upper-cased. " ab c " becomes "ABC" before comparing. Null or empty
	 * input gives false.
	 */
	private boolean checkIsHCMCity(String input)
	{
		if (input == null || input.isEmpty()) {
			return false;
		}
		String key1 = getString(R.string.hcm_text).toUpperCase().trim();
		String key2 = getString(R.string.hcm_full_text).toUpperCase().trim();
		String key3 = getString(R.string.hcm_city_text).toUpperCase().trim();
		String key4 = getString(R.string.tp_hcm_full_text).toUpperCase().trim();
		String key5 = getString(R.string.tp_hcm_text).toUpperCase().trim();
		
		String temp = input.trim().replace(" ", "");
		temp = temp.toUpperCase();
		
		
		if (temp.equals(key1) || temp.equals(key2) || temp.equals(key3) 
				|| temp.equals(key4) || temp.equals(key5)) {
			return true;
		}
		
		return false;
	}
	/**
	 * A spinner adapter that inflates a fresh row for every position and colors its text with the
	 * mall color.
	 */
	private class SpinnerInfoOptionAdapter extends ArrayAdapter<String>
	{
		public boolean isShownDefaultText = false;
		String[] arrOutlets;
		private String mDefaultText;
		Context mContext;

		public SpinnerInfoOptionAdapter(Context ctx, int txtViewResourceId, String[] objects, String defaultText)
		{
			super(ctx, txtViewResourceId, objects);
			mContext = ctx;
			arrOutlets = objects;
			mDefaultText = defaultText;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent, true);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent, false);
		}

		public View getCustomView(int position, View convertView, ViewGroup parent, boolean isGetView)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout llContainers = (LinearLayout) inflater.inflate(R.layout.spinner_item, parent, false);

			TextView tvOutletName = (TextView) llContainers.findViewById(R.id.tvSpinnerItem);
			
			tvOutletName.setTextColor(Utils.getMallColor());
			
			tvOutletName.setText(arrOutlets[position]);

			// Only the closed spinner view gets a white background and a hidden divider; drop-down
			// rows keep the layout's defaults.
			if (isGetView) {
				llContainers.setBackgroundResource(R.color.white);
				FrameLayout view=(FrameLayout) llContainers.findViewById(R.id.flSpinnerDivider);
				view.setVisibility(View.GONE);
			}

			return llContainers;
		}
	}

	/**
	 * Target of the Gson parse in getMobileNoConfig, so field names must match the JSON keys.
	 * minChars and maxChars bound the length of the number including its prefix, and
	 * onlyForDisplay decides whether the prefix is sent.
	 */
	static class MobileNoConfig{
		boolean enable;
		String prefix;
		boolean onlyForDisplay;
		int maxChars, minChars;
		
	}
	
}
