/*
 * Shows a pager of landing header images whose URLs are stored as a JSON string array under the
 * LANDING_PAGE_HEADER_IMAGE default. onCreate parses that string with Gson and hands the array to
 * an inner FragmentPagerAdapter, which builds one ImagesFragment per URL.
 */
package com.mimelor.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.gson.Gson;
import com.mimelor.app.fragments.ImagesFragment;
import com.mimelor.supermalkarawaci.R;

public class LandingPageFragmentActivity extends FragmentActivity {


    private LandingPageAdapter mLandingPageAdapter;
    private ViewPager mViewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_page_activity);

        String strAds = Constants.Defaults.LANDING_PAGE_HEADER_IMAGE.getValue(this);
        Gson gson = new Gson();
        // Gson turns a value such as ["a.jpg","b.jpg"] into a two-element array, which gives the
        // pager two pages.
        String[] arrImageUrl = gson.fromJson(strAds, String[].class);

        mLandingPageAdapter = new LandingPageAdapter(arrImageUrl);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mLandingPageAdapter);
    }

    private class LandingPageAdapter extends FragmentPagerAdapter {
        private String[] urlArray;

        public LandingPageAdapter(String[] urlArray) {
            super(getSupportFragmentManager());
            this.urlArray = urlArray;
        }

        @Override
        public int getCount() {
            return urlArray.length;
        }

        @Override
        public Fragment getItem(int position) {
            ImagesFragment f = null;
            // If creating the page throws, the stack trace is printed and null is handed to the pager.
            try {
                f = new ImagesFragment();
                // Each fragment receives the whole URL array together with its own index.
                f.setInfo(urlArray, position, false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are zero-based, so the first page is "Page 0".
            return "Page " + position;
        }
    }

}
