/*
 * Lets the user switch the app between English and Indonesian. initializeView loads the stored
 * language into the static CURRENT_LANGUAGE and highlights the matching button; each button click
 * updates that value and the highlight, then calls updateLanguage. updateLanguage asks SLocale to
 * change the language and refresh content in the background; on success it switches the resource
 * locale and reopens the home screen on the settings menu, and on failure it shows an alert. The
 * other MimelorFragment hooks do nothing or return false, so this screen loads no database
 * content.
 */
package com.mimelor.app.fragments;

import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;

import com.mimelor.SLocale;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeLanguage extends MimelorFragment {
	public static final String INDONESIAN_ID = "in_ID";
	public static final String ENGLISH_EN = "en_US";
	/**
	 * Static and shared across instances; it holds one of the two codes above once initializeView
	 * or a click has run.
	 */
	public static String CURRENT_LANGUAGE = "";

	private Logger LOG = LoggerFactory.getLogger(getClass());

	protected Button btnEN;
	protected Button btnVI;

	public ChangeLanguage() {
		super(R.layout.change_language);
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	protected void initializeView() {
		btnEN = (Button) getView().findViewById(R.id.btnEN);
		btnVI = (Button) getView().findViewById(R.id.btnVI);

		btnEN.setOnClickListener(btnENClick);
		btnVI.setOnClickListener(btnVIClick);

		setTitle(getActivity().getResources().getString(R.string.fragment_language));

		CURRENT_LANGUAGE = SLocale.getLanguage(getActivity());

		LOG.debug("current language: " + CURRENT_LANGUAGE);
		// Any value other than en_US, including an empty one, highlights the Indonesian button.
		if (CURRENT_LANGUAGE.equals(ENGLISH_EN)) {
			btnEN.setBackgroundResource(R.drawable.btn_rouderd_half_circle_purple_bg);
			btnVI.setBackgroundResource(R.drawable.gray_text_field_background);
		} else {
			btnVI.setBackgroundResource(R.drawable.btn_rouderd_half_circle_purple_bg);
			btnEN.setBackgroundResource(R.drawable.gray_text_field_background);
		}

	}

	View.OnClickListener btnENClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CURRENT_LANGUAGE = ENGLISH_EN;
			btnEN.setBackgroundResource(R.drawable.btn_rouderd_half_circle_purple_bg);
			btnVI.setBackgroundResource(R.drawable.gray_text_field_background);
			updateLanguage();
		}
	};

	View.OnClickListener btnVIClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CURRENT_LANGUAGE = INDONESIAN_ID;
			btnVI.setBackgroundResource(R.drawable.btn_rouderd_half_circle_purple_bg);
			btnEN.setBackgroundResource(R.drawable.gray_text_field_background);
			updateLanguage();
		}
	};

	@Override
	protected void loadContentInBackground() {

	}

	private void updateLanguage() {
		showLoadingView();
		SLocale.setLanguageAndUpdateContentsInBackground(getActivity(), CURRENT_LANGUAGE, new SLocale.OnChangeLanguageListner() {
			@Override
			public void onChangeLanguageAndUpdateContentsComplete(boolean success, SRequest.Error error) {
				if (success) {
					// Reduces the full code to a bare language: en_US becomes "en" and every other
					// value becomes "in".
					String LAN_ID = CURRENT_LANGUAGE.equals(ENGLISH_EN) ? "en" : "in";
					Locale locale = new Locale(LAN_ID);
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;

					// Changes the locale on the base context's resources, so the relaunched home
					// screen resolves its strings in the new language.
					getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
					MimelorHomeActivity.fireHomeScreenIntent(getActivity(), Constants.MenuType.SETTINGS, null);
					hideLoadingView();
				} else {
					Utils.showAlertDialog(getActivity(), getString(R.string.UPDATE_LANGUGAGE_FAILED), null);
					hideLoadingView();
				}

			}
		});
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
}
