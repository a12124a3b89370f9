/*
 * Sign-in screen that offers email/password login, Facebook login, sign-up and forgot-password.
 * Both login paths fill the shared mEmail, mPassword and name fields and start a request through
 * getClientDataManager(). The returned task is kept in mAuthTask, so only one request runs at a
 * time. Results come back through onCompleteRequest, which greets an email the first time it signs
 * in, loads the user's wallets and then calls performPendingRequestedOperation to close the screen
 * or open a home menu. The Facebook flow relies on onActivityResult passing every result to the
 * static callbackmanager created in initializeView.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.model.SUser;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigninFragment extends MimelorFragment implements View.OnClickListener, SRequest.AsyncTaskListner
{
    /**
     * Task of the sign-in request in flight; while non-null, new attempts are ignored. It is
     * cleared in onCompleteRequest and cancelled in onDestroy.
     */
    private SRequest.AsyncTask mAuthTask;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;

    private Button mSignInBtn;
    private Button mFacebookSignInBtn;
    private Button mSignUpBtn;
    private Button mForgotPassBtn;
    
    /**
     * Static, so it is replaced each time the view is initialized; onActivityResult must pass
     * results to it for the callback registered in requestFBMe to fire.
     */
    public static CallbackManager callbackmanager;
    private Logger LOG = LoggerFactory.getLogger(getClass());
    // Values for email and password at the time of the login attempt.
    private String mEmail;
    private String mPassword;
    private String mFirstName;
    private String mLastName;
    /**
     * Gender and birth date are only filled from the Facebook profile; the email login path leaves
     * them as they were.
     */
    private SUser.Gender mGender;
    private Date mDob;

    public SigninFragment()
    {
	super(R.layout.sign_in);
    }

    @Override
    protected void onChangeLocation()
    {
	// The button may not be looked up yet if this runs before initializeView, so it is fetched
	// here when missing.
	if (mSignInBtn == null)
	{
	    mSignInBtn = ((Button) getView().findViewById(R.id.signinBtn));
	}

	// Assumes the button background is a GradientDrawable, or the cast fails; setting its colour
	// keeps the shape while applying the mall colour.
	final GradientDrawable drawable = (GradientDrawable) mSignInBtn.getBackground();
	drawable.setColor(Utils.getMallColor());
	super.onChangeLocation();
    }

    @Override
    protected void initializeView()
    {
	this.mEmailView = (EditText)getView().findViewById(R.id.tvSignInEmail);
	try
	{
	    // A failure to colour the root view is only logged, so the rest of the view setup still
	    // runs.
	    getView().getRootView().setBackgroundColor(getResources().getColor(R.color.listing_bg));
	}
	catch (Exception ex)
	{
	    Utils.printException(ex, LOG);
	}
	this.mPasswordView = (EditText)getView().findViewById(R.id.passwordEditText);

	this.mSignInBtn = ((Button) getView().findViewById(R.id.signinBtn));
	this.mFacebookSignInBtn = ((Button) getView().findViewById(R.id.signinWithFacebookBtn));
	this.mSignUpBtn = ((Button) getView().findViewById(R.id.signupBtn));
	this.mForgotPassBtn = ((Button) getView().findViewById(R.id.forgotPasswordBtn));
	
	this.mSignInBtn.setOnClickListener(this);
	this.mFacebookSignInBtn.setOnClickListener(this);
	this.mSignUpBtn.setOnClickListener(this);
	this.mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
	{
	    @Override
	    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
	    {
		boolean isHandled = false;
		// IME_NULL is reported for the Enter key rather than a labelled action, so pressing Enter
		// in the password field submits like the sign-in button.
		if (id == EditorInfo.IME_NULL) {
		    attemptLogin();
		    isHandled = true;
		}
		return isHandled;
	    }
	});
	this.mSignInBtn.setOnClickListener(this);
	this.mFacebookSignInBtn.setOnClickListener(this);
	this.mSignUpBtn.setOnClickListener(this);

	mForgotPassBtn.setOnClickListener(new View.OnClickListener(){

	    @Override
	    public void onClick(View v)
	    {
		MimelorFragmentActivity.fireFragmentIntent(getActivity(), ForgotPasswordFragment.class, null);
	    }
	});

	TextView areaTextViewTag = ((TextView) getView().findViewById(R.id.releaseVerStrEditText));
	areaTextViewTag.setText(Utils.getAppVersionNo(getActivity()));
	
	// Created here, before any Facebook login can start, so requestFBMe and onActivityResult have
	// a manager to use.
	callbackmanager = CallbackManager.Factory.create();
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired()
    {
	return true;
    }

    @Override
    protected void loadContentInBackground()
    {
    }

    @Override
    protected void loadView()
    {
	this.setTitle(getActivity().getResources().getString(R.string.signin_signin_text));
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
	if (v == this.mSignInBtn)
	{
	    signinBtnCallback();
	}
	else if (v == this.mFacebookSignInBtn)
	{
	    facebookSigninBtnCallback();
	}
	else if (v == this.mSignUpBtn)
	{
	    // Sign-up only opens when a connection is available; otherwise the helper shows its own
	    // error.
	    if (Utils.showInternetConnectionErrorIfnoInternet(getActivity()))
	    {
		signUpBtnCallback();
	    }
	}
    }

    public void attemptLogin()
    {
	// Returns silently while a previous request is still running or when there is no connection.
	if ((this.mAuthTask != null) || (!Utils.showInternetConnectionErrorIfnoInternet(getActivity()))) {
	    return;
	}
	
	this.mEmail = this.mEmailView.getText().toString();
	this.mPassword = this.mPasswordView.getText().toString();
	// Clearing the names marks this as a plain email login, unlike attemptFacebookSignin, which
	// fills them.
	this.mFirstName = null;
	this.mLastName = null;

	boolean cancel = false;
	String popupTitle = Constants.Defaults.APP_NAME.getValue(getActivity());
	String popupMessage = "";

	// Checks run in order and only the first failure is reported. For example, "user@mail" passes
	// the empty check but lacks a ".", so the message names the email format field.
	if ((TextUtils.isEmpty(this.mEmail)) || (TextUtils.isEmpty(this.mPassword)))
	{
	    String message = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
	    // The template's ***fieldname*** placeholder is replaced by the localized name of the
	    // failing field.
	    popupMessage = message.replace("***fieldname***", getString(R.string.email_or_password_text));
	    cancel = true;
	}
	else if ((!this.mEmail.contains("@")) || (!this.mEmail.contains(".")))
	{
	    String message = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
	    popupMessage = message.replace("***fieldname***", getString(R.string.email_format_text));
	    cancel = true;
	}
	else if (this.mPassword.length() < 2)
	{
	    String message = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
	    popupMessage = message.replace("***fieldname***", getString(R.string.password_text));
	    cancel = true;
	}
	if (cancel)
	{
	    Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
	}
	else
	{
	    // Connectivity is checked again just before sending; with no connection the helper shows
	    // its alert and nothing is sent.
	    if (!Utils.showAlertIfNoInternet(getActivity())) {
		return;
	    }
	    hideKeyboard();
	    
	    
	    // The returned task is kept so repeated taps are ignored until onCompleteRequest clears
	    // it.
	    mAuthTask = getClientDataManager().requestSignIn(getActivity(),this.mEmail, this.mPassword, this);
	}
    }

    private void signinBtnCallback()
    {
	attemptLogin();
    }
    
    private void facebookSigninBtnCallback()
    {
	if (!Utils.showInternetConnectionErrorIfnoInternet(getActivity())){
	    return;
	}
	signInWithFacebook();
    }
    
    private void signInWithFacebook(){
	LOG.debug("signInWithFacebook()");
	// Looks up the Facebook application id from the app's metadata before login; the returned
	// value is not used here.
	Utility.getMetadataApplicationId(getActivity().getBaseContext());
	requestFBMe();
    }
    
    private void requestFBMe(){
	LOG.debug("GraphUserCallback requesting me");
	    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","email","user_birthday"));
	    LoginManager.getInstance().registerCallback(callbackmanager, new FacebookCallback<LoginResult>(){

		@Override
		public void onSuccess(LoginResult loginResult) {
System.out.println("Success");
			// On login success, a Graph "me" request fetches the profile fields set below and runs
			// asynchronously.
			GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
	                    @Override
	                    public void onCompleted(JSONObject json, GraphResponse graphResponse) {
	                        if (graphResponse.getError() != null) {
	                            // handle error
	                        	
	                        	System.out.println("ERROR");
	                        	Utils.showAlertDialog(getActivity(), getString(R.string.error_title), null);
	                        } else {
	                        	System.out.println("Success");
	                        	try {

	                        		String jsonresult = String.valueOf(json);
	                        		System.out.println("JSON Result"+jsonresult);

	                        		HashMap<String, String> fbInfo = convertToHashMap(json);
        		    			    // A missing email comes back as "" from getValueFromJSON, so
        		    			    // this throw jumps to the catch and shows the missing-email
        		    			    // dialog instead of signing in.
        		    			    if (fbInfo.get("email").length() == 0) throw new Exception();
        		    			    attemptFacebookSignin(fbInfo.get("email"), fbInfo.get("first_name"), fbInfo.get("last_name"), fbInfo.get("gender"), fbInfo.get("birthday"));

        		    			    
    		    			    } catch (Exception e) {
    		    			    	new AlertDialog.Builder(SigninFragment.this.getActivity()).setTitle(R.string.error_login_facebook_missing_email_title).setMessage(R.string.error_login_facebook_missing_email_msg).setCancelable(false)
    		    			    	    .setPositiveButton(R.string.error_login_facebook_missing_email_ok_button, new DialogInterface.OnClickListener() {
    		    			    		@Override
    		    			    		public void onClick(DialogInterface dialog, int which) {
    		    			    		    dialog.dismiss();
    		    			    		}
    		    			    	      })
    		    			    	    .show();
    		    			    }
	                        }
	                    }
	                 });
	            Bundle parameters = new Bundle();
	            // Only these profile fields are requested; any other key is absent from the JSON
	            // and maps to "" in convertToHashMap.
	            parameters.putString("fields", "email,name,last_name,first_name,gender, birthday");
	            request.setParameters(parameters);
	            request.executeAsync();
		}

		@Override
		public void onCancel() {
			LOG.debug("Facebook login cancel");
		}

		@Override
		public void onError(FacebookException error) {
			LOG.debug(error.getMessage());
		}
		
	    });
    }
    
    /**
     * Copies the five profile fields used for sign-in; an absent key maps to "" rather than null,
     * so callers can call length() on every value.
     */
    private HashMap< String, String > convertToHashMap(JSONObject json )
    {
    	HashMap< String, String > fbData = new HashMap< String, String >();
    	
    	fbData.put("email", getValueFromJSON(json, "email"));    
    	fbData.put("first_name", getValueFromJSON(json, "first_name"));    
    	fbData.put("last_name", getValueFromJSON(json, "last_name"));    
    	fbData.put("gender", getValueFromJSON(json, "gender"));    
    	fbData.put("birthday", getValueFromJSON(json, "birthday"));    
    	return fbData;
    }
    
    /**
     * Returns "" when the object is null or lacks the key, otherwise the value as a string.
     */
    private String getValueFromJSON(JSONObject json, String key )
    {
	    String result = "";
	    if (json != null && json.has(key))  
	    {
	    	result = json.optString(key, "");
	    }
	    return result;
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
    	// For an OK result with request code 1113, the activity closes with RESULT_OK. A true club
    	// sign-in flag in the returned extras is copied into its own intent; data and its extras
    	// must not be null here.
    	if (resultCode == Activity.RESULT_OK && requestCode == 1113)
	{   
    		final Intent intent = getActivity().getIntent();
    		
    		if(data.getExtras().containsKey("SignUpFragment:ClubSignIn")){
    			final boolean isSignInToClub = data.getExtras().getBoolean("SignUpFragment:ClubSignIn");
    			if(isSignInToClub ){
    				intent.putExtra("SignUpFragment:ClubSignIn", isSignInToClub);
    			}
    		}
    		
    		getActivity().setResult(Activity.RESULT_OK, intent);
    		getActivity().finish();
    		
	}
	
	// After the profile editor returns from a Facebook sign-in, the pending operation (finish or
	// go home) runs, whatever the result code.
	if (requestCode == EditProfileFragment.CALL_EDIT_PROFILE_FOR_FACEBOOK_SIGN_IN)
	{
	    performPendingRequestedOperation(getActivity(), getArguments());
	}
	
	// Every result is passed on so the Facebook SDK can deliver its login outcome to the
	// registered callback.
	callbackmanager.onActivityResult(requestCode, resultCode, data);
    }
    
    private void attemptFacebookSignin(final String email, final String fName, final String lName, final String gender, final String birthday){
	// Does nothing while another sign-in request is running.
	if (mAuthTask == null){
	    LOG.debug("FB acc email: "+mEmail+", firstName: "+mFirstName+", lastName: "+mLastName+", gender: "+mGender);
	    LOG.debug("signInFacebook(String email, String fName, String lName)");
	    // Any existing session is signed out before the Facebook sign-in request starts.
	    getClientDataManager().signOut(getActivity());
	    // An error is shown when both email and first name are missing.
	    if ((email == null && fName == null) || (email.length() <= 0 && fName.length() <= 0)){
		      Utils.showAlertDialog(getActivity(), getString(R.string.error_title), null);
	    }else{
		this.mEmail = email;
		this.mPassword = email;
		this.mFirstName = fName;
		this.mLastName = lName;
		this.mGender = SUser.Gender.UNDEFINED;
		// Birthday is expected as month/day/year, e.g. "04/23/1990". An unparseable value such as
		// "" sets mDob to null, and a null birthday leaves the previous mDob.
		String pattern = "MM/dd/yyyy";
		SimpleDateFormat formater = new SimpleDateFormat(pattern, Locale.getDefault());
		if (birthday!=null){
		    try {
			this.mDob = formater.parse(birthday);
		    } catch (Exception e) {
			this.mDob = null; 
		    }
		}
		
		if (gender!=null){
		    // "female" is checked first because it contains "male"; any other value leaves
		    // UNDEFINED.
		    if(gender.toLowerCase(Locale.getDefault()).contains("female")){
			this.mGender = SUser.Gender.FEMALE;
	    	    }else if(gender.toLowerCase(Locale.getDefault()).contains("male")){
	    		this.mGender = SUser.Gender.MALE;
	    	    }	    
		}
		// The returned task is stored as in attemptLogin, and the outcome arrives through
		// onCompleteRequest, where the Facebook email is checked against the first-time list.
		this.mAuthTask = getClientDataManager().requestFacebookSignInSynchronously(getActivity(), this.mEmail, this.mFirstName, this.mLastName, this.mGender, this.mDob, null, this);
	    }  
	}
    }
    
    private void signUpBtnCallback()
    {
	Bundle bundle= null;
	// The pending menu type decides whether the current arguments are passed on to sign-up;
	// getArguments() must not be null here.
	final Constants.MenuType menuType = Constants.MenuType.detachFrom(getArguments(), "PENDING_REQUESTED_MENUTYPE");

		if( menuType != null && menuType != Constants.MenuType.NONE)
		{
			bundle = getArguments();
			
		}
		
		// When the key is present, sign-up opens for a result with a new bundle holding only that
		// flag, replacing any arguments passed on above.
		if( getArguments().containsKey("RewardDetailsFragment:GetNowCallbacks")){
			bundle = new Bundle();
			bundle.putBoolean("RewardDetailsFragment:GetNowCallbacks", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, SignUpFragment.class, bundle, SignUpFragment.SIGN_UP_CALL_REQUEST_CODE);
		    
		}else{
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), SignUpFragment.class, bundle);
		}
    }
    
	/**
	 * Static so other screens can run the same post-login step; argus must not be null when
	 * activity is given. It broadcasts the login change, then either finishes (with RESULT_OK when
	 * REQUEST_RESULT is set) or opens the home screen on the pending menu type, falling back to
	 * FEATURED when that type is NONE.
	 */
	public static void performPendingRequestedOperation(final Activity activity,final Bundle argus)
	{
		 if(activity != null)
		 {
			 Utils.broadcastLoginStateChanged(activity);
			 Boolean shouldFinish = argus.getBoolean("CLOSE_AFTER_COMPLETE",false);
			 
			 if(shouldFinish)
			 {
				 final boolean isResultCallBack = argus.getBoolean("REQUEST_RESULT", false);
				 if(isResultCallBack)
				 {
					final Intent i = activity.getIntent();
					activity.setResult(Activity.RESULT_OK, i);
				 }
				
				 activity.finish();
			 }
			 else
			 {
				final Constants.MenuType requestedType = Constants.MenuType.detachFrom(argus, "PENDING_REQUESTED_MENUTYPE");
				if (requestedType != Constants.MenuType.NONE)
				{
					MimelorHomeActivity.fireHomeScreenIntent(activity, requestedType, null);
				}
				else
				{
					MimelorHomeActivity.fireHomeScreenIntent(activity, Constants.MenuType.FEATURED, null);
				}
			 }
		 }
	}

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

	try
	{
	    // Tracking failures are only logged so they cannot stop the screen from starting.
	    TrackingUtils.trackViewName(getActivity(), "Sign in");
	}
	catch (Exception ex)
	{
	    Utils.printException(ex, LOG);
	}
    }

	@Override
	public void onStartRequest() {
		showLoadingView();		
	}

	@Override
	public void onCompleteRequest(final SRequest.Response response) {
		hideLoadingView();
		// Cleared before the result is handled, so a new attempt is allowed whether this one
		// succeeded or failed.
		mAuthTask = null;
		if (response != null && response.success)
		{
			// if have success msg and is first time sign in. then show it's success msg
			SharedPreferences pref = getActivity().getSharedPreferences("Home_MyPrefsFile", Context.MODE_PRIVATE);
			// Emails that have already signed in are kept as one concatenated string, and the
			// check below is a substring match against it.
			String signedinEmails = pref.getString("SIGNED_IN_EMAILS_KEY", "");

			//if it isn't already registered
			if (!signedinEmails.contains(mEmail))
			{
				String msg = Constants.Defaults.MSG_SIGN_IN_FIRST_TIME.getValue(getActivity());
				if (TextUtils.isEmpty(msg))
				{
					msg = Constants.Defaults.SIGN_IN_SUCCESS_MSG.getValue(getActivity());
				}

				// The wallets are only requested after the greeting is dismissed; once they
				// arrive, the pending operation runs.
				Utils.showAlertDialog(getActivity(), msg, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SClientManager.getInstance().requestUserWallets(getActivity(), new SClientManager.GetWalletListner(){

							@Override
							public void onStartRequest() {showLoadingView(); }

							@Override
							public void onCompleteRequest(
									ArrayList<SUser.Wallet> wallets) {
								hideLoadingView();
								goToNextPage();
							}});

					}});

				final SharedPreferences.Editor edit = pref.edit();

				signedinEmails = signedinEmails+mEmail;   

				edit.putString("SIGNED_IN_EMAILS_KEY",signedinEmails);
				edit.apply();
			}
			else
			{					
				// Returning emails skip the greeting and go straight to loading wallets; only the
				// completion matters, the wallet list itself is not read here.
				SClientManager.getInstance().requestUserWallets(getActivity(), new SClientManager.GetWalletListner(){

					@Override
					public void onStartRequest() {showLoadingView(); }

					@Override
					public void onCompleteRequest(
							ArrayList<SUser.Wallet> wallets) {
						hideLoadingView();
						goToNextPage();
					}});					
			}
		}
		else
		{
			// On failure or a null response, the helper builds the error dialog from the response.
			Utils.showAlertDialog(getActivity(), response);
		}
	}
	
	private void goToNextPage()
	{
		 performPendingRequestedOperation(getActivity(), getArguments());
	}
}
