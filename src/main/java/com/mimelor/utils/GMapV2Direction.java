package com.mimelor.utils;

import com.google.android.gms.maps.model.LatLng;
import com.mimelor.app.MimelorApplication;
import com.mimelor.supermalkarawaci.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Client of the directions service named by the string resource directions_url, which answers in
 * the Directions API XML shape (DirectionsResponse/route/leg/step, each step with polyline/points).
 */
public class GMapV2Direction
{
	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Fetches the route from start to end for the travel mode (e.g. "walking"). Blocks on the
	 * network, so call it off the UI thread. Returns null when the request or the parsing fails.
	 */
	public Document getDocument(LatLng start, LatLng end, String mode)
	{
		Document doc = null;
		try
		{
			String url = MimelorApplication.getInstance().getString(R.string.directions_url)
					+ "?origin=" + start.latitude + "," + start.longitude
					+ "&destination=" + end.latitude + "," + end.longitude
					+ "&mode=" + mode;
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				InputStream in = connection.getInputStream();
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				in.close();
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
		}
		return doc;
	}

	/**
	 * The route's points in order: every step's encoded polyline, decoded. A null document gives an
	 * empty list.
	 */
	public ArrayList<LatLng> getDirection(Document doc)
	{
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		if (doc == null)
			return points;

		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++)
		{
			Element polyline = (Element) ((Element) steps.item(i)).getElementsByTagName("polyline").item(0);
			String encoded = polyline.getElementsByTagName("points").item(0).getTextContent();
			points.addAll(decodePoly(encoded));
		}
		return points;
	}

	/**
	 * Decodes the encoded polyline format: each value is a zigzag-signed delta in 1e-5 degrees,
	 * written in 5-bit chunks (low first) plus 63, with 0x20 set on every chunk but the last.
	 */
	private ArrayList<LatLng> decodePoly(String encoded)
	{
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length())
		{
			int[] value = new int[2];
			for (int k = 0; k < 2; k++)
			{
				int b;
				int shift = 0;
				int result = 0;
				do
				{
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				}
				while (b >= 0x20);
				value[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
