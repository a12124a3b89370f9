/*
 * Checks, without any backend, how SRequest.Response turns exceptions and parsed server replies
 * into success flags and error codes. A Gson-parsed GResponse with code 20007 maps to the
 * invalid-redemption code and keeps the server's message; a result of OK gives success with an
 * empty result; a null reply gives the unknown-error code. Also covers the currency formatting in
 * Utils and how MenuType is stored in Intent and Bundle extras under a prefix.
 */
package com.mimelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.mimelor.app.Constants;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.ServiceResponse;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that every server call and screen hand-over rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void exceptionsAndServerErrorsBecomeResponseCodes() {
		assertEquals(SRequest.ERROR_CODE_NOT_SIGNED_ID, SRequest.Response.errorResponseFor(new NotSignedInException()).error.errorCode);
		assertEquals(SRequest.ERROR_CODE_NO_INTERNET_CONNECTION, SRequest.Response.errorResponseFor(new NoInternetConnectionException()).error.errorCode);
		// The three network exceptions each have their own code; any other exception type falls
		// through to UN_KNOWN_ERROR.
		assertEquals(SRequest.ERROR_CODE_REQUEST_TIME_OUT, SRequest.Response.errorResponseFor(new SocketTimeoutException()).error.errorCode);
		assertEquals(SRequest.ERROR_CODE_UNKNOWN_HOST, SRequest.Response.errorResponseFor(new UnknownHostException()).error.errorCode);
		assertEquals(SRequest.ERROR_CODE_UN_KNOWN_ERROR, SRequest.Response.errorResponseFor(new IllegalStateException()).error.errorCode);

		// Parsed into the raw GResponse class, so Gson fills error.code with 20007 and Response
		// translates that into the app's own constant.
		ServiceResponse.GResponse<Object> failed = new Gson().fromJson(
				"{\"result\":\"NOK\",\"error\":{\"code\":20007,\"message\":\"Invalid code\"}}", ServiceResponse.GResponse.class);
		SRequest.Response response = new SRequest.Response(failed);
		assertFalse(response.success);
		assertEquals(SRequest.ERROR_CODE_INVALID_REDEEMPTION_CODE, response.error.errorCode);
		assertEquals("Invalid code", response.error.errorMsg);

		SRequest.Response ok = new SRequest.Response(new Gson().fromJson("{\"result\":\"OK\"}", ServiceResponse.GResponse.class));
		assertTrue(ok.success);
		// An OK reply with no result body still yields a non-null, empty result.
		assertTrue(ok.result.isEmpty());
		// The cast picks the GResponse constructor overload for the null argument.
		assertEquals(SRequest.ERROR_CODE_UN_KNOWN_ERROR, new SRequest.Response((ServiceResponse.GResponse) null).error.errorCode);
	}

	@Test
	public void wholeAndFractionalAmountsBothKeepTheCurrencySymbol() {
		// With "%.2f": 12.0 becomes "$12" with no ".00", while 12.5 becomes "$12.50". The symbol
		// comes first in both.
		assertEquals("$12", com.mimelor.utils.Utils.convertDoubleValueToString(12.0, "$", "%.2f"));
		assertEquals("$12.50", com.mimelor.utils.Utils.convertDoubleValueToString(12.5, "$", "%.2f"));
	}

	@Test
	public void menuTypeTravelsThroughIntentsAndBundlesUnderItsPrefix() {
		Intent intent = new Intent();
		Constants.MenuType.MY_VOUCHERS.attachTo(intent, "A");
		assertEquals(Constants.MenuType.MY_VOUCHERS, Constants.MenuType.detachFrom(intent, "A"));
		// Stored under prefix "A", so a lookup with a null prefix misses and gives NONE. Both
		// sides must use the same prefix.
		assertEquals(Constants.MenuType.NONE, Constants.MenuType.detachFrom(intent, null));

		Bundle bundle = new Bundle();
		Constants.MenuType.REWARDS.attachTo(bundle, null);
		assertEquals(Constants.MenuType.REWARDS, Constants.MenuType.detachFrom(bundle, null));
		// A bundle with no entry gives NONE, not null.
		assertEquals(Constants.MenuType.NONE, Constants.MenuType.detachFrom(new Bundle(), null));
	}
}
