/*
 * Displays a web page in a WebView within the MimelorFragment lifecycle. initializeView reads the
 * arguments, sets the title, configures the WebView, attaches WebClient and loads the URL, while
 * the content hooks stay empty. WebClient hands mailto links to an e-mail intent and leaves all
 * other links to the WebView. It also turns the activity's indeterminate progress on and off
 * around each page load. onKeyUp walks the WebView history before falling back to the base
 * handling.
 */
package com.mimelor.app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the page given under "weburl" in a WebView, with the optional "title" in the action bar.
 * Used as a home pager page and inside MimelorFragmentActivity. "WebviewFragment:AllowChangeTheme"
 * lets the action bar take the current mall's colour instead of the default one.
 */
public class WebviewFragment extends MimelorFragment {

    /**
     * Argument key for allowChangeTheme, read with a default of false.
     */
    private static final String ALLOW_CHANGE_THEME = "WebviewFragment:AllowChangeTheme";

    /**
     * Null until initializeView runs, which is why onKeyUp checks it first.
     */
    WebView mWebView;
    /**
     * Stays false until initializeView reads the arguments, so an onChangeLocation call before
     * that leaves Utils.USE_DEFAULT_MALL_COLOR untouched.
     */
    private boolean allowChangeTheme;
    private Logger LOG = LoggerFactory.getLogger(getClass());

    public WebviewFragment() {
        super(R.layout.web_view);
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return false;
    }

    @Override
    protected void onChangeLocation() {
        // The shared flag is cleared before the base handler runs, so that handler already sees it
        // as false.
        if (allowChangeTheme) {
            Utils.USE_DEFAULT_MALL_COLOR = false;
        }
        super.onChangeLocation();
    }

    @Override
    protected void initializeView() {
        String url = null;
        String title = null;
        // Without arguments, url and title stay null, so neither a title nor a page is set, and
        // allowChangeTheme keeps its earlier value.
        if (getArguments() != null) {
            url = getArguments().getString("weburl");
            title = getArguments().getString("title");
            allowChangeTheme = getArguments().getBoolean(ALLOW_CHANGE_THEME, false);
        }
        LOG.debug("weburl: " + url + ", title: " + title);

        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        // The web_view layout given to the constructor must hold a WebView with id webView, or the
        // cast or the next call fails.
        mWebView = (WebView) getView().findViewById(R.id.webView);
        // Set before loadUrl so that the first page's progress callbacks and link handling already
        // go through WebClient.
        mWebView.setWebViewClient(new WebClient());

        try {
            // Overview mode and wide viewport scale the page to the screen width.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * The content hooks below do nothing and both checks return false; the page content comes only
     * from the WebView.
     */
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
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            // Back first steps through the WebView's own history.
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                // Returning false here, instead of calling the base handler, keeps the key from
                // being passed on while history remains.
                return false;
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
        return super.onKeyUp(keyCode, event);
    }

    public class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // getActivity() is null once the fragment is detached, and page callbacks can still
            // arrive then.
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(true);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LOG.debug("shouldOverrideUrlLoading: " + url);
            // mailto links open an e-mail app; every other link stays in this WebView.
            if (url != null && url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = SignUpTermsAndCondsFragment.newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                startActivity(i);
                // true stops the WebView from loading the mailto URL itself.
                return true;
            }
            // false lets the WebView load any other URL in place.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
            super.onPageFinished(view, url);
        }
    }
}
