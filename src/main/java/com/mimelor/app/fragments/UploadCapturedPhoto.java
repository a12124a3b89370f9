/*
 * Shows a photo, whose file path arrives in the fragment arguments, scaled down and turned
 * upright, and lets the user upload it as a receipt, retake it, or hide the instructions. init
 * runs from onActivityCreated. It decodes the file with decodeSampledBitmapFromResource and
 * calculateInSampleSize, shrinking by a power of two toward 768×768, then rotates it by the angle
 * getImageOrientation reads from EXIF. The use-photo button calls uploadImageNew. Its request
 * callbacks add and remove a loading overlay on the window's decor view through showLoadingView
 * and hideLoadingView, which share mLoadingView, and then show a success or error dialog.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.io.File;
import java.io.IOException;

@SuppressLint("NewApi")
public class UploadCapturedPhoto extends Fragment {
	ImageView mImageView;
	Button mUsePhotoButton;
	Button mRetateButton;
	String mImageFilePath;
	TextView mInstructionsTextView;
	ImageButton mCloseInstructionsButton;
	/**
	 * Overlay currently attached to the decor view, or null when none is shown; showLoadingView
	 * and hideLoadingView keep this field in step with the view tree.
	 */
	protected MimelorViewFactory.LoadingView mLoadingView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppCompatActivity) getActivity()).getSupportActionBar().hide();
		View view = inflater.inflate(R.layout.upload_captured_photo, null);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// init calls getView(), which returns the inflated layout only after onCreateView has
		// returned, so it runs from here.
		init(savedInstanceState);
		super.onActivityCreated(savedInstanceState);
	}

	private void init(Bundle savedInstanceState) {

		mImageView = (ImageView) getView().findViewById(R.id.photoImageView);
		mUsePhotoButton = (Button) getView().findViewById(R.id.btnUsePhoto);
		mRetateButton = (Button) getView().findViewById(R.id.btnRetake);
		mInstructionsTextView = (TextView) getView().findViewById(R.id.textViewInstructions);
		mCloseInstructionsButton = (ImageButton) getView().findViewById(R.id.btnCloseInstructions);

		// Without a path under this key the host activity is closed and no button listeners are
		// set.
		mImageFilePath = getArguments().getString("CAPTURED_IMAGE_FILE_PATH");

		if (mImageFilePath == null) {
			// dont show upload captured photo
			getActivity().finish();
		} else {

			// A null result, for example from an unreadable file, leaves the image view empty
			// while the buttons below still work.
			Bitmap original = decodeSampledBitmapFromResource(mImageFilePath, 768, 768);

			if (original != null) {
				Matrix matrix = new Matrix();
				// The EXIF angle turns sideways-stored photos upright; an angle of 0 leaves the
				// matrix as identity, so the copy matches the original.
				matrix.postRotate(getImageOrientation(mImageFilePath));
				// With a 90 or 270 degree rotation the resulting bitmap has width and height
				// swapped, and filtering smooths the resampled pixels.
				Bitmap bmRotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(),
						matrix, true);
				mImageView.setImageBitmap(bmRotated);
			}

			mUsePhotoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					uploadImageNew(mImageFilePath);
				}
			});

			mRetateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// start CaputureReceiptFragment
					MimelorFragmentActivity.fireFragmentIntent(getActivity(), CaptureReceiptFragment.class,
							getArguments());
					// The new capture screen receives the same arguments, and this activity is
					// finished so only the new screen remains.
					getActivity().finish();

				}
			});

			mCloseInstructionsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mInstructionsTextView.setVisibility(View.GONE);
					mCloseInstructionsButton.setVisibility(View.GONE);

				}
			});

		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Returns clockwise degrees 0, 90, 180 or 270; any other EXIF value, a missing tag or a read
	 * error gives 0. For example ORIENTATION_ROTATE_90 yields 90, which init passes to postRotate.
	 */
	public static int getImageOrientation(String imagePath) {
		int rotate = 0;
		try {
			File imageFile = new File(imagePath);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}


	public void uploadImageNew(String mImageFilePath) {
		// Without a network the alert is shown and the method returns before any request;
		// hideLoadingView does nothing when no overlay exists.
		if (!Utils.isNetworkAvailable(getActivity())) {
			Utils.showAlertIfNoInternet(getActivity());
			hideLoadingView();
			return;
		}

		if(mImageFilePath == null){
			Toast.makeText(getActivity(), "Unable to upload image", Toast.LENGTH_SHORT).show();
			hideLoadingView();
			return;
		}

		try {

			// The upload runs asynchronously: onStartRequest shows the overlay and
			// onCompleteRequest hides it. An exception thrown while starting the request is only
			// printed.
			SClientManager.getInstance().uploadImage(getActivity(), SClientManager.UploadImageType.RECEIPT, mImageFilePath, null, new SRequest.AsyncTaskListner() {

				@Override
				public void onStartRequest() {
					showLoadingView();
				}

				@Override
				public void onCompleteRequest(SRequest.Response response) {
					boolean success = false;

					// A null response shows no dialog and leaves any overlay in place.
					if (response != null) {
						success = response.success;
						hideLoadingView();
						// The user may have left the screen while the upload ran; then no dialog
						// is shown.
						if (getActivity() == null) {
							return;
						}
						if (success) {


							String strMessage = "";
							strMessage = Constants.Defaults.MSG_RECEIPT_UPLOAD_SUCCESSFUL.getValue(getActivity(), getString(R.string.receipt_upload_success_msg));

							new AlertDialog.Builder(getActivity())
									.setTitle(getString(R.string.thank_you_text))
									.setMessage(strMessage)
									.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// The home screen opens under the SIGN_IN menu type
											// with IS_SHOW_MY_ACCOUNT true and
											// CURRENT_PAGE_MY_RECEIPT 2 in its bundle.
											getActivity().finish();
											Bundle mBundle = new Bundle();
											mBundle.putBoolean("IS_SHOW_MY_ACCOUNT", true);
											mBundle.putInt("CURRENT_PAGE_MY_RECEIPT", 2);
											MimelorHomeActivity.fireHomeScreenIntent(getActivity(), Constants.MenuType.SIGN_IN, mBundle);

										}
									}).show();

						} else {
							new AlertDialog.Builder(getActivity())
									.setTitle(getString(R.string.error_title))
									.setMessage(getString(R.string.receipt_upload_error))
									.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											getActivity().finish();
										}
									}).show();
						}
					}

				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	public static Bitmap decodeSampledBitmapFromResource(String imageFilePath, int reqWidth, int reqHeight) {

		Bitmap bitmap = null;

		// A null path or a zero requested size returns null without reading the file.
		if (imageFilePath != null && reqHeight != 0 && reqWidth != 0) {

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass only fills outWidth and outHeight without allocating pixels; the
			// second decode uses the computed sample size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFilePath, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(imageFilePath, options);

		}

		return bitmap;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Worked example: a 3264×2448 image with 768×768 requested gives halves 1632×1224. 1632
		// and 1224 both exceed 768, so the sample size becomes 2. Then 612 is not above 768, so it
		// stops at 2 and the decoded size is 1632×1224.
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
	 * Configured receipt width, falling back to 768 when the setting is zero or negative;
	 * getRequiredHeight follows the same rule.
	 */
	public static int getRequiredWidth(Context context) {
		int requiredWidth = Constants.Defaults.RECEIPT_IMAGE_WIDTH.getIntValue(context);
		if (requiredWidth <= 0) {
			requiredWidth = 768;
		}

		return requiredWidth;
	}

	public static int getRequiredHeight(Context context) {
		int requiredHeight = Constants.Defaults.RECEIPT_IMAGE_HEIGHT.getIntValue(context);
		if (requiredHeight <= 0) {
			requiredHeight = 768;
		}
		return requiredHeight;
	}

	/**
	 * Any configured quality outside 1 to 100 falls back to 20.
	 */
	public static int getJepcCompressionQuality(Context context) {
		int jepcCompressionQuality = Constants.Defaults.RECEIPT_IMAGE_JEPC_COMPRESSION_QUALITY
				.getIntValue(context);
		if (jepcCompressionQuality <= 0 || jepcCompressionQuality > 100) {
			jepcCompressionQuality = 20;
		}
		return jepcCompressionQuality;
	}

	protected void showLoadingView() {
		// Removing an existing overlay first keeps repeated starts from stacking several overlays
		// on the decor view.
		if (getActivity() != null && getView() != null && mLoadingView != null) {
			hideLoadingView();
		}

		ViewGroup decor;
		mLoadingView = new MimelorViewFactory.LoadingView(getActivity());
		decor = (ViewGroup) getActivity().getWindow().getDecorView();
		decor.addView(mLoadingView);
	}

	protected void hideLoadingView() {
		if (mLoadingView != null) {
			// The parent is the decor view it was added to; clearing the field makes later calls
			// do nothing.
			ViewGroup parent = (ViewGroup) mLoadingView.getParent();
			parent.removeView(mLoadingView);
			mLoadingView = null;
		}

	}

}
