/*
 * Shows a list of social media links, each row with a title, a bundled icon chosen by its "image"
 * key and a background colour from its "bgColor" hex. Rows come from the current SLocation's
 * social media list, or from a built-in JSON list when that list cannot be read or is empty.
 * initializeView finds the ListView before calling reloadList, which attaches the adapter and
 * makes the fragment the click listener. Tapping a row opens its "url" in WebviewFragment, passed
 * in a bundle under "weburl".
 */
package com.mimelor.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.model.SLocation;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements OnItemClickListener itself so taps can read the tapped row back from mAdapter.
 */
public class ConnectWithUsFragment extends MimelorFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * UI for this fragment
	 */
	private ListView mListView;

	/**
	 * Adapter
	 */
	private Adapter mAdapter;

	private Logger LOG = LoggerFactory.getLogger(getClass());

	public ConnectWithUsFragment() {
		super(R.layout.connect_with_us);
	}

	/**
	 * Needs mListView to be set already, which is why initializeView calls it only after
	 * findViewById.
	 */
	void reloadList() {
		setViewVisible(true);

		ArrayList<HashMap<String, String>> list = null;
		// If currentLocation is null, calling getSocialMedia throws a NullPointerException; it and
		// any other exception are swallowed and leave list null, so the fallback below is used.
		try {
			SLocation currentLocation = LocationSelectFragment
					.getCurrentLocation(getActivity());

			list = currentLocation.getSocialMedia();
		} catch (Exception e1) {
		}

		// Location data is kept unchanged when it has at least one entry; only a null or empty
		// list switches to the fallback.
		if (list != null && list.size() > 0) {

		} else {
			// Fall back to a built-in list of social media entries
			try {
				// Fallback array of five objects, each with title, image, bgColor and url keys;
				// its image values are exactly the keys the adapter's switch maps to drawables.
				String dummyString = "[{\"title\":\"Facebook\",\"image\":\"facebook\",\"bgColor\":\"FFFFFF\",\"url\":\"https://www.facebook.com/examplemall\"},{\"title\":\"Youtube\",\"image\":\"youtobe\",\"bgColor\":\"FFFFFF\",\"url\":\"https://www.youtube.com/user/examplemall\"},{\"title\":\"Instagram\",\"image\":\"instagram\",\"bgColor\":\"FFFFFF\",\"url\":\"https://www.facebook.com/examplemall\"},{\"title\":\"Zalo\",\"image\":\"zalo\",\"bgColor\":\"FFFFFF\",\"url\":\"https://www.youtube.com/user/examplemall\"},{\"title\":\"Viber\",\"image\":\"viber\",\"bgColor\":\"FFFFFF\",\"url\":\"https://www.facebook.com/examplemall\"}]";

				Gson gson = new Gson();
				// The anonymous TypeToken subclass keeps the generic type, so Gson builds an
				// ArrayList of HashMap<String, String>; a parse failure is swallowed and leaves
				// list null.
				list = gson
						.fromJson(
								dummyString,
								new TypeToken<ArrayList<HashMap<String, String>>>() {
								}.getType());

			} catch (Exception e) {
			}
		}

		if (list != null || list.size() > 0) {
			// The adapter wraps list directly, so rows keep the JSON order.
			mAdapter = new Adapter(getActivity(),
					R.layout.connect_with_us_row, R.id.textView, list);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		} else {
			setViewVisible(false);
		}
	}

	@Override
	protected void onChangeLocation() {
		super.onChangeLocation();
	}

	@Override
	protected void initializeView() {

		try {
			// A failure while setting the background or the title is only logged and does not stop
			// the list from being built.
			getView().getRootView().setBackgroundColor(
					getResources().getColor(R.color.general_bg));
			setTitle(getActivity().getResources().getString(
					R.string.app_name));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		mListView = (ListView) getView().findViewById(
				R.id.connectWithUslistView);
		reloadList();
	}

	/**
	 * The list is built synchronously in initializeView, so the loading hooks below report nothing
	 * to do.
	 */
	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	protected void loadContentInBackground() {
	}

	@Override
	protected void loadView() {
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// A row whose map has no "url" key yields null and the tap is ignored.
		String urlStr = mAdapter.getItem(position).get("url");

		if (urlStr != null) {

			Bundle bundle = new Bundle();
			bundle.putString("weburl", urlStr);

			MimelorFragmentActivity.fireFragmentIntent(getActivity(),
					WebviewFragment.class, bundle);
		}

	}

	/**
	 * Lets ArrayAdapter inflate connect_with_us_row and recycle convert views, then decorates each
	 * row with its title, colour and icon.
	 */
	class Adapter extends ArrayAdapter<HashMap<String, String>> {

		/**
		 * Turns on memory and disc caching for the image loader call at the end of getView.
		 */
		private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().build();

		public Adapter(Context context, int resource, int textViewResourceId,
				List<HashMap<String, String>> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);

			TextView tvTitle = (TextView) view.findViewById(R.id.textView);
			ImageView imgIcon = (ImageView) view.findViewById(R.id.imageView);

			// Cleared first because a recycled row view still holds the previous row's icon.
			imgIcon.setImageBitmap(null);
			imgIcon.setBackgroundDrawable(null);

			HashMap<String, String> item = getItem(position);

			if (tvTitle != null && item != null) {

				tvTitle.setText(getItem(position).get("title"));

				LOG.debug("item name: " + getItem(position).get("title")
						+ ", imageUrl: " + item.get("image"));
				System.out.println("position: " + position + ", item name: "
						+ getItem(position).get("title") + ", image: "
						+ item.get("image"));

				try {
					String bgColorstr = item.get("bgColor");
					// bgColor is stored without the '#', so "FFFFFF" becomes "#FFFFFF" (white); a
					// missing or malformed value makes parseColor throw, which is caught and
					// leaves the row background unchanged.
					Integer color = Color.parseColor("#" + bgColorstr);

					if (color != null)
						view.setBackgroundColor(color);
					else
						view.setBackgroundColor(getResources().getColor(
								R.color.transparent));

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (item.get("image") != null) {

					String id = item.get("image");

					// Unknown keys match no case and leave the icon cleared; the YouTube entry
					// uses the key "youtobe".
					switch (id) {
					case "facebook":
						imgIcon.setImageResource(R.drawable.facebook);
						break;
					case "youtobe":
						imgIcon.setImageResource(R.drawable.youtube);
						break;
					case "instagram":
						imgIcon.setImageResource(R.drawable.instagram);
						break;
					case "zalo":
						imgIcon.setImageResource(R.drawable.zalo);
						break;
					case "viber":
						imgIcon.setImageResource(R.drawable.viber);
						break;
					}
				}
				// The same image value is also handed to the image loader with the caching options
				// above.
				getImageLoaderWithConfig().displayImage(item.get("image"),
						imgIcon, imgDisplayOptions);
			}

			return view;
		}
	}

}
