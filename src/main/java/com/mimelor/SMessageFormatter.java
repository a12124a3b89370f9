/*
 * Builds user-facing alert text by swapping ***tag*** placeholders in a template for values from a
 * map keyed by the full tag, asterisks included. The get...Replacements helpers build those maps
 * from the signed-in user, a campaign and its merchant, an event, or campaign and event counts.
 * Callers can merge these maps and pass one with a template to formatMessage. The context-taking
 * formatMessage picks the template: the action's message first, then a server default for a key,
 * then the supplied default. It then hands off to the string version, which does the regex
 * replacement. formatMembershipMessage gathers its own location, membership and wallet values and
 * uses the membership default template.
 */
package com.mimelor;

import android.content.Context;
import android.util.Log;

import com.google.gson.internal.StringMap;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SEvent;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SMessageFormatter {

	private static final String TAG = "SMessageFormatter";

	// message format keys, campaigns and events
	public static final String CAMPAIGN_ALERT_MSG_KEY = "CAMPAIGN_ALERT_MSG";
	/**
	 * Default template used when no action message or server value is found; its tags match
	 * MSG_CAMPAGIN_NAME_FORMAT and MSG_MERCHANT_NAME_FORMAT, which getCampaignReplacements fills.
	 */
	public static final String CAMPAIGN_ALERT_MSG_DEFAULT = "***"+ "campaign_name" + "*** at ***" + "merchant_name" + "***";
	public static final String EVENT_ALERT_MSG_KEY = "EVENT_ALERT_MSG";
	/**
	 * Its tags are filled by getEventReplacements under MSG_EVENT_NAME_FORMAT and
	 * MSG_ORGANISER_NAME_FORMAT.
	 */
	public static final String EVENT_ALERT_MSG_DEFAULT = "***"+ "event_name" + "*** at ***" + "organiser_name" + "***";

	/**
	 * Each MSG_*_FORMAT constant is a whole tag such as ***given_name***. It is used both inside
	 * templates and as the replacement-map key, because formatMessage looks values up by the full
	 * matched text, asterisks included.
	 */
	public static final String MSG_USER_GIVEN_NAME_FORMAT = "***"+ "given_name" + "***";
	public static final String MSG_USER_FAMILY_NAME_FORMAT = "***" + "family_name" + "***";
	public static final String MSG_MERCHANT_NAME_FORMAT = "***" + "merchant_name" + "***";
	public static final String MSG_CAMPAGIN_NAME_FORMAT = "***" + "campaign_name" + "***";
	public static final String MSG_ORGANISER_NAME_FORMAT = "***" + "organiser_name" + "***";
	public static final String MSG_VENUE_NAME_FORMAT = "***" + "venue_name" + "***";
	public static final String MSG_EVENT_NAME_FORMAT = "***" + "event_name" + "***";
	public static final String MSG_CAMPAIGN_COUNT_NAME_FORMAT = "***" + "campaigns_count"
			+ "***";
	public static final String MSG_EVENT_COUNT_NAME_FORMAT = "***" + "events_count" + "***";
	// Message format, Membership update alert message
	public static final String MEMBERSHIP_UPDATE_ALERT_MSG_DEFAULT = "Membership Type = ***"
			+ "membertype"+ "*** and your point balance is ***" + "wallet_balance" + "***";

	// Message format,  campaigns and events status
	public static final String CAMPNS_EVENTS_STATUS_ALERT_MSG_KEY = "CAMPNS_EVENTS_STATUS_ALERT_MSG";
	/**
	 * The status templates come in singular and plural variants for each mix of campaign and event
	 * counts; the caller picks the key that fits the counts, and
	 * getCampaignAndEventStatusReplacements supplies both count tags.
	 */
	public static final String CAMPNS_EVENTS_STATUS_ALERT_MSG_DEFAULT = "There are "
			+ MSG_CAMPAIGN_COUNT_NAME_FORMAT + " campaigns and "
			+ MSG_EVENT_COUNT_NAME_FORMAT + " events available for you.";

	public static final String CAMPNS_STATUS_ALERT_MSG_KEY = "CAMPNS_STATUS_ALERT_MSG";
	public static final String CAMPNS_STATUS_ALERT_MSG_DEFAULT = "There are "
			+ MSG_CAMPAIGN_COUNT_NAME_FORMAT + " campaigns available for you.";

	public static final String CAMPN_STATUS_ALERT_MSG_KEY = "CAMPN_STATUS_ALERT_MSG";
	public static final String CAMPN_STATUS_ALERT_MSG_DEFAULT = "There is "
			+ MSG_CAMPAIGN_COUNT_NAME_FORMAT + " campaign available for you.";

	public static final String EVENTS_STATUS_ALERT_MSG_KEY = "EVENTS_STATUS_ALERT_MSG";
	public static final String EVENTS_STATUS_ALERT_MSG_DEFAULT = "There are "
			+ MSG_EVENT_COUNT_NAME_FORMAT + " events available for you.";

	public static final String EVENT_STATUS_ALERT_MSG_KEY = "EVENT_STATUS_ALERT_MSG";
	public static final String EVENT_STATUS_ALERT_MSG_DEFAULT = "There is "
			+ MSG_EVENT_COUNT_NAME_FORMAT + " event available for you.";

	public static final String CAMPN_EVENTS_STATUS_ALERT_MSG_KEY = "CAMPN_EVENTS_STATUS_ALERT_MSG";
	public static final String CAMPN_EVENTS_STATUS_ALERT_MSG_DEFAULT = "There is "
			+ MSG_CAMPAIGN_COUNT_NAME_FORMAT
			+ " campaign and "
			+ MSG_EVENT_COUNT_NAME_FORMAT
			+ " events available for you.";

	public static final String CAMPNS_EVENT_STATUS_ALERT_MSG_KEY = "CAMPNS_EVENT_STATUS_ALERT_MSG";
	public static final String CAMPNS_EVENT_STATUS_ALERT_MSG_DEFAULT = "There are "
			+ MSG_CAMPAIGN_COUNT_NAME_FORMAT + " campaigns and "
			+ MSG_EVENT_COUNT_NAME_FORMAT + " event available for you.";


	public static final String CAMPN_EVENT_STATUS_ALERT_MSG_KEY = "CAMPN_EVENT_STATUS_ALERT_MSG";
	public static final String CAMPN_EVENT_STATUS_ALERT_MSG_DEFAULT = "There is "
			+ MSG_CAMPAIGN_COUNT_NAME_FORMAT
			+ " campaign and "
			+ MSG_EVENT_COUNT_NAME_FORMAT + " event available for you.";

	/**
	 * Private so the class, whose members are all static, is never instantiated.
	 */
	private SMessageFormatter() {

	}


	/*
	 * return hashmap pre-initialized with user information
	 */
	public static HashMap<String, Object > getUserInfoReplacements(Context pContext ) {

		// Stays empty when the user is not signed in, so the name tags are then removed or kept as
		// they are, depending on the formatter's pRemoveUnreplaced flag.
		HashMap< String, Object > replacements = new HashMap< String, Object >( 2 );

		if ( SClientManager.getInstance().isSignedIn( pContext ) ) {

			String given_name = SClientManager.getInstance().getGivenName( pContext );
			String family_name = SClientManager.getInstance().getFamilyName( pContext );
			// A null name is stored as an empty string, so the tag is still in the map and is
			// replaced by nothing even when unreplaced tags are kept.
			if ( null == given_name )
				given_name = "";
			replacements.put( MSG_USER_GIVEN_NAME_FORMAT , given_name );

			if ( null == family_name )
				family_name = "";
			replacements.put( MSG_USER_FAMILY_NAME_FORMAT, family_name );
		}

		return replacements;
	}


	/*
	 * return hashmap pre-initialized with campaign details;
	 * pass the merchant if you already have it, otherwise null
	 */
	public static HashMap< String, Object > getCampaignReplacements(Context pContext,
			SCampaign pCampaign, SMerchant pMerchant ) {

		HashMap< String, Object > replacements = new HashMap< String, Object >( 2 );

		if ( pCampaign != null ) {
			String campaign_name = pCampaign.getName();
			if ( campaign_name == null )
				campaign_name = "";
			replacements.put( MSG_CAMPAGIN_NAME_FORMAT, campaign_name );

			// With no merchant argument, the merchant is looked up by the campaign's merchant id;
			// if that also gives null, the merchant tag is left out of the map.
			if ( null == pMerchant )
				pMerchant = SClientManager.getInstance().getMerchantById(pContext,
						pCampaign.getMerchantId() );

			if ( null != pMerchant ) {
				String merchant_name = pMerchant.getName();
				if ( merchant_name == null )
					merchant_name = "";
				replacements.put( MSG_MERCHANT_NAME_FORMAT, merchant_name );
			}
		}

		return replacements;
	}


	/*
	 * return hashmap pre-initialized with event details
	 */
	public static HashMap< String, Object > getEventReplacements(Context pContext, SEvent pEvent ) {

		HashMap< String, Object > replacements = new HashMap< String, Object >( 3 );

		if ( pEvent != null ) {

			String event_name = pEvent.getName();
			if ( event_name == null )
				event_name = "";
			replacements.put( MSG_EVENT_NAME_FORMAT, event_name );


			// Both names come from Utility, given the event and the app name; nulls become empty
			// strings below, so both tags are present whenever an event is given.
			String venue_name = Utility.getVenueName( pContext ,pEvent,
					Utility.getAppName( pContext ))  ;
			String organiser_name = Utility.getOrganiserName( pContext,pEvent,
					Utility.getAppName( pContext ))  ;
			if ( null == venue_name )
				venue_name = "";
			replacements.put( MSG_VENUE_NAME_FORMAT, venue_name );

			if ( null == organiser_name )
				organiser_name = "";
			replacements.put( MSG_ORGANISER_NAME_FORMAT, organiser_name );
		}

		return replacements;
	}

	/*
	 * return hashmap pre-initialized with campaigns and events status details
	 */
	public static HashMap< String, Object > getCampaignAndEventStatusReplacements(Context pContext,
																				  int campaignCount,
																				  int eventsCount ) {

		HashMap< String, Object > replacements = new HashMap< String, Object >( 3 );

		// Counts are stored as Integer objects, so formatMessage renders them through its Number
		// branch with locale grouping, e.g. 1200 becomes "1,200" in an English locale.
		replacements.put( MSG_CAMPAIGN_COUNT_NAME_FORMAT, campaignCount );
		replacements.put( MSG_EVENT_COUNT_NAME_FORMAT, eventsCount );

		return replacements;
	}


	public static void replaceAll(
			StringBuilder builder, String from, String to )
	{
		int index = builder.indexOf( from );
		while ( index != -1 )
		{
			builder.replace( index, index + from.length(), to );
			// Skipping past the inserted text stops a replacement that itself contains from from
			// being replaced again, e.g. replacing "a" with "aa" in "ab" gives "aab" and ends.
			index += to.length(); // Move to the end of the replacement
			index = builder.indexOf( from, index );
		}
	}

	/**
	 * Builds the membership update message for a signed-in member.
	 *
	 * @param pAction nullable
	 * @param pRegionIdentifier nullable
	 * @return the formatted message, or null if not signed in as a member
	 */
	public static String formatMembershipMessage(Context pContext, SBeaconConfigs.SAction pAction,
			String pRegionIdentifier ) {
		// Stays null, and null is returned, unless the user is signed in and is also a member.
		String msg = null;

		if ( SClientManager.getInstance().isSignedIn( pContext )
				&& SClientManager.getInstance().isMemeber( pContext ) ) {


			// Filled from three independent sources, each in its own try block, so a failure in
			// one still lets the others add their tags.
			HashMap< String, Object > replacements = new HashMap<String, Object>( 10 );

			if (pRegionIdentifier != null ) {

				try {
					String[] splitedString = pRegionIdentifier.split( "-" );

					// Only identifiers with exactly two dash-separated parts whose first part is
					// GEOFENCE_ALERT_LOC are used, e.g. "GEOFENCE_ALERT_LOC-12" gives location id
					// 12. A non-numeric id throws and is logged below, and zero or negative ids
					// are ignored.
					if (splitedString.length == 2 && splitedString[0]
							.equals("GEOFENCE_ALERT_LOC") ) {
						int locationId = Integer.parseInt(splitedString[1]);

						if ( locationId > 0 ) {
							SLocation location = SClientManager.getInstance()
									.getLocationById(pContext, locationId);

							if ( location != null && location.getName() != null )
								replacements.put( "***location_name***", location.getName() );
						}
					}
				}
				catch (Exception e) {
					SLog.e( TAG ,
							"Exception extracing location name from region identifier" );
				}
			}

			try {
				// Only the first membership is used; each of its entries becomes a tag, so a key
				// membertype is stored as ***membertype***, matching the default template.
				ArrayList< StringMap< Object > > memberships = (ArrayList< StringMap< Object > >) SClientManager
						.getInstance().getUserInfo( pContext, "membership" );
				if (memberships == null || memberships.size() == 0 ) {
					// Thrown only to reach the catch, which logs it; the message is still
					// formatted, just without membership tags.
					throw new Exception( "membership info not available" );
				}
				StringMap< Object > membership = memberships.get( 0 );
				String format = "***%s***";
				for (Map.Entry< String, Object > r : membership.entrySet() ) {
					String key = r.getKey();
					Object value = r.getValue();
					replacements.put( String.format( format, key ), value );
				}

			}
			catch (Exception e) {
				Log.e( TAG,
						"Exception: membership message formater replacements keys", e );
			}

			try {
				ArrayList< SUser.Wallet > wallets = SClientManager.getInstance()
						.getUserWallets( pContext );
				if (wallets != null && wallets.size() > 0 ) {
					SUser.Wallet wallet = wallets.get( 0 );
					// The balance is stored as returned, so a numeric balance gets locale
					// formatting and any type other than String or Number is replaced by an empty
					// string.
					replacements.put( "***wallet_balance***", wallet.getBalance() );
					if ( wallet.getName() != null )
						replacements.put( "***wallet_name***", wallet.getName() );
					if ( wallet.getCode() != null )
						replacements.put( "***wallet_code***", wallet.getCode() );

				}

			}
			catch (Exception e) {
				Log.e( TAG, "Exception: wallet message formater replacements keys",
						e );
			}

			// No server key is passed, so without an action message the built-in membership
			// default template is used.
			msg = formatMessage( pContext, pAction, null,
					MEMBERSHIP_UPDATE_ALERT_MSG_DEFAULT, replacements );

		}

		return msg;
	}

	public static String formatMessage(Context pContext, SBeaconConfigs.SAction msgAction,
			String pokey, String pDefaultFormat,
			HashMap< String, Object > pReplacements ) {

		// Removes unreplaced tags by default.
		return formatMessage( pContext, msgAction, pokey, pDefaultFormat,
				pReplacements, true );
	}

	public static String formatMessage(Context pContext, SBeaconConfigs.SAction msgAction,
			String pOkey, String pDefaultFormat,
			HashMap< String, Object > pReplacements, boolean pRemoveUnreplaced ) {

		// Without a context no template can be resolved, so null is returned rather than the
		// default.
		if ( pContext == null )
			return null;

		String msg = null;
		// format from the action's message, otherwise the server default or the given default
		if ( msgAction != null && msgAction.getMessage() != null )
			msg = msgAction.getMessage().getLocalizedMessageFormat( pContext,
					false );
		
		// The action's localized message wins. Otherwise a null key means the given default is
		// used directly, and a non-null key asks SClientManager for a server value, passing the
		// given default along.
		if ( msg == null ) {
			if ( pOkey == null )
				msg = pDefaultFormat;
			else
				msg = SClientManager.getInstance().getServerDefault( pContext,
						pOkey, pDefaultFormat );
		}

		msg = formatMessage( msg, pReplacements, pRemoveUnreplaced );

		return msg;
	}

	public static String formatMessage( String pFormat,
			HashMap< String, Object > pReplacements ) {

		// Removes unreplaced tags by default.
		return formatMessage( pFormat, pReplacements, true );
	}

	/**
	 * Utility method to format messages based on the template and replace tags
	 * with provided values
	 * 
	 * @param pFormat
	 *            Format String; Should follow this pattern; ***name*** <br>
	 *            eg; Hi ***record_name*** Number of records is
	 *            ***number_of_records***
	 * @param pReplacements
	 *            Map with replacement values; keys of this map should match to
	 *            the tags used in the format String
	 * @param pRemoveUnreplaced
	 *            Remove tags which are provided in the format string but not
	 *            used in replacement map; if this flag is false format string
	 *            will be returned without replacing those tag values
	 * @return formatted message string
	 */
	public static String formatMessage( String pFormat,
			HashMap< String, Object > pReplacements, boolean pRemoveUnreplaced ) {
		// A null or empty map returns the format untouched, so its tags stay even when
		// pRemoveUnreplaced is true.
		if ( pFormat == null || pFormat.length() <= 0
				|| pReplacements == null || pReplacements.size() <= 0 )
			return pFormat;

		NumberFormat moneyFormater = NumberFormat.getNumberInstance();

		StringBuilder sb = new StringBuilder( pFormat );

		// A tag is three asterisks, one or more word characters (letters, digits, underscore),
		// then three asterisks; text such as ***first name***, with a space, is not a tag.
		String search = "([*][*][*])\\w+([*][*][*])";
		Pattern p = Pattern.compile( search );
		Matcher m = p.matcher( sb );



		while ( m.find() ) {
			String key = sb
					.substring(m.start(), m.end());
			// The whole matched tag, asterisks included, is the map key.
			Object rep = pReplacements.get( key );

			// When the value is missing and tags are kept, the matcher moves on. Otherwise the tag
			// is replaced, with an empty string if the value is null or is neither a String nor a
			// Number.
			if ( rep != null || pRemoveUnreplaced ) {
				String repString = null;
				if ( rep instanceof String )
					repString = (String) rep;
				else if ( rep instanceof Number ) {
					double d = ((Number) rep).doubleValue();
					long lon = ((Number) rep).longValue();
					// Whole-valued numbers are formatted as longs so no decimals appear, e.g. 5.0
					// gives "5", while 2.75 fails the check and is formatted as a double, "2.75".
					if ( d == lon ) {
						if (moneyFormater != null) {
							repString = moneyFormater.format(lon);
						} else {
							repString = String.format("%d", lon);
						}
						
					} else {
						if (moneyFormater != null) {
							repString = moneyFormater.format(d);
						} else {
							repString = String.format("%.02f", d);
						}
						
					}
				}

				sb.replace( m.start(), m.end(), (repString == null ? ""
						: repString.toString()) );

				// the buffer changed, so restart matching on it
				m = p.matcher( sb );
			}
		}

		return sb.toString();
	}

}
