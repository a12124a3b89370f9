/* Stand-in for the Facebook Android SDK's GraphResponse: the answer of a stand-in graph request,
 * either a JSON object or an error (not the real library). */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final JSONObject mJSONObject;
	private final FacebookRequestError mError;

	GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
		mJSONObject = jsonObject;
		mError = error;
	}

	JSONObject getJSONObjectValue() {
		return mJSONObject;
	}

	public final FacebookRequestError getError() {
		return mError;
	}

	@Override
	public String toString() {
		return "GraphResponse{" + (mError != null ? mError : mJSONObject) + "}";
	}
}
