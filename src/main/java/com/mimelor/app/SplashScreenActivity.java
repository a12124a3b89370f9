/*
 * Runs the app's start-up once all runtime permissions are held: LoadTask sets up logging,
 * Facebook, locale and WeChat on a worker thread. If locations are stored or a network is
 * available, it then starts DownloadNonContextBusinessDataTask. That task repeats a full server
 * sync until one succeeds for the current SDK version and build, registers for GCM, starts
 * monitoring, and afterwards opens the home screen unless an update popup will show.
 * loadingFinished copies a deep-link or push-notification target into the intent for
 * MimelorHomeActivity, opens it and closes the splash; denied permissions end in a dialog that
 * closes the activity.
 */
package com.mimelor.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import com.facebook.FacebookSdk;
import com.google.android.gcm.GCMRegistrar;
import com.mimelor.SClientManager;
import com.mimelor.SLocale;
import com.mimelor.SLog;
import com.mimelor.app.fragments.LocationSelectFragment;
import com.mimelor.constants.Config;
import com.mimelor.model.SLocation;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.MarshMallowPermissionChecker;
import com.mimelor.utils.MarshmallowHelper;
import com.mimelor.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splash screen that initializes the SDKs, loads the content and then opens
 * the home activity.
 */
public class SplashScreenActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Set by registerToWeChat during LoadTask.
	 */
	private IWXAPI mWeChatAPI;

	private void initializeSplashScreen() {

	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Features are requested before setContentView. Newer platforms then hide the action bar,
		// while older ones drop the title bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

			getSupportActionBar().hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.activity_splash_screen);
		// Loading starts here only when every permission is held; otherwise it waits for
		// onRequestPermissionsResult.
		if (MarshMallowPermissionChecker.getInstance().checkPermissionForAll(this)) {
			new LoadTask().execute();
		} else {
			MarshmallowHelper.getInstance().handleAllPermission(this);
		}
	}


	@Override
	public void onCompletion(MediaPlayer mp) {

		loadingFinished(true);

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Returning false tells MediaPlayer the error was not handled, after which it also calls
		// onCompletion.
		loadingFinished(true);
		return false;
	}

	protected void loadContents() {

		ArrayList<SLocation> locs = SClientManager.getInstance().getAllLocations(this);
		// With no stored locations and no network, the download task is not started, so this path
		// never reaches loadingFinished; the no-internet alert says why.
		if ((locs == null || locs.size() == 0) && !Utils.isNetworkAvailable(this)) {
			// load database failed...and not in the network mode
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// loadContents runs inside LoadTask.doInBackground, so the dialog is posted to
					// the UI thread.
					Utils.showNoInternetAlert(SplashScreenActivity.this);
				}
			});
			return;
		}

		DownloadNonContextBusinessDataTask task = new DownloadNonContextBusinessDataTask(this);
		task.execute("SIS");
	}

	private void registerToWeChat() {
		// Both the API object and the registration use the wechat_application_id string resource.
		mWeChatAPI = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_application_id), true);
		mWeChatAPI.registerApp(getString(R.string.wechat_application_id));
	}

	public void loadingFinished(boolean result) {

		Intent intent = new Intent(this, MimelorHomeActivity.class);

		// Deep links take priority. The URI's last path segment must split on '=' into exactly two
		// parts, so offer=42 gives type offer and id 42, while a=b=c or a segment without '=' is
		// ignored.
		Uri data = getIntent().getData();
		boolean requestedPamarsFound = false;

		if (data != null) {
			try {
				// A null segment makes split throw; the catch below logs it before push extras are
				// tried.
				String keyValuePair = data.getLastPathSegment();

				String keyValueStrings[] = keyValuePair.split("=");
				if (keyValueStrings != null && keyValueStrings.length == 2 && keyValueStrings[0] != null
						&& keyValueStrings[1] != null) {
					intent.putExtra("INTENT_PARAM_URL_SCHEEM_TYPE", keyValueStrings[0]);
					intent.putExtra("INTENT_PARAM_URL_SCHEEM_ID", keyValueStrings[1]);

					requestedPamarsFound = true;
				}
			} catch (Exception ex) {
				Utils.printException(ex, LOG);
			}
		}

		if (!requestedPamarsFound) {
			if (getIntent() != null && getIntent().getExtras() != null) {
				// Push payloads are read only when no deep link matched. Type ec, c or coupon maps
				// to its PUSH_NOTIFICATION_TYPE value along with the id; any other type, or a
				// missing id, adds nothing.
				String notiType = getIntent().getExtras().getString("type");
				String notiId = getIntent().getExtras().getString("id");

				if (notiType != null && notiId != null) {
					if (notiType.equals("ec")) {
						intent.putExtra("PUSH_NOTIFICATION_TYPE",
								"PUSH_NOTIFICATION_TYPE_EC");
						intent.putExtra("PUSH_NOTIFICATION_ID", notiId);
						requestedPamarsFound = true;
					} else if (notiType.equals("c")) {
						intent.putExtra("PUSH_NOTIFICATION_TYPE",
								"PUSH_NOTIFICATION_TYPE_C");
						intent.putExtra("PUSH_NOTIFICATION_ID", notiId);
						requestedPamarsFound = true;
					} else if (notiType.equals("coupon")) {
						intent.putExtra("PUSH_NOTIFICATION_TYPE",
								"INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON");
						intent.putExtra("PUSH_NOTIFICATION_ID", notiId);
						requestedPamarsFound = true;
					}
				}
			}
		}

		if (!requestedPamarsFound) {
			if (getIntent() != null && getIntent().getExtras() != null) {
				// linkType is forwarded only when neither a deep link nor a recognised push type
				// was found.
				String linkType = getIntent().getExtras().getString("linkType", null);

				if (linkType != null) {
					intent.putExtra("NOTIFICATION_LINK_TYPE", linkType);
				}
			}
		}

		intent.putExtra("fromSplashScreen", true);
		startActivity(intent);

		// Finishing removes the splash from the back stack, so pressing back from the home screen
		// does not return here.
		SplashScreenActivity.this.finish();

	}

	private void initializeGCMServices() {

		if (SClientManager.getInstance().isDebuggingMode(this)) {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
		}

		// A stored registration id is reused and only logged. Without one, registration is
		// requested only when a sender id is configured.
		final String regId = GCMRegistrar.getRegistrationId(SplashScreenActivity.this);

		if (regId == null || regId.equals("")) {

			String senderId = SClientManager.getInstance().getGCMSenderId(this);

			if (senderId != null) {
				GCMRegistrar.register(SplashScreenActivity.this, senderId);
			}
		} else {
			LOG.debug("GCM Already registered");
			LOG.debug("gcmid = " + regId);
		}
	}

	private void updateContentInBackgroundThread() {

		// Runs on a plain thread so the home screen opens without waiting. Each update runs even
		// after an earlier one fails, because &= evaluates its right side every time.
		new Thread(new Runnable() {

			@Override
			public void run() {

				SClientManager.getInstance().getAllLocations(SplashScreenActivity.this);
				SClientManager.getInstance().getAllOutlets(SplashScreenActivity.this);
				SClientManager.getInstance().getAllMerchants(SplashScreenActivity.this);

				LOG.debug("updateContentInBackgroundThread: started");
				boolean isUpdated = true;
				isUpdated &= SClientManager.getInstance().updateCampaignsSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance().updateCategoriesSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance()
						.updateFeaturedCampaignsSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance().updateEventCampaignsSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance().updateMerchantsSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance().updateLocationsSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance().updateAddressMatadaSynchronusly(SplashScreenActivity.this);

				SClientManager.getInstance().updateServerConfigrations(SplashScreenActivity.this);

				// User follows and coupons are refreshed only for a signed-in user.
				if (SClientManager.getInstance().isSignedIn(SplashScreenActivity.this)) {
					SClientManager.getInstance().updateUserFollow(SplashScreenActivity.this);
					SClientManager.getInstance().updateCouponsSynchronusly(SplashScreenActivity.this);
				}
				LOG.debug("updateContentInBackgroundThread: ended");
			}
		}).start();

	}

	private class DownloadNonContextBusinessDataTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Set when this launch ran the full sync, so onPostExecute skips the background refresh
		 * that would repeat it.
		 */
		private boolean isFirstTime = false;
		private Activity activity;
		public DownloadNonContextBusinessDataTask(Activity activity){
			this.activity = activity;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// you need to download campaigns..catalogus...etc

		@Override
		protected Boolean doInBackground(String... urls) {
			try {

				SClientManager.getInstance().verifyDomains();

				String version = SClientManager.getInstance().getMimelorClientSDKVerion();
				String build = SClientManager.getInstance().getMimelorClientSDKBuildNo();

				// The marker key joins the SDK version and build, so each new version or build
				// runs the full sync once more.
				SharedPreferences settings = getSharedPreferences("defaultpref",
						Context.MODE_PRIVATE);
				if (!settings.contains("isFirsttime" + version + build)) {
					isFirstTime = true;
					SharedPreferences.Editor editor = settings.edit();
					// Non-short-circuit &= means every update is attempted even after one returns
					// false.
					boolean isUpdated = true;
					isUpdated &= SClientManager.getInstance().updateCampaignsSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateCategoriesSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateFeaturedCampaignsSynchronusly(
							SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance()
							.updateEventCampaignsSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateMerchantsSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateLocationsSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateAddressMatadaSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateServerConfigrations(SplashScreenActivity.this);

					// The marker is stored only when all eight updates succeed, so a launch with
					// any failure repeats the full sync next time; isFirstTime stays true either
					// way.
					if (isUpdated) {
						editor.putBoolean("isFirsttime" + version + build, true);
						editor.apply();
					}
				}

				initializeGCMServices();
				SClientManager.getInstance().startMonitoring(SplashScreenActivity.this);
			} catch (Exception e) {
				// Any failure here skips GCM and monitoring and reports false, yet onPostExecute
				// still proceeds.
				Utils.printException(e, LOG);
				return false;
			}

			return true;

		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(Boolean result) {

			// update the left menu if allowed
			LeftMenuView.BroadcastActiveCategoriesOrLocationsUpdated(SplashScreenActivity.this);

			if (!isFirstTime) {
				updateContentInBackgroundThread();
			}

			// When an update popup will show, the home screen is not opened from this method.
			if (!Utils.willShowUpdatePopup(activity)) {
				SplashScreenActivity.this.loadingFinished(result);
			} 


			super.onPostExecute(result);
		}
	}

	private class LoadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... strings) {


			// if log is debug mode then SLogLevel is DEBUG to see all
			if (getResources().getString(R.string.logs).equals("true")) {
				// Only the exact resource text true enables debug logging.
				SLog.setLogLevel(Log.DEBUG);
			}

			// The following code is for FB SDK initialization
			FacebookSdk.sdkInitialize(getApplicationContext());

			Utils.DEFAULT_MALL_COLOR = getResources().getColor(R.color.default_mall_color);

			LanguageSettingsActivity.CURRENT_LANGUAGE = SLocale.getLanguage(SplashScreenActivity.this);

			// en_US maps to en and any other stored language to in. The choice becomes the default
			// locale and updates the base context's configuration.
			String language = LanguageSettingsActivity.CURRENT_LANGUAGE.equals("en_US") ? "en" : "in";
			Locale locale = new Locale(language);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources()
					.updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

			Utils.IS_FIRST_FEATURED = true;
			SClientManager.getInstance().isSignedIn(SplashScreenActivity.this);

			initializeSplashScreen();

			// Passes null as the current location at every start.
			LocationSelectFragment.setCurrentLocation(SplashScreenActivity.this, null);


			registerToWeChat();
			loadContents();



			return null;
		}
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
		}
	}

	public boolean permissionFullCheck(int[] grantResults){
		// Returns false at the first entry not equal to PERMISSION_GRANTED. An empty array yields
		// true, which is why the caller also checks the length.
		boolean ret = false;

		for(int grantResult : grantResults){
			if(PackageManager.PERMISSION_GRANTED != grantResult){
				return ret;
			}
		}
		ret = true;
		return ret;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case Config.REQUEST_ALL_PERMISSION:
				// Only results for REQUEST_ALL_PERMISSION are handled: a full grant starts
				// loading, and anything else shows the failure dialog.
				if(grantResults.length > 0 && permissionFullCheck(grantResults)){
					new LoadTask().execute();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.permission_all_failed));
					builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing the dialog finishes the splash without loading.
							SplashScreenActivity.this.finish();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
				break;
		}
	}
}
