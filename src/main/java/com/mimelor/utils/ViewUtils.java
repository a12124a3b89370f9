package com.mimelor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.mimelor.app.Constants;
import com.mimelor.app.Constants.Defaults;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.adapter.ImagePagerAdapter;
import com.mimelor.app.fragments.CaptureReceiptFragment;
import com.mimelor.app.fragments.UploadCapturedPhoto;
import com.mimelor.supermalkarawaci.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View helpers shared by the fragments: image loading, the receipt scan menu and the image header
 * of the listing screens.
 */
public class ViewUtils
{
	private static Logger LOG = LoggerFactory.getLogger(ViewUtils.class);

	/**
	 * The listing screens that can carry an image header, each with its own configured images and
	 * ratio.
	 */
	public enum ListHearderType
	{
		Brands, RewardsListing, OffersListing, EventListing
	}

	/**
	 * Loads the image at url into imageView through the shared universal-image-loader, giving it a
	 * default configuration if nothing has initialised it yet.
	 */
	public static void displayImage(Context context, String url, ImageView imageView)
	{
		if (!ImageLoader.getInstance().isInited())
		{
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).build());
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
				.showImageOnLoading(R.drawable.n_image_default).showImageForEmptyUri(R.drawable.n_image_default)
				.showImageOnFail(R.drawable.n_image_default).build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/**
	 * Offers Constants.SCAN_OPTIONS. "SCAN NOW" opens the camera screen (CaptureReceiptFragment);
	 * "UPLOAD SAVED IMAGE" lets the user pick an image from the gallery and opens it in the upload
	 * screen (UploadCapturedPhoto). argu, which may be null, is handed on to the opened screen.
	 */
	public static void showDialogCamera(final FragmentActivity activity, final Bundle argu, final Logger log)
	{
		new AlertDialog.Builder(activity)
				.setItems(Constants.SCAN_OPTIONS, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						log.info("scan option: " + Constants.SCAN_OPTIONS[which]);
						if (which == 0)
						{
							MimelorFragmentActivity.fireFragmentIntent(activity, CaptureReceiptFragment.class, argu);
						}
						else
						{
							// The pick result comes back to this fragment, not to the screen that
							// showed the dialog.
							SavedImagePickFragment pick = new SavedImagePickFragment();
							pick.setArguments(argu);
							activity.getSupportFragmentManager().beginTransaction().add(pick, SavedImagePickFragment.class.getName()).commit();
						}
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Screenless fragment that asks the gallery for an image and opens the upload screen with its
	 * file path as CAPTURED_IMAGE_FILE_PATH. It removes itself once the gallery answers.
	 */
	public static class SavedImagePickFragment extends Fragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// After a re-creation the pick is already under way.
			if (savedInstanceState == null)
			{
				Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intentGallery, CaptureReceiptFragment.SCAN_RECEIPT_SELECT_REQUEST_CODE);
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			if (requestCode == CaptureReceiptFragment.SCAN_RECEIPT_SELECT_REQUEST_CODE
					&& resultCode == Activity.RESULT_OK && data != null)
			{
				Bundle argu = getArguments() == null ? new Bundle() : new Bundle(getArguments());
				argu.putString("CAPTURED_IMAGE_FILE_PATH", getPath(data.getData()));
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), UploadCapturedPhoto.class, argu);
			}
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}

		/**
		 * The file path of a picked image, read from the media store; when the query gives no
		 * cursor, the URI's own path (file URIs).
		 */
		private String getPath(Uri uri)
		{
			String path = null;
			if (uri != null)
			{
				Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
				if (cursor != null)
				{
					try
					{
						if (cursor.moveToFirst())
						{
							path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
						}
					}
					finally
					{
						cursor.close();
					}
				}
				else
				{
					path = uri.getPath();
				}
			}
			return path;
		}
	}

	/**
	 * Adds a header of swipeable images to the list, from the JSON string array configured for the
	 * screen (e.g. OFFER_LISTING_HEADER_IMAGE), with a height of the screen width times the
	 * configured ratio (0.625 when none is set). Returns the header, or null when no image is
	 * configured.
	 */
	public static LinearLayout addImageToListViewHeader(Activity activity, ListView listView, ListHearderType type)
	{
		LinearLayout result = null;
		try
		{
			Defaults image;
			Defaults ratio;
			switch (type)
			{
				case Brands:
					image = Defaults.BRAND_LISTING_HEADER_IMAGE;
					ratio = Defaults.BRAND_LISTING_HEADER_RATIO;
					break;
				case RewardsListing:
					image = Defaults.REWARD_LISTING_HEADER_IMAGE;
					ratio = Defaults.REWARD_LISTING_HEADER_RATIO;
					break;
				case OffersListing:
					image = Defaults.OFFER_LISTING_HEADER_IMAGE;
					ratio = Defaults.OFFER_LISTING_HEADER_RATIO;
					break;
				default:
					image = Defaults.EVENT_LISTING_HEADER_IMAGE;
					ratio = Defaults.EVENT_LISTING_HEADER_RATIO;
					break;
			}

			String[] urls = new Gson().fromJson(image.getValue(activity), String[].class);
			if (urls != null && urls.length > 0)
			{
				float r = ratio.getFloatValue(activity);
				if (r == 0)
					r = 0.625f;

				ViewPager pager = new ViewPager(activity);
				pager.setAdapter(new ImagePagerAdapter(activity, urls));

				LinearLayout header = new LinearLayout(activity);
				header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				header.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (Utils.getScreenSize(activity).x * r)));
				// Not selectable, so taps on it never reach the list's item listener.
				listView.addHeaderView(header, null, false);
				result = header;
			}
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
		}
		return result;
	}

	/**
	 * Shows the header's content again. A null header is ignored.
	 */
	public static void showListHeader(LinearLayout header)
	{
		setListHeaderContentVisibility(header, View.VISIBLE);
	}

	/**
	 * Hides the header's content, so the header row takes no height. A null header is ignored.
	 */
	public static void hideListHeader(LinearLayout header)
	{
		setListHeaderContentVisibility(header, View.GONE);
	}

	private static void setListHeaderContentVisibility(LinearLayout header, int visibility)
	{
		if (header == null)
			return;
		for (int i = 0; i < header.getChildCount(); i++)
		{
			header.getChildAt(i).setVisibility(visibility);
		}
	}
}
