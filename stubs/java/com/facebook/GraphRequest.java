/* Stand-in for the Facebook Android SDK's GraphRequest: answers the /me request of a stand-in
 * log-in with the stand-in account's fields (see internal.StandInAccount), on the main thread as the
 * real SDK's callback runs (not the real library). */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.StandInAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Properties;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	/** The fields /me gives when the request names none. */
	private static final String DEFAULT_ME_FIELDS = "id,name";

	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public final void setParameters(Bundle parameters) {
		mParameters = parameters != null ? parameters : new Bundle();
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphResponse response = executeMe();
				if (mCallback != null) {
					mCallback.onCompleted(response.getError() == null ? response.getJSONObjectValue() : null, response);
				}
			}
		});
	}

	private GraphResponse executeMe() {
		if (mAccessToken == null) {
			return new GraphResponse(null, new FacebookRequestError("An access token is required to request /me"));
		}
		Properties account;
		try {
			account = StandInAccount.load();
		} catch (IOException e) {
			return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
		}
		String fields = mParameters.getString("fields");
		if (fields == null || fields.trim().length() == 0) {
			fields = DEFAULT_ME_FIELDS;
		}
		JSONObject me = new JSONObject();
		try {
			me.put("id", account.getProperty("id").trim());
			for (String field : fields.split(",")) {
				field = field.trim();
				String value = fieldValue(account, field);
				if (value != null) {
					me.put(field, value);
				}
			}
		} catch (JSONException e) {
			return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
		}
		return new GraphResponse(me, null);
	}

	/** A field the account lacks, or whose permission the log-in did not ask for, is left out. */
	private String fieldValue(Properties account, String field) {
		if (field.length() == 0) {
			return null;
		}
		if ("email".equals(field) && !mAccessToken.hasPermission("email")) {
			return null;
		}
		if ("birthday".equals(field) && !mAccessToken.hasPermission("user_birthday")) {
			return null;
		}
		String value = account.getProperty(field);
		if (value == null && "name".equals(field)) {
			value = (account.getProperty("first_name", "").trim() + " " + account.getProperty("last_name", "").trim()).trim();
		}
		return value == null ? null : value.trim();
	}
}
