/*
 * Static helper methods for an Android client, grouped by task: copying a bundled database or any
 * file, sending form-encoded HTTP or HTTPS POSTs and returning the response text, converting
 * dates, JSON and cursor columns, checking device, network and location state, resolving event
 * venue and organiser names through SClientManager, downsampling and JPEG-compressing images to
 * sizes read from server defaults, AES string encryption, and weighted random picking. The only
 * shared state is the static SERVER_DATE_FORMATTER, used by the one-argument date methods. Many
 * methods catch every exception and return null, false, -1 or a passed-in default instead of
 * throwing. The POST methods rethrow only unknown-host and timeout errors.
 */
package com.mimelor.internal;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.mimelor.SClientManager;
import com.mimelor.SLog;
import com.mimelor.device.DeviceUtility;
import com.mimelor.model.SEvent;
import com.mimelor.model.SLocation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public class Utility {

	/**
	 * Pattern for the server's timestamps: a 24-hour clock with seconds. SERVER_DATE_FORMATTER is
	 * built from it.
	 */
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * One shared formatter behind getDateAsString(Date) and getDate(String). It is public and not
	 * final, so replacing it changes how both methods format and parse. It uses the device's
	 * default locale.
	 */
	public static SimpleDateFormat SERVER_DATE_FORMATTER = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.getDefault());

	private Utility() {
	}

	/**
	 * Only checks that a file exists at the path, not that it holds a usable database.
	 */
	public static boolean checkDataBase(String databasePath) {
		File dbFile = new File(databasePath);
		return dbFile.exists();
	}

	/**
	 * Copies the asset named dbname to dbDir + dbname. The two strings are joined with no
	 * separator, so dbDir must end with one. An existing file there is truncated and overwritten,
	 * and read or write failures reach the caller.
	 */
	public static void copyDataBase(Context context, String dbname, String dbDir) throws Exception {
		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open(dbname);
		OutputStream myOutput = null;
		try {

		// Path to the just created empty db
		String outFileName = dbDir + dbname;

		// Open the empty db as the output stream
		myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		} finally {
			// The nested finally makes sure the asset stream is closed even when closing the
			// output file throws.
			try {
				if (myOutput != null)
					myOutput.close();
			} finally {
				myInput.close();
			}
		}
	}

	/**
	 * Returns true only when the source exists and every byte was written to newPath, which is
	 * overwritten if present. A missing source gives false with no log, and an I/O failure is
	 * logged and gives false.
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		boolean isSuccess = false;
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // file exists?
				InputStream inStream = new FileInputStream(oldPath); // read old file
				FileOutputStream fs = null;
				try {
					fs = new FileOutputStream(newPath); // create new one
					byte[] buffer = new byte[1444];
					while ((byteread = inStream.read(buffer)) != -1) {
						bytesum += byteread; // count old files size
						fs.write(buffer, 0, byteread);
					}
				} finally {
					// The input is closed first, and the output is still closed if that throws.
					try {
						inStream.close();
					} finally {
						if (fs != null)
							fs.close();
					}
				}
				isSuccess = true;
			}
		} catch (Exception e) {
			SLog.e("Copy File", "Exception", e);
		}
		return isSuccess;
	}

	// HTTP POST request
	public static String makePOSTRequest(String request, String parmsString, int timeout) throws SocketTimeoutException, UnknownHostException {
		// Form POST without the time and key headers; the same result and exception rules apply.
		return makePOSTRequest(request, parmsString, null, null, timeout);
	}

	/**
	 * Sends parmsString as the request body and returns the response text only for status 200 or
	 * 201. Every other status, and any failure other than an unknown host or a timeout, gives
	 * null; those two exception types propagate to the caller.
	 */
	public static String makePOSTRequest(String request, String parmsString, String timeStr, String spublicKey, int timeout) throws SocketTimeoutException, UnknownHostException {
		final int HTTP_OK = 200;
		final int HTTP_CREATED = 201;
		// Always true, so gzip is always requested. Whether the body is decompressed depends only
		// on the response's Content-Encoding header.
		boolean gzipresponse = true;
		HttpURLConnection c = null;
		String encodingType = null;
		try {
			URL u = new URL(request);
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (gzipresponse) {
				c.setRequestProperty("Accept-Encoding", "gzip");
			}
			// The same timeout, in milliseconds, limits both connecting and each read.
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setDoOutput(true);

			// The time and key headers are added only when their values are non-null.
			if (timeStr != null) {
				c.setRequestProperty("X-Mimelor-Time", timeStr);
			}
			if (spublicKey != null) {
				c.setRequestProperty("X-Mimelor-Key", spublicKey);
			}

			// The header map is turned into text only when debug logging is enabled.
			if (SLog.available(Log.DEBUG)) {
				Map<String, List<String>> headers = c.getRequestProperties();
				if (headers != null) {
					String headsrt = headers.toString();
					SLog.d("retuest headers", headsrt);
				}
			}

			OutputStream output = null;
			try {
				output = c.getOutputStream();
				// The body is written with the platform default charset and is not encoded here,
				// so parmsString must already be form-encoded, for example a=1&b=2.
				output.write(parmsString.getBytes());
			} finally {
				if (output != null) {
					output.close();
				}
			}
			// Opening the output stream has already connected, so this call has no further effect.
			c.connect();

			int status = c.getResponseCode();

			// Only 200 and 201 are read. Any other status falls out of the switch to the shared
			// disconnect and a null return.
			switch (status) {
				case HTTP_OK:
				case HTTP_CREATED:
					encodingType = c.getHeaderField("Content-Encoding");
					InputStream instream = c.getInputStream();
					BufferedReader br;
					// Check if response is gziped ;
					if (encodingType != null && encodingType.equalsIgnoreCase("gzip")) {
						GZIPInputStream instrgzip = new GZIPInputStream(instream);
						br = new BufferedReader(new InputStreamReader(instrgzip));
					} else {
						br = new BufferedReader(new InputStreamReader(instream));
					}
					StringBuilder sb = new StringBuilder();
					String line;
					String lineseparator = System.getProperty("line.separator");
					// readLine drops the original line endings and the system separator is added
					// after every line, so a non-empty result always ends with a separator.
					while ((line = br.readLine()) != null) {
						sb.append(line + lineseparator);
					}
					br.close();
					if (c != null) {
						c.disconnect();
						c = null;
					}
					return sb.toString();
			}

		} catch (MalformedURLException ex) {
			SLog.e("HTTP Post Request", "MalformedURLException Exception", ex);
		} catch (UnknownHostException ex) {
			throw ex;
		} catch (SocketTimeoutException ex) {
			throw ex;
		} catch (Exception ex) {
			SLog.e("HTTP Post Request", "Exception", ex);
		}
		// Reached after a non-success status or a logged exception, so the connection is closed
		// before returning null.
		if (c != null) {
			c.disconnect();
		}
		return null;
	}

	// HTTPS POST request
	public static String makeHttpsPOSTRequest(Context context, String request, String parmsString, String timeStr, String spublicKey, int timeout) throws SocketTimeoutException, UnknownHostException {

		// Same flow as makePOSTRequest, but over HttpsURLConnection.
		final int HTTP_OK = 200;
		final int HTTP_CREATED = 201;
		boolean gzipresponse = true;
		HttpsURLConnection c = null;
		String encodingType = null;
		try {
			URL u = new URL(request);
			c = (HttpsURLConnection) u.openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (gzipresponse) {
				c.setRequestProperty("Accept-Encoding", "gzip");
			}
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setDoOutput(true);

			if (timeStr != null) {
				c.setRequestProperty("X-Mimelor-Time", timeStr);
			}
			if (spublicKey != null) {
				c.setRequestProperty("X-Mimelor-Key", spublicKey);
			}

			if (SLog.available(Log.DEBUG)) {
				Map<String, List<String>> headers = c.getRequestProperties();
				if (headers != null) {
					String headsrt = headers.toString();
					SLog.d("retuest headers", headsrt);
				}
			}

			OutputStream output = null;
			try {
				output = c.getOutputStream();
				output.write(parmsString.getBytes());
			} finally {
				if (output != null) {
					output.close();
				}
			}
			c.connect();

			int status = c.getResponseCode();

			switch (status) {
				case HTTP_OK:
				case HTTP_CREATED:
					encodingType = c.getHeaderField("Content-Encoding");
					InputStream instream = c.getInputStream();
					BufferedReader br;
					// Check if response is gziped ;
					if (encodingType != null && encodingType.equalsIgnoreCase("gzip")) {
						GZIPInputStream instrgzip = new GZIPInputStream(instream);
						br = new BufferedReader(new InputStreamReader(instrgzip));
					} else {
						br = new BufferedReader(new InputStreamReader(instream));
					}
					StringBuilder sb = new StringBuilder();
					String line;
					String lineseparator = System.getProperty("line.separator");
					while ((line = br.readLine()) != null) {
						sb.append(line + lineseparator);
					}
					br.close();
					if (c != null) {
						c.disconnect();
						c = null;
					}
					return sb.toString();
			}

		} catch (MalformedURLException ex) {
			SLog.e("HTTPs Post Request", "MalformedURLException Exception", ex);
		} catch (UnknownHostException ex) {
			throw ex;
		} catch (SocketTimeoutException ex) {
			throw ex;
		} catch (Exception ex) {
			SLog.e("HTTPs Post Request", "Exception", ex);
		}
		if (c != null) {
			c.disconnect();
		}
		return null;
	}

	/**
	 * Gson serialization of any object; null if serialization throws.
	 */
	public static String getJson(Object obj) {
		Gson gson = new Gson();
		String result = null;
		try {
			result = gson.toJson(obj);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Formats with a caller-supplied pattern. An invalid pattern or a null date gives null.
	 */
	public static String getDateAsString(Date date, String format) {
		String datestr = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
			datestr = formatter.format(date);
		} catch (Exception e) {
		}
		return datestr;
	}

	/**
	 * Parses with a caller-supplied pattern. Text that doesn't match, or null input, gives null.
	 */
	public static Date getDate(String datestr, String format) {
		Date date = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
			date = formatter.parse(datestr);
		} catch (Exception e) {
		}
		return date;
	}

	/**
	 * Uses the shared server formatter, so the output follows SERVER_DATE_FORMAT.
	 */
	public static String getDateAsString(Date date) {
		String datestr = null;
		try {
			datestr = SERVER_DATE_FORMATTER.format(date);
		} catch (Exception e) {
		}
		return datestr;
	}

	/**
	 * Inverse of getDateAsString(Date); text that doesn't parse gives null.
	 */
	public static Date getDate(String datestr) {
		Date date = null;
		try {
			date = SERVER_DATE_FORMATTER.parse(datestr);
		} catch (Exception e) {
		}
		return date;
	}

	/**
	 * getIdentifier returns 0 for an unknown name. getString(0) then throws, and the method
	 * returns null.
	 */
	public static String getStringResourceByName(Context c, String aString) {
		String s = null;
		try {
			String packageName = c.getPackageName();
			int resId = c.getResources().getIdentifier(aString, "string", packageName);
			s = c.getString(resId);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * The column holds a JSON array such as ["a","b"]. Malformed JSON gives an empty array, but a
	 * null column value passed to Gson gives null.
	 */
	public static String[] getStringArray(Cursor cursor, int columnIndex) {
		String[] ss = null;
		try {
			Gson gson = new Gson();
			String arrayJson = cursor.getString(columnIndex);
			ss = gson.fromJson(arrayJson, String[].class);
		} catch (Exception e) {
			ss = new String[0];
		}
		return ss;
	}

	/**
	 * Same as getStringArray for numbers, for example "[1,2,3]" gives {1, 2, 3}. Malformed JSON
	 * gives an empty array.
	 */
	public static Integer[] getIntegerArray(Cursor cursor, int columnIndex) {
		Integer[] integers = null;
		try {
			Gson gson = new Gson();
			String arrayJson = cursor.getString(columnIndex);
			integers = gson.fromJson(arrayJson, Integer[].class);
		} catch (Exception e) {
			integers = new Integer[0];
		}
		return integers;
	}

	/**
	 * Reads epoch milliseconds. Zero or a negative value means no date and returns null, matching
	 * setDate, which stores 0 for null.
	 */
	public static Date getDate(Cursor cursor, int columnIndex) {
		Date date = null;
		try {
			Long dateInMs = cursor.getLong(columnIndex);
			if (dateInMs > 0) {
				date = new Date(dateInMs);
			}
		} catch (Exception e) {
		}
		return date;
	}

	/**
	 * Stores epoch milliseconds, and 0 for a null date, so getDate(Cursor) reads it back as null.
	 */
	public static void setDate(ContentValues values, String key, Date date) {
		try {
			if (date != null) {
				values.put(key, date.getTime());
			} else {
				values.put(key, 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reports false both when the GPS provider is off and when the query fails.
	 */
	public static boolean isGPSProviderAvailable(Context context) {
		LocationManager lm = null;
		boolean gps_enabled = false;
		try {
			if (lm == null)
				lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}

		return gps_enabled;
	}

	/**
	 * Same as isGPSProviderAvailable, for the network location provider.
	 */
	public static boolean isNetworkProviderAvailable(Context context) {
		LocationManager lm = null;
		boolean network_enabled = false;
		try {
			if (lm == null)
				lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		return network_enabled;
	}

	/**
	 * Builds lowercase hex from the digest through a positive BigInteger, which drops leading zero
	 * digits. A digest whose first byte is 0x0f gives 31 hex characters, so the loop pads with
	 * zeros to the full 32. Input bytes use the platform default charset.
	 */
	public static String getMD5String(String inputString) {
		String md5String = null;
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(inputString.getBytes());
			BigInteger number = new BigInteger(1, messageDigest);
			md5String = number.toString(16);

			while (md5String.length() < 32)
				md5String = "0" + md5String;

		} catch (Exception e) {
		}
		return md5String;
	}

	/**
	 * Builds a UUID from three device identifiers. The Android ID hash forms the high 64 bits. The
	 * device-ID hash, shifted into the top 32 bits, is OR-ed with the SIM serial hash to form the
	 * low 64 bits. Null identifiers become the text "null" through string concatenation, so
	 * hashCode never sees null. Nothing is caught, so TelephonyManager failures reach the caller.
	 */
	public static String getUniqueID(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();

		return deviceId;
	}

	/**
	 * Strips the brackets from Arrays.toString, so {1, 2, 3} gives "1, 2, 3" with comma-space
	 * separators. A null array gives the text "null".
	 */
	public static String getCommaSepratedString(Integer[] array) {
		String s = null;
		try {
			s = Arrays.toString(array).replace("[", "").replace("]", "");
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * A null context gives false. A network that is still connecting counts as connected.
	 */
	public static boolean isConnectedToInternet(Context ctx) {
		boolean connected = false;
		if (ctx != null) {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				connected = true;
			} else {
				connected = false;
			}
		}
		return connected;
	}

	/**
	 * Reads the application label resource and returns null if it can't be resolved.
	 */
	public static String getAppName(Context context) {
		String title = null;
		try {
			title = context.getResources().getString(context.getApplicationInfo().labelRes);
		} catch (Exception e) {
		}
		return title;
	}

	/**
	 * results[0] holds the distance in meters. A null coordinate fails when unboxed, and that or
	 * any other failure leaves the -1 marker.
	 */
	public static Float distance(Double startLatitude, Double startLongitude, Double endLatitude, Double endLongitude) {
		Float distance = -1.0f;
		try {
			float[] results = new float[3];
			Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
			distance = results[0];
		} catch (Exception e) {
		}
		return distance;
	}

	/**
	 * Measures from the position held by SClientManager to the location's coordinates. A location
	 * without coordinates gives -1.
	 */
	public static Float distanceFromCurrentLocation(Context context, SLocation location) {
		Float distance = -1.0f;
		try {
			distance = Utility.distance(SClientManager.getInstance().getLatitude(), SClientManager.getInstance().getLongitude(), location.getCoordinates().getLatitude(), location
					.getCoordinates().getLongitude());
		} catch (Exception e) {
		}
		return distance;
	}

	/**
	 * Picks the lookup by the venue's type and takes that record's name. defaultName is replaced
	 * only after getName() succeeds, so a lookup that returns null or throws keeps the caller's
	 * default. Types not listed also keep it.
	 */
	public static String getVenueName(Context context, SEvent event, String defaultName) {
		if (event != null && event.getVenue() != null && event.getVenue().getType() != null && event.getVenue().getId() != null) {
			try {
				Integer Id = event.getVenue().getId();
				switch (event.getVenue().getType()) {
					case OUTLET:
						defaultName = SClientManager.getInstance().getOutletById(context, Id).getName();
						break;
					case LOCATION:
						defaultName = SClientManager.getInstance().getLocationById(context, Id).getName();
						break;
					case ORGANISER:
						defaultName = SClientManager.getInstance().getOrganiserById(context, Id).getName();
						break;
					case VENUE:
						defaultName = SClientManager.getInstance().getVenueById(context, Id).getName();
						break;
					case MERCHANT:
						defaultName = SClientManager.getInstance().getMerchantById(context, Id).getName();
						break;
					default:
						break;
				}
			} catch (Exception e) {
			}
		}
		return defaultName;
	}

	/**
	 * Like getVenueName, but with no VENUE case, so an organiser of that type keeps the default
	 * name.
	 */
	public static String getOrganiserName(Context context, SEvent event, String defaultName) {
		if (event != null && event.getOrganiser() != null && event.getOrganiser().getType() != null && event.getOrganiser().getId() != null) {
			try {
				Integer Id = event.getOrganiser().getId();
				switch (event.getOrganiser().getType()) {
					case OUTLET:
						defaultName = SClientManager.getInstance().getOutletById(context, Id).getName();
						break;
					case LOCATION:
						defaultName = SClientManager.getInstance().getLocationById(context, Id).getName();
						break;
					case ORGANISER:
						defaultName = SClientManager.getInstance().getOrganiserById(context, Id).getName();
						break;
					case MERCHANT:
						defaultName = SClientManager.getInstance().getMerchantById(context, Id).getName();
						break;
					default:
						break;
				}
			} catch (Exception e) {
			}
		}
		return defaultName;
	}

	/**
	 * Opens a chooser for a plain-text send intent. filePath is parsed as a Uri and attached as
	 * the stream, so it must be a URI string such as a file or content URI. CC is added only when
	 * non-null.
	 */
	public static void email(Context context, String emailTo, String emailCC, String subject, String emailText, String filePath) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTo });
		if (emailCC != null)
			emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] { emailCC });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
		Uri path = Uri.parse(filePath);
		emailIntent.putExtra(Intent.EXTRA_STREAM, path);

		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Shows a notification only when SClientManager reports debugging mode for this context.
	 */
	public static void debugNotification(Context c, String msg) {
		if (c != null && msg != null && SClientManager.getInstance().isDebuggingMode(c)) {
			DeviceUtility.showNotification(c, null, msg, null, false, false);
		}
	}

	/**
	 * Sorts the list in place by ascending distance from the current position. Both distances are
	 * recomputed on every comparison. An entry whose distance can't be computed gets -1 and sorts
	 * to the front. Returns false if sorting throws, for example on a null list.
	 */
	public static boolean sortLocationsByDistance(final Context context, ArrayList<SLocation> locations) {
		boolean result = false;
		try {
			Collections.sort(locations, new Comparator<SLocation>() {
				public int compare(SLocation lhs, SLocation rhs) {
					Float lhsDis = Utility.distanceFromCurrentLocation(context, lhs);
					Float rhsDis = Utility.distanceFromCurrentLocation(context, rhs);
					return lhsDis.compareTo(rhsDis);
				}
			});

			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * quoteReplacement makes $ and \ in the replacement literal, and a null replacement removes
	 * matches. An invalid pattern or a null string returns the input unchanged.
	 */
	public static String replaceAllPatren(String string, String patren, String replacement) {
		try {
			string = string.replaceAll(patren, Matcher.quoteReplacement(replacement == null ? "" : replacement));
		} catch (Exception e) {
		}
		return string;
	}

	/**
	 * Checks the inputs, reads only the image bounds, picks a power-of-two sample size for the
	 * configured target size, decodes the image, then JPEG-compresses it at the configured
	 * quality. Each failed step logs and returns null.
	 */
	public static byte[] decodeSampledBitmapAndCompressFromResource(Context context, String filePath,
	                                                                SClientManager.UploadImageType uploadImageType) {

		byte[] bytesArray = null;

		if (uploadImageType == null) {
			SLog.e("DecodeBitmap", "Upload image type can't be null");
			return bytesArray;
		}

		if (filePath == null) {
			SLog.e("DecodeBitmap", "Image filepath can't be null");
			return bytesArray;
		}

		File file = new File(filePath);

		if (!file.exists()) {
			SLog.e("DecodeBitmap", "Image file doesn't exist");
			return bytesArray;
		}

		int reqWidth = getRequiredWidth(context, uploadImageType);
		int reqHeight = getRequiredHeight(context, uploadImageType);

		if (reqHeight <= 0 || reqWidth <= 0) {
			SLog.e("DecodeBitmap", "Image required width or height is can't be 0");
			return bytesArray;
		}

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, and
		// calculateInSampleSize needs those values.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// This second pass decodes the pixels at the chosen sample size.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

		if (bitmap == null) {
			SLog.e("DecodeBitmap", "Unable to decode bitmap");
			return bytesArray;
		}

		try {
			int jepcCompressionQuality = getJepcCompressionQuality(context, uploadImageType);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, jepcCompressionQuality, baos);
			bytesArray = baos.toByteArray();
			baos.close();
			if (bytesArray != null) {
				return bytesArray;
			}
		} catch (Exception e) {
			SLog.e("DecodeBitmap", "Exception compressing bitmap", e);
			return null;
		}

		SLog.e("DecodeBitmap", "Exception compressing bitmap");
		return null;
	}

	/**
	 * Example: a 4000x3000 image with a 512x512 target halves to 2000x1500. Sample size 1 gives
	 * 2000 and 1500, both above 512, so it becomes 2. That gives 1000 and 750, still above, so it
	 * becomes 4. That gives 500 and 375, which stops the loop. The result is 4, decoding about
	 * 1000x750, still at least the target.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image already within both limits keeps sample size 1.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Reads the server default named after the upload type plus "_IMAGE_WIDTH". A missing,
	 * unparsable or non-positive value falls back to 512.
	 */
	public static int getRequiredWidth(Context context, SClientManager.UploadImageType uploadImageType) {
		int value = 0;
		try {
			String str = SClientManager.getInstance().getServerDefault(context, uploadImageType.toString() + "_IMAGE_WIDTH");
			value = Integer.parseInt(str);
		} catch (Exception e) {
		}
		if (value <= 0) {
			value = 512;
		}
		return value;
	}

	/**
	 * Same rule as getRequiredWidth with the "_IMAGE_HEIGHT" suffix, falling back to 512.
	 */
	public static int getRequiredHeight(Context context, SClientManager.UploadImageType uploadImageType) {
		int value = 0;
		try {
			String str = SClientManager.getInstance().getServerDefault(context, uploadImageType.toString() + "_IMAGE_HEIGHT");
			value = Integer.parseInt(str);
		} catch (Exception e) {
		}
		if (value <= 0) {
			value = 512;
		}
		return value;
	}

	/**
	 * Quality on JPEG's 0–100 scale from the type's server default. A missing, unparsable or
	 * non-positive value gives 10.
	 */
	public static int getJepcCompressionQuality(Context context, SClientManager.UploadImageType uploadImageType) {
		int value = 0;
		try {
			String str = SClientManager.getInstance().getServerDefault(context, uploadImageType.toString() + "_IMAGE_JEPC_COMPRESSION_QUALITY");
			value = Integer.parseInt(str);
		} catch (Exception e) {
		}
		if (value <= 0) {
			value = 10;
		}
		return value;
	}

	public static class Security {
		/**
		 * The key string's default-charset bytes are used directly as the AES key, so they must be
		 * 16, 24 or 32 bytes long or init throws. The ciphertext is returned as Base64 with
		 * default flags.
		 */
		public static String encrypt(String input, String key) {
			byte[] crypted = null;
			try {
				if (input == null || key == null)
					return null;
				SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "AES");
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, skey);
				crypted = cipher.doFinal(input.getBytes());
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			return new String(Base64.encode(crypted, 0));
		}

		/**
		 * Reverses encrypt: Base64-decodes, then decrypts with the same key bytes. A null input or
		 * key, a wrong key that fails padding, or bad Base64 gives null.
		 */
		public static String decrypt(String input, String key) {
			byte[] output = null;
			try {
				if (input == null || key == null)
					return null;
				SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "AES");
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, skey);
				output = cipher.doFinal(Base64.decode(input, 0));
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			if (output == null)
				return null;
			return new String(output);
		}
	}

	/**
	 * Weighted random picker. Each added item is stored under the running total of weights, and
	 * next() draws a number in 1..total and takes the first key at or above it.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static class RandomCollection<E> {
		private final NavigableMap<Long, E> map = new TreeMap<Long, E>();
		private final Random random;
		private long total = 0;

		public RandomCollection(Random random) {
			this.random = random;
		}

		public RandomCollection() {
			this(new Random());
		}

		/**
		 * Non-positive weights are ignored. Adding A with weight 3 and then B with weight 5 stores
		 * keys 3→A and 8→B, so total becomes 8.
		 */
		public void add(int weight, E result) {
			if (weight <= 0)
				return;
			total += weight;
			map.put(total, result);
		}

		public E next() {
			E o = null;
			try {
				// With nothing added, total is 0 and next() returns null.
				if (total > 0) {
					// pick a value in [1, total] so each entry is chosen in proportion to its weight
					long value = (random.nextLong() & Long.MAX_VALUE) % total + 1;
					// With keys 3→A and 8→B, values 1–3 map to A and 4–8 map to B, giving chances
					// of 3/8 and 5/8. Masking with Long.MAX_VALUE keeps the draw non-negative
					// before the modulo.
					o = map.ceilingEntry(value).getValue();
				}
			} catch (Exception e) {
			}
			return o;
		}
	}

}
