/*
 * Lets the user switch the app between English and Indonesian, highlighting the current choice in
 * orange and the other in red. Each button tap records the code in the static CURRENT_LANGUAGE and
 * calls updateLanguage. That method covers the window with a loading view and has SLocale change
 * the language and refresh contents in the background. On success the callback applies the new
 * Locale to the app resources, then reopens the home screen on the settings menu or returns
 * RESULT_OK, and finishes. On failure it shows an alert instead.
 */
package com.mimelor.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mimelor.SLocale;
import com.mimelor.SRequest;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageSettingsActivity extends Activity implements View.OnClickListener {
    public static final int SHOW_LANGUAGE_SETTINGS = 1099;

    public static final String CALL_FROM_SETTINGS = "LanguageSettingsActivity:CallFromSettings";
    public static final String ENGLISH_EN = "en_US";
    public static final String INDONESIAN_ID = "in_ID";
    /**
     * Static, so other classes and the async callback read the same value; onCreate refreshes it
     * from SLocale and each tap overwrites it.
     */
    public static String CURRENT_LANGUAGE = "";
    private Button btnEN;
    private Button btnVI;
    private Logger LOG = LoggerFactory.getLogger(getClass());
    private MimelorViewFactory.LoadingView mLoadingView;

    private boolean isCallFromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.change_language);
        btnEN = (Button) this.findViewById(R.id.btnEN);
        btnVI = (Button) this.findViewById(R.id.btnVI);
        btnEN.setOnClickListener(this);
        btnVI.setOnClickListener(this);
        setTitle(getResources().getString(R.string.fragment_language));

        // checking the current language
        CURRENT_LANGUAGE = SLocale.getLanguage(this);

        LOG.debug("current language: " + CURRENT_LANGUAGE);

        // Any stored language other than en_US, including in_ID, highlights the Indonesian button.
        if (CURRENT_LANGUAGE.equals(ENGLISH_EN)) {
            btnEN.setBackgroundResource(R.drawable.orange_button_background_long);
            btnVI.setBackgroundResource(R.drawable.red_button_background_long);
        } else {
            btnVI.setBackgroundResource(R.drawable.orange_button_background_long);
            btnEN.setBackgroundResource(R.drawable.red_button_background_long);
        }
        Bundle argument = getIntent().getExtras();
        if (argument != null) {
            // Only the presence of the key matters; its value is never read.
            if (argument.containsKey(CALL_FROM_SETTINGS)) {
                isCallFromSettings = true;
            }
        }

        TextView releaseNoTextView = (TextView) findViewById(R.id.releaseVerStrEditText);
        releaseNoTextView.setText(Utils.getAppVersionNo(this));
    }

    @Override
    public void onClick(View v) {
        if (v == btnEN) {
            CURRENT_LANGUAGE = ENGLISH_EN;
            btnEN.setBackgroundResource(R.drawable.orange_button_background_long);
            btnVI.setBackgroundResource(R.drawable.red_button_background_long);
            updateLanguage();
        } else if (v == btnVI) {
            CURRENT_LANGUAGE = INDONESIAN_ID;
            btnVI.setBackgroundResource(R.drawable.orange_button_background_long);
            btnEN.setBackgroundResource(R.drawable.red_button_background_long);
            updateLanguage();
        }
    }

    private void updateLanguage() {
        // show loading view
        showLoadingView();

        // update language and refresh contents in the background
        SLocale.setLanguageAndUpdateContentsInBackground(this, CURRENT_LANGUAGE, new SLocale.OnChangeLanguageListner() {

            @Override
            public void onChangeLanguageAndUpdateContentsComplete(boolean succeeded, SRequest.Error error) {
                if (succeeded) {
                    // Maps "en_US" to "en" and every other code to "in". The Locale default and
                    // the resource configuration are both updated, so strings loaded afterwards
                    // use the new language.
                    String languageToLoad = (CURRENT_LANGUAGE.equals(ENGLISH_EN)) ? "en" : "in";
                    Locale locale = new Locale(languageToLoad);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                    // When opened from settings, the home screen is reopened on the SETTINGS menu;
                    // otherwise the caller gets RESULT_OK.
                    if (isCallFromSettings) {
                        MimelorHomeActivity.fireHomeScreenIntent(LanguageSettingsActivity.this, Constants.MenuType.SETTINGS, null);
                    } else
                        setResult(RESULT_OK);

                    LanguageSettingsActivity.this.finish();
                    hideLoadingView();
                } else {

                    // CURRENT_LANGUAGE and the button colors keep the tapped choice even though
                    // the change did not go through.
                    Utils.showAlertDialog(LanguageSettingsActivity.this, getString(R.string.UPDATE_LANGUGAGE_FAILED), null);
                    hideLoadingView();
                }
            }

        });

    }

    private void showLoadingView() {
        if (this != null) {
            // The overlay is added straight to the window's decor view so it covers the whole
            // screen, including the title area.
            mLoadingView = new MimelorViewFactory.LoadingView(this);
            ViewGroup decor = (ViewGroup) this.getWindow().getDecorView();
            decor.addView(mLoadingView);
        }
    }

    private void hideLoadingView() {
        LOG.info("hideLoadingView");
        // The null check means a second call does nothing, and clearing the field lets the next
        // show create a fresh overlay.
        if (mLoadingView != null) {
            ViewGroup owner = (ViewGroup) mLoadingView.getParent();
            owner.removeView(mLoadingView);
            mLoadingView = null;
        }
    }

}
