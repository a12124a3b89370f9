/*
 * Hosts a fragment layout under a support action bar that is shown with an empty title and an up
 * arrow, and repaints the bar's background on every resume.
 */
package com.mimelor.app;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimelorActivity extends AppCompatActivity {

	private Logger LOG = LoggerFactory.getLogger(getClass());

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		LOG.debug("onCreate");

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView below. Newer platforms also
		// request an indeterminate progress feature, while older ones get a fixed action bar
		// colour instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		} else {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);

			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(getResources()
							.getColor(R.color.action_bar_end_color)));
		}
		getSupportActionBar().show();

		setContentView(R.layout.activity_mimelor_fragment);

		getSupportActionBar().setTitle("");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public void onResume() {
		LOG.debug("onResume");
		// A failure while recolouring the bar is only logged, so resuming goes on.
		try {
			Utils.updateActionBarBackground(this, getSupportActionBar());
		} catch (Exception ex) {
			Utils.printException(ex, LOG);
		}

		super.onResume();
	}

}
