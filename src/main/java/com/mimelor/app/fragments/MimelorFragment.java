/*
 * Base Android support fragment that inflates a layout, drives its content through a fixed chain
 * of background tasks, and offers shared action bar, loading overlay and sharing helpers to
 * subclasses. onViewCreated hides the view and either runs LoadDbTask or goes straight to
 * loadingDbFinished. That starts LoadContentTask, whose result reaches loadContentFinished; on
 * success it calls loadView, shows the view and, if shouldUpdateContent allows, runs
 * UpdateContentTask, which calls refreshView on a true result. The share helpers launch other apps
 * with distinct request codes that onActivityResult turns into the on*ShareCallback hooks, and
 * Facebook results go through the static callbackmanager. onDestroy cancels every pending task and
 * removes both overlays.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base fragment initializes the view from the given layout.
 * The concrete fragment should override two methods {@link MimelorFragment#loadContentInBackground()} and {@link MimelorFragment#loadView()}
 *
 */
public abstract class MimelorFragment extends Fragment {

    /**
     * The request codes are distinct so that onActivityResult can tell which share helper's launch
     * is returning.
     */
    protected final int EMAIL_REQUEST_CODE = 1000;
    protected final int TWITTER_REQUEST_CODE = 1010;
    protected final int SMS_REQUEST_CODE = 1020;
    protected final int WHATS_APP_REQUEST_CODE = 1030;
    protected final int WECHAT_REQUEST_CODE = 1040;
    private Logger LOG = LoggerFactory.getLogger(getClass());

    private String mTitle;
    /**
     * Runtime class name of the concrete subclass, compared by LoadContentTask and LoadDbTask to
     * skip the loading overlay for two detail fragments.
     */
    private String mClassName;

    public static final String FIELD_EXPRESSION = "***fieldname***";

    private final int mLayoutResourceId;

    private LoadDbTask mLoadBdTask;
    private LoadContentTask mLoadContentTask;
    private UpdateContentTask mUpdateContentTask;

    protected MimelorViewFactory.LoadingView mLoadingView;
    protected MimelorViewFactory.LoadingView mInsideLoadingView;

    private ImageView imgBack;
    private com.fedorvlasov.lazylist.ImageLoader mImageFetcher;

    /**
     * Static, so it is shared by all instances and replaced on every onCreateView;
     * onActivityResult forwards results to whichever manager was created last.
     */
    public static CallbackManager callbackmanager;
    private ShareDialog shareDialog;

    private View btnRight;
    /**
     * Static cache for getImageLoaderWithConfig: only the first call on any instance configures
     * the library singleton.
     */
    private static ImageLoader mImageLoader;

    /**
     * WeChat handle created in onCreateView; shareByWeChat needs it, so it must not run before the
     * view is created.
     */
    private IWXAPI api;


    /**
     * The layout id decides what onCreateView returns: a positive id is inflated, and zero or less
     * falls back to the platform default view.
     */
    public MimelorFragment(int layoutResourceId) {
        super();

        mClassName = this.getClass().getName();
        // Every construction sets this static flag back to true, so the last fragment created
        // decides its value.
        Utils.USE_DEFAULT_MALL_COLOR = true; // default
        mLayoutResourceId = layoutResourceId;

    }


    /**
     * Checked by onViewCreated only when shouldLoadDatabaseIfRequired returns true; returning
     * false there starts LoadDbTask before the content load.
     */
    protected boolean isDatabaseLoaded() {
        // sub-class should override this method
        // to re-check whether the database (from input stream) is loaded 
        return true;
    }

    /**
     * Returning false skips both isDatabaseLoaded and LoadDbTask, and content loading starts at
     * once.
     */
    protected abstract boolean shouldLoadDatabaseIfRequired();

    /**
     * Asked on the main thread after loadView succeeds; true starts UpdateContentTask.
     */
    protected abstract boolean shouldUpdateContent();

    protected abstract void loadView();

    /**
     * Runs on a background thread; a thrown exception is logged and treated as false, so
     * refreshView is not called.
     */
    protected abstract boolean updateContentInBackground();

    protected abstract void refreshView();

    /**
     * Runs on a background thread inside LoadContentTask; a thrown exception makes the load count
     * as failed, and the view then stays invisible.
     */
    protected abstract void loadContentInBackground();

    /**
     * Called from onViewCreated before the view is hidden and before any background task starts,
     * so it runs exactly once per created view.
     */
    protected abstract void initializeView();

    public SClientManager getClientDataManager() {
        return SClientManager.getInstance();
    }

    /**
     * Sets up the shared libraries this class relies on before the layout exists: the image loader
     * singleton if nothing has configured it yet, a fresh Facebook callback manager wired to a
     * share dialog, and the WeChat handle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOG.info("onCreateView");

        // Intialize for image loader
        if (!com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).build();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
        }

        //initialize facebook

        callbackmanager = CallbackManager.Factory.create();
        // SDK initialisation and share dialog creation are kept together so that a failure in
        // either is logged instead of ending view creation.
        try {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
            }
            shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(callbackmanager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    onFacebookShareCallback(true);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            });

        } catch (Exception e) {
            LOG.error("Cannot initalize Facebook");
            LOG.error(e.getMessage());
        }

        // Both action bar views are looked up in the activity, not in this fragment's layout, so
        // either may be null if the activity layout lacks them.
        btnRight = getActivity().findViewById(R.id.actionbar_right_menu_btn);
        imgBack = (ImageView) getActivity().findViewById(R.id.actionbar_left_cancel_btn);

        // A second success callback on the same dialog and callback manager; both forward to
        // onFacebookShareCallback(true).
        shareDialog.registerCallback(callbackmanager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                onFacebookShareCallback(true);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {

            }
        });

        // The app id comes from a string resource, and the last argument is false, so signatures
        // are not checked when registering.
        api = WXAPIFactory.createWXAPI(getActivity(), getString(R.string.wechat_application_id), false);

        // Inflating with a null parent detaches the view; the framework attaches the returned view
        // to the container itself.
        return mLayoutResourceId > 0 ? inflater.inflate(mLayoutResourceId, null) : super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Decides the startup path: the view is made invisible first and only becomes visible after
     * loadContentFinished succeeds.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOG.info("onViewCreated");

        try {
            // Clears the stored and displayed title; a subclass that calls setTitle inside
            // initializeView overrides this, and onActivityCreated reapplies the stored value.
            setTitle(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        setHasOptionsMenu(true);

        if (getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        initializeView();
        // Hidden after initializeView so half-populated widgets are not shown; INVISIBLE keeps the
        // layout's size while loading.
        setViewVisible(false);

        if (shouldLoadDatabaseIfRequired()) {
            if (isDatabaseLoaded()) {
                // database is already loaded
                // => load content in background
                loadingDbFinished(true);
            } else {
                // database is not loaded yet
                // => load in background
                mLoadBdTask = new LoadDbTask();
                // The Void cast picks the varargs form with a single null element; the task reads
                // no arguments.
                mLoadBdTask.execute((Void) null);
            }
        } else {
            // no need to load database => load content in background
            loadingDbFinished(true);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reapplies mTitle, which setTitle stored upper-cased, so a title set as "Offers" is shown
        // here as "OFFERS".
        setTitle(mTitle);
    }

    /**
     * The base onChangeLocation also calls updateActionBarBackground, so the background is
     * refreshed twice per resume unless a subclass overrides it.
     */
    @Override
    public void onResume() {
        LOG.info("onResume");

        try {
            // Update action bar background
            updateActionBarBackground();

            onChangeLocation();
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        try {
            getArguments().getBoolean("fromSplashScreen");
        } catch (Exception e) {
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LOG.info("onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        LOG.info("onPause");
        super.onPause();
    }


    /**
     * Only changes the text when the right action bar button is a TextView; other view types and a
     * missing button are ignored.
     */
    public void setTextAgree(String argee) {
        if (btnRight != null) {
            if (btnRight instanceof TextView) {
                TextView v = (TextView) btnRight;
                v.setText(argee);
            }
        }
    }

    /**
     * Stores an upper-cased copy but passes the original string to the activity, so the
     * upper-cased form appears only when onActivityCreated reapplies it.
     */
    public void setTitle(String title) {
        LOG.debug("setTitle: " + title);

        mTitle = (title != null) ? title.toUpperCase() : title;

        try {
            Activity activity = getActivity();
            // Exact class comparison: a subclass of either activity type takes the generic branch
            // that writes to the title TextView or the support action bar.
            if (activity.getClass() == MimelorHomeActivity.class) {
                MimelorHomeActivity hDashboardActivity = ((MimelorHomeActivity) activity);
                hDashboardActivity.setActionBarLogoVisibility(false, title);
            } else if (activity.getClass() == MimelorFragmentActivity.class) {
                ((MimelorFragmentActivity) activity).setActionBarLogoVisibility(false, title);
            } else {
                // When the layout has no custom title view, the support action bar title is used;
                // a missing action bar throws and is logged by the catch.
                int titleId = R.id.actionBarTitleTextView;
                TextView acTitleTextView = (TextView) getActivity().findViewById(titleId);
                if (acTitleTextView != null) {
                    acTitleTextView.setText(title);
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                }
            }

        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    /**
     * Any failure, such as the logo view not being in the activity layout, is logged and the logo
     * is left unchanged.
     */
    public void setLogo(int imageId, ImageView.ScaleType scaleType) {
        try {
            ImageView logo = (ImageView) getActivity().findViewById(R.id.actionBarTitleImageView);
            logo.setScaleType(scaleType);
            logo.setImageResource(imageId);
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    /**
     * Looked up fresh from the activity each time instead of using the field cached in
     * onCreateView.
     */
    public void setRightButtonListener(View.OnClickListener listener) {
        TextView btnRight = (TextView) getActivity().findViewById(R.id.actionbar_right_menu_btn);
        if (btnRight != null) {
            btnRight.setOnClickListener(listener);
        }
    }

    /**
     * Disabling as well as hiding stops an invisible button from reacting to input;
     * setRightButtonVisible reverses both.
     */
    public void setRightButtonInvisible() {
        View btnRight = getActivity().findViewById(R.id.actionbar_right_menu_btn);
        if (btnRight != null) {
            btnRight.setVisibility(View.INVISIBLE);
            btnRight.setEnabled(false);
        }
    }

    public void setRightButtonVisible() {
        View btnRight = getActivity().findViewById(R.id.actionbar_right_menu_btn);
        if (btnRight != null) {
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setEnabled(true);
        }
    }

    /**
     * The success flag is only logged: content loading starts whatever LoadDbTask reports.
     */
    private void loadingDbFinished(boolean success) {
        LOG.debug("loadingDbFinshed is success: " + success);

        mLoadContentTask = new LoadContentTask();
        mLoadContentTask.execute((Void) null);
    }

    /**
     * Reached only from UpdateContentTask when it was not cancelled; a false result leaves the
     * loaded view as it is.
     */
    private void updatingContentFinished(boolean success) {
        LOG.debug("updatingContentFinished is success: " + success);
        if (success) {
            refreshView();
        }
    }

    /**
     * Runs on the main thread after LoadContentTask; on failure nothing is shown, and the view
     * stays invisible from onViewCreated.
     */
    private void loadContentFinished(boolean success) {
        LOG.debug("loadContentFinished is success: " + success);
        if (success) {
            loadView();
            setViewVisible(true);
            if (shouldUpdateContent()) {
                // updateContentInBackground runs through UpdateContentTask. A true result calls
                // refreshView, and onDestroy cancels the task. Overrides must not touch views.
                mUpdateContentTask = new UpdateContentTask();
                mUpdateContentTask.execute((Void) null);
            }


        }
    }

    /**
     * Uses the button found in onCreateView, so it must be called after the view is created.
     */
    public void setImgBackOnClick(View.OnClickListener onclick) {

        imgBack.setOnClickListener(onclick);
    }

    ;

    /**
     * Adds the overlay to the window's decor view, so it covers the whole window, unlike
     * showInsideLoadingView.
     */
    protected void showLoadingView() {
        LOG.info("showLoadingView");

        // When the fragment has a view, an existing overlay is removed first, so only one
        // full-window overlay is tracked.
        if ((getActivity() != null) && (getView() != null) && (mLoadingView != null)) {
            hideLoadingView();
        }

        if (getActivity() != null) {
            mLoadingView = new MimelorViewFactory.LoadingView(getActivity());

            ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
            decor.addView(mLoadingView);
        }
    }

    /**
     * Without a current access token, it logs in with read permissions, confirms the session with
     * a Graph "me" request and then opens the share dialog; with a token it opens the dialog at
     * once.
     */
    private void requestFacebookSignInForShareDialog(final String name, final String caption, final String description, final String link, final String imageUrl) {
        LOG.debug("signInWithFacebook()");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(new String[]{"public_profile", "email", "user_friends", "user_birthday"}));
            LoginManager.getInstance().registerCallback(callbackmanager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    System.out.println("Success");
                    // The dialog opens only after this request completes without error, so a
                    // failed profile fetch prints an error and nothing is shared.
                    GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject json, GraphResponse response) {
                            if (response.getError() != null) {
                                // handle error
                                System.out.println("ERROR");
                            } else {
                                System.out.println("Success");
                                try {

                                    publishFeedDialog(name, caption, description, link, imageUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    }).executeAsync();
                }

                @Override
                public void onCancel() {
                    LOG.debug("Facebook login cancel");
                }

                @Override
                public void onError(FacebookException exception) {
                    LOG.debug(exception.getMessage());

                }

            });
        } else {
            publishFeedDialog(name, caption, description, link, imageUrl);
        }
    }


    /**
     * Only the ShareLinkContent built below is shown; if the dialog cannot show link content, the
     * call returns without any feedback.
     */
    private void publishFeedDialog(String name, String caption, String description, String link, String picture) {
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("caption", caption);
        params.putString("description", description);
        params.putString("link", link);
        params.putString("picture", picture);


        // Each call registers another callback on the same dialog, so a successful share can reach
        // onFacebookShareCallback more than once.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .setContentDescription(description)
                    .setImageUrl(Uri.parse(picture))
                    .setContentTitle(name)
                    .build();
            shareDialog.registerCallback(callbackmanager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    onFacebookShareCallback(true);
                }

                @Override
                public void onCancel() {

                }


                @Override
                public void onError(FacebookException error) {
                    Log.e(MimelorFragment.class.getSimpleName(), error.getMessage(), error.getCause());
                }

            });
            shareDialog.show(linkContent);
        }
    }

    /**
     * Removes the overlay from whatever parent it was added to and clears the field, so repeated
     * calls do nothing.
     */
    protected void hideLoadingView() {
        LOG.info("hideLoadingView");
        if (mLoadingView != null) {
            ViewGroup parentView = (ViewGroup) mLoadingView.getParent();
            parentView.removeView(mLoadingView);
            mLoadingView = null;
        }
    }

    /**
     * Needs both a fragment view and an activity; the overlay goes into the activity's content
     * frame rather than the whole decor view.
     */
    protected void showInsideLoadingView() {
        LOG.info("showInsideLoadingView");

        if (getView() != null) {


            if (mInsideLoadingView != null) {
                hideInsideLoadingView();
            }

            if (getActivity() != null) {
                mInsideLoadingView = new MimelorViewFactory.LoadingView(getActivity());
                // The cast assumes the activity content frame is a FrameLayout, and
                // hideInsideLoadingView removes it with the same cast.
                FrameLayout decor = (FrameLayout) getActivity().findViewById(android.R.id.content);
                decor.addView(mInsideLoadingView);
            }

        }

    }

    protected void hideInsideLoadingView() {
        LOG.info("hideIndsideLoadingView");
        if (mInsideLoadingView != null) {
            FrameLayout parentView = (FrameLayout) mInsideLoadingView.getParent();
            parentView.removeView(mInsideLoadingView);
            mInsideLoadingView = null;
        }
    }

    /**
     * The keyboard is hidden only when some view in the activity has focus and is attached to a
     * window; otherwise the call does nothing.
     */
    protected void hideKeyboard() {
        LOG.info("hideKeyboard");

        if (getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && getActivity().getCurrentFocus() != null) {
                if (getActivity().getCurrentFocus().getWindowToken() != null) {
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }

    }

    /**
     * Tests each element of subset with contains, so an empty subset gives true and duplicates in
     * subset do not change the result; for example ["a","a"] against ["a","b"] is true.
     */
    protected boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        LOG.info("isSubsetOf");

        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    protected void shareByEmail() {
        // sub-class should override this method
        LOG.info("sharByEmail");
    }

    protected void shareBySMS() {
        // sub-class should override this method
        LOG.info("shareBySMS");
    }

    protected void shareByTwitter() {
        // sub-class should override this method
        LOG.info("shareByTwitter");
    }

    protected void shareByWhatsApp() {
        // sub-class should override this method
        LOG.info("shareByWhatsApp");
    }

    protected void shareByWeChat() {
        // sub-class should override this method
        LOG.info("shareByWeChat");
    }

    /**
     * The menu lists Constants.SHARING_OPTIONS, and each tapped position calls the share hook at
     * that position.
     */
    protected void showShareOptions() {
        // provide share by features, sub-class could customize it

        LOG.info("showShareOptions");

        final String[] items = Constants.SHARING_OPTIONS;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.share_by_title));
        // Positions 0 to 4 map to email, SMS, Twitter, WhatsApp and WeChat; any higher position
        // does nothing, so the constant's order must match this chain.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    shareByEmail();
                } else if (item == 1) {
                    shareBySMS();
                } else if (item == 2) {
                    shareByTwitter();
                } else if (item == 3) {
                    shareByWhatsApp();
                } else if (item == 4) {
                    shareByWeChat();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Does nothing before the view exists, which is why onViewCreated hides the view only after
     * super has returned it.
     */
    protected void setViewVisible(boolean visible) {
        LOG.info("setViewVisible: " + visible);
        if (getView() != null) {
            if (visible) {
                getView().setVisibility(View.VISIBLE);
            } else {
                getView().setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Created lazily with the application context and kept for the fragment's lifetime, so
     * repeated calls share one loader.
     */
    public com.fedorvlasov.lazylist.ImageLoader getImageFetcher() {
        if (mImageFetcher == null) {
            mImageFetcher = new com.fedorvlasov.lazylist.ImageLoader(getActivity().getApplicationContext());
        }

        return mImageFetcher;
    }

    /**
     * The first call on any instance configures the shared singleton and caches it in the static
     * field; later calls return the cached loader.
     */
    public ImageLoader getImageLoaderWithConfig() {
        LOG.debug("u image loader: " + mImageLoader + ", defauft instance: " + com.nostra13.universalimageloader.core.ImageLoader.getInstance());

        if (mImageLoader == null) {
            // In bytes: 41943040 is 40 x 1024 x 1024 (40 MiB) of memory cache and 104857600 is 100
            // MiB of disk cache, with ten loading threads.
            ImageLoaderConfiguration mImageLoaderConfig = new ImageLoaderConfiguration.Builder(getActivity())
                    .memoryCacheSize(41943040)
                    .discCacheSize(104857600)
                    .threadPoolSize(10)
                    .build();

            com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(mImageLoaderConfig);

            mImageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

            return mImageLoader;
        } else {
            return mImageLoader;
        }
    }

    /**
     * Not a framework callback; it reports every key as handled whenever it is called.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Overlays are removed before the tasks are cancelled; the tasks' onPostExecute checks
     * isCancelled, so a task ending late does not call loadView or refreshView after destruction.
     */
    @Override
    public void onDestroy() {
        LOG.info("onDestroy");

        hideInsideLoadingView();
        hideLoadingView();

        LOG.debug("onDestroy MimelorFragment");

        // Cancel any running asynctasks
        if (mLoadBdTask != null) {
            // Cancelling with true also interrupts a running background step; LoadContentTask logs
            // the interrupt from its sleep and still runs loadContentInBackground.
            mLoadBdTask.cancel(true);
            mLoadBdTask = null;
        }

        if (mUpdateContentTask != null) {
            mUpdateContentTask.cancel(true);
            mUpdateContentTask = null;
        }

        if (mLoadContentTask != null) {
            mLoadContentTask.cancel(true);
            mLoadContentTask = null;
        }

        super.onDestroy();
    }


    /**
     * A null body sends nothing; a null subject becomes "" and null recipients become one empty
     * address, so the mail app opens with blank fields.
     */
    protected void shareByEmail(String[] toEmails, String subject, String body) {
        if (body != null) {

            if (subject == null) subject = "";
            if (toEmails == null) toEmails = new String[]{""};

            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, toEmails);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // The body is treated as HTML and converted to styled text, so markup such as <b>
                // shows as formatting rather than tags.
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                startActivityForResult(emailIntent, EMAIL_REQUEST_CODE);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
    }

    /**
     * Opens the messaging app with an "sms:" URI that has no number, so the user picks the
     * recipient; a null body sends nothing.
     */
    protected void shareBySMS(String body) {

        LOG.debug("shareBySMS call - text: " + body);

        if (body != null) {
            try {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:"));
                smsIntent.putExtra("sms_body", body);
                startActivityForResult(smsIntent, SMS_REQUEST_CODE);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
    }

    /**
     * Twitter launching is delegated to Utils with TWITTER_REQUEST_CODE, so its result returns
     * through onActivityResult; a null text sends nothing.
     */
    protected void shareByTwitter(String text) {

        LOG.debug("shareByTwitter with text: " + text);

        if (text != null) {
            try {
                Utils.shareViewTwitter(getActivity(), this, text, TWITTER_REQUEST_CODE);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }


    }

    /**
     * If WeChat is not installed, a cancellable dialog is shown; otherwise only a non-empty body
     * is sent as a plain text message.
     */
    protected void shareByWeChat(String body) {

        LOG.debug("shareByWeChat with text: " + body);

        if (api.isWXAppInstalled()) {
            if ((body != null) && (body.length() != 0)) {
                try {

                    WXTextObject textObject = new WXTextObject();
                    textObject.text = body;

                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = textObject;
                    msg.description = body;

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneSession; // WXSceneSession是分享到好友会话,如果换成WXSceneTimeline就是分享到朋友圈
                    api.sendReq(req);

                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.share_with_text));
            builder.setMessage(getString(R.string.no_app_can_perform_action_text));

            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Appends the current time in milliseconds to the type, so a clock value of 12345 gives
     * "text12345"; a null type gives just "12345".
     */
    private String buildTransaction(final String type) {
        String s = type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();

        LOG.debug("buildTransaction with type: " + type + ", then result: " + s);

        return s;
    }

    ;

    /**
     * Passes WHATS_APP_REQUEST_CODE so the result reaches onWhatsAppShareCallback; a null text
     * sends nothing.
     */
    protected void shareByWhatsApp(String text) {
        LOG.debug("shareByWhatsApp with text: " + text);

        if (text != null) {
            try {
                Utils.shareViaWhatsApp(getActivity(), this, text, WHATS_APP_REQUEST_CODE);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
    }

    /**
     * Reads the app id from manifest metadata without using it and then reports success through
     * onFacebookConnectCallback(true).
     */
    protected void connectFacebook() {

        LOG.debug("signInWithFacebook()");
        Utility.getMetadataApplicationId(getActivity().getBaseContext());
        onFacebookConnectCallback(true);
    }

    /**
     * Any exception from starting the login or share flow is logged and not passed on to the
     * subclass.
     */
    protected void shareByFacebook(String name, String caption, String description, String link, String imageUrl) {

        LOG.debug("shareByFaceBook with name: " + name + ", caption: " + caption + ", description: " + description + ", link: "
                + link + ", imageUrl: " + imageUrl);

        try {
            requestFacebookSignInForShareDialog(name, caption, description, link, imageUrl);//feed dialog, like share
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

    }

    /**
     * Called with true for every return from the email app, whatever result code it gives.
     */
    protected void onEmailShareCallback(boolean isSuccess) {
        LOG.info("OnEmailShareCallback is success");
    }

    protected void onSMSShareCallback(boolean isSuccess) {
        LOG.info("onSMSShareCallback is success");
    }

    protected void onTwitterShareCallback(boolean isSuccess) {
        LOG.info("onTwitterShareCallback is success");
    }

    protected void onWhatsAppShareCallback(boolean isSuccess) {
        LOG.info("onWhatsAppShareCallback is success");
    }

    protected void onFacebookConnectCallback(boolean isSuccess) {
        LOG.info("onFacebookConnectCallback is success");
    }


    protected void onFacebookShareCallback(boolean isSuccess) {
        LOG.info("onFacebookShareCallback is success");
    }

    ;

    /**
     * Routes returns from the share helpers to their callbacks, then forwards every result to
     * super and to the static Facebook callback manager so login and share results reach the
     * registered callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {

        LOG.debug("onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode + ", intent: " + data);

        // Email, SMS and WhatsApp always report success; only Twitter checks RESULT_OK, so a
        // cancelled tweet gives onTwitterShareCallback(false).
        if (requestCode == EMAIL_REQUEST_CODE) {
            onEmailShareCallback(true);
        } else if (requestCode == SMS_REQUEST_CODE) {
            onSMSShareCallback(true);
        } else if (requestCode == TWITTER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                LOG.debug("call twitter call back true");
                onTwitterShareCallback(true);
            } else {
                LOG.debug("call twitter call back false");
                onTwitterShareCallback(false);
            }
        } else if (requestCode == WHATS_APP_REQUEST_CODE) {
            LOG.debug("call whatsapp call back true");
            onWhatsAppShareCallback(true);
        }

        super.onActivityResult(requestCode, resultCode, data);
        callbackmanager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Runs loadContentInBackground off the main thread between showing and hiding the inside
     * overlay; the result decides whether loadView runs.
     */
    private class LoadContentTask extends AsyncTask<Void, Void, Boolean> {
        private Logger LOG = LoggerFactory.getLogger(getClass());

        @Override
        protected void onPreExecute() {
            LOG.info("onPreExecute with showLoading");

            // Exact class-name comparison, so subclasses of the two detail fragments still show
            // the overlay.
            if (!(mClassName.equals(RewardDetailsFragment.class.getName()) || mClassName.equals(OfferDetailsFragment.class.getName()))) {
                showInsideLoadingView();
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            LOG.info("doInBackground");

            try {
                // An optional SLEEP_TIME argument delays loading by that many milliseconds; getInt
                // gives 0 when the key is missing, so there is no delay.
                Integer sleepTime = 0;
                if (getArguments() != null) {
                    sleepTime = getArguments().getInt("SLEEP_TIME");
                }
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
            } catch (InterruptedException e) {
                Utils.printException(e, LOG);
            }

            try {
                loadContentInBackground();
            } catch (Exception e) {
                Utils.printException(e, LOG);
                return false;
            }
            return true;
        }

        /**
         * The field is cleared first so onDestroy does not cancel a finished task; the view is
         * loaded before the overlay is removed.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            LOG.info("onPostExecute");
            mLoadContentTask = null;

            if (!isCancelled()) {
                loadContentFinished(success);
                hideInsideLoadingView();
                super.onPostExecute(success);
            }
        }

        @Override
        protected void onCancelled() {
            LOG.info("onCancelled");
            mLoadContentTask = null;

            super.onCancelled();
        }
    }

    /**
     * Runs updateContentInBackground after a successful load and reports its boolean to
     * updatingContentFinished.
     */
    private class UpdateContentTask extends AsyncTask<Void, Void, Boolean> {
        private Logger LOG = LoggerFactory.getLogger(getClass());

        @Override
        protected void onPreExecute() {
            LOG.info("onPreExecute");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            LOG.info("doInBackground");

            // Any exception counts as false, so a failing update leaves the previously loaded view
            // untouched.
            try {
                return updateContentInBackground();
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            LOG.info("onPostExecute");
            mUpdateContentTask = null;

            if (!isCancelled()) {
                updatingContentFinished(success);
                super.onPostExecute(success);
            }
        }

        @Override
        protected void onCancelled() {
            LOG.info("onCancelled");
            mUpdateContentTask = null;

            super.onCancelled();
        }
    }

    /**
     * The background step returns true without doing any work, so the task only shows the overlay
     * and then hands over to loadingDbFinished.
     */
    private class LoadDbTask extends AsyncTask<Void, Void, Boolean> {
        private Logger LOG = LoggerFactory.getLogger(getClass());

        @Override
        protected void onPreExecute() {
            LOG.info("onPre with loading");

            if (!(mClassName.equals(RewardDetailsFragment.class.getName()) || mClassName.equals(OfferDetailsFragment.class.getName()))) {
                showInsideLoadingView();
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            LOG.info("doInBackground");

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            LOG.info("onPostExecute");
            mLoadBdTask = null;

            if (!isCancelled()) {
                // The overlay is removed before content loading starts because LoadContentTask's
                // onPreExecute adds a fresh one, which keeps only one tracked at a time.
                hideInsideLoadingView();
                loadingDbFinished(success);
                super.onPostExecute(success);
            }
        }

        @Override
        protected void onCancelled() {
            LOG.info("onCancelled");
            mLoadBdTask = null;

            super.onCancelled();
        }
    }

    /**
     * Subclasses can override this to react to a location change; the base version only refreshes
     * the action bar colour.
     */
    protected void onChangeLocation() {
        LOG.info("onChangeLocation");
        updateActionBarBackground();
    }

    /**
     * Colours the support action bar through Utils; a missing action bar or activity throws and is
     * only logged.
     */
    protected void updateActionBarBackground() {
        LOG.info("updateActionBackground");

        try {
            Utils.updateActionBarBackground(getActivity(), ((AppCompatActivity) getActivity()).getSupportActionBar());
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    /**
     * Triggered by the "LOCATION_CHANGE_RECEIVER" local broadcast and recolours the action bar; it
     * is only registered between onStart and onStop.
     */
    protected BroadcastReceiver mColorChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.info("on receive colorChangeBroadcastReceiver");
            try {
                updateActionBarBackground();
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        LOG.info("onAttach");

        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        LOG.info("onStart");
        super.onStart();
        // Registered after super.onStart and unregistered in onStop, so broadcasts sent while the
        // fragment is stopped are not received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorChangeBroadcastReceiver, new IntentFilter("LOCATION_CHANGE_RECEIVER"));
    }

    @Override
    public void onStop() {
        LOG.info("onStop");
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorChangeBroadcastReceiver);
    }
}
