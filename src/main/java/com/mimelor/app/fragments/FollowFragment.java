/*
 * Shows a signed-in user a list of check rows for following outlets, plus one "follow all" row,
 * for the merchant, event, campaign or location named by the FOLLOW_TYPE and FOLLOW_ID arguments.
 * initializeView fills a queue, keyed by type and then object id, with the user's stored follows.
 * loadContentInBackground builds one FOLLOW entry per outlet and resolves the target object.
 * loadView then calls populateFollows to build the rows. Each click toggles a row and queues an
 * SFollow carrying the new status. The right button sends the whole queue through
 * requestSetUserFollows and finishes the activity on success; while that request runs,
 * mFollowUnFollowTask is non-null and clicks are ignored.
 */
package com.mimelor.app.fragments;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.SRequest;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFollow;
import com.mimelor.model.SFollow.Status;
import com.mimelor.model.SFollow.Type;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.TypefacePlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FollowFragment extends MimelorFragment implements OnClickListener {
	
	/**
	 * Argument key; when it is present, onChangeLocation sets Utils.USE_DEFAULT_MALL_COLOR to
	 * false before the superclass handles the change.
	 */
	public static final String ALLOW_APPLY_THEME_COLOR = "FollowFragment:AllowApplyThemeColor";

	// Model Fields
	private Object mFollowTypedObject;
	/**
	 * Every outlet known to the client data manager, loaded in loadContentInBackground.
	 */
	private ArrayList<SOutlet> mLstOutlet;
	/**
	 * One FOLLOW entry per outlet; the follow-all click changes the status of these very entries
	 * and queues them, and its size is the total that isFollowingAll and updateCheckBox compare
	 * against.
	 */
	private ArrayList<SFollow> mLstFollowAll;
	private String mFollowType;
	
	/**
	 * Target id from the FOLLOW_ID argument; loadView needs it non-null to build any rows.
	 */
	private Integer mFollowId;
	
	/**
	 * Rows built by populateFollowList, kept so the follow-all row can set all of them to its own
	 * checked state.
	 */
	private ArrayList<CheckedTextView> mCheckedTextViewsList;
	
	/**
	 * Pending follow changes, grouped by type and then object id, so a later update for the same
	 * object replaces the earlier one.
	 */
	private HashMap<Type, HashMap<Integer, SFollow>> mFollowUpdates;
	
	/**
	 * The last list handed to populateFollowList, after sorting.
	 */
	ArrayList<SFollow> mFUpdates;
	
	// UI fields
	private TextView mTitleTextView;
	private CheckedTextView mFollowCheckedTextView, mFollowCheckedTextView2;
	private LinearLayout mLinearLayout;
	/**
	 * Non-null from the moment the request starts until onCompleteRequest; onClick does nothing
	 * while it is set.
	 */
	SRequest.AsyncTask mFollowUnFollowTask;
	private Logger LOG = LoggerFactory.getLogger(getClass());

	public FollowFragment() {
		super(R.layout.follow);
	}
	
	@Override
	protected void onChangeLocation() {
		// getArguments must be non-null here, since containsKey is called on it directly.
		if(this.getArguments().containsKey(ALLOW_APPLY_THEME_COLOR)){
			Utils.USE_DEFAULT_MALL_COLOR = false;
		}
		super.onChangeLocation();
	}

	@Override
	protected void initializeView() {
		try {
			this.getView().getRootView().setBackgroundColor(this.getResources().getColor(R.color.tring313_listing_bg));
			
			// Return value is discarded; only the call itself happens here.
			LocationSelectFragment.getCurrentLocation(getActivity());
			
			this.setTitle(this.getActivity().getString(R.string.follow));
			
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		// The queue is created after the try block, so a failure while theming or setting the
		// title still leaves it ready for clicks.
		this.mFollowUpdates = new HashMap<>();
		// Seeding the queue with stored follows means requestUpdateFollow sends the user's
		// existing follows along with any changes made on this screen.
		ArrayList<SFollow> currentFollows = this.getClientDataManager().getFollowList(getActivity());
		for (SFollow f : currentFollows) {
			addFollowUpdateToQueue(f);
		}
		
		this.mTitleTextView = (TextView) this.getView().findViewById(R.id.followTitle);
		mTitleTextView.setVisibility(View.GONE);
		this.mFollowCheckedTextView = (CheckedTextView) this.getView().findViewById(R.id.checkBoxfollow);
		this.mFollowCheckedTextView2 = (CheckedTextView) this.getView().findViewById(R.id.checkBoxfollow2);
		this.mFollowCheckedTextView.setOnClickListener(this);
		this.mFollowCheckedTextView2.setOnClickListener(this);
		this.mLinearLayout = (LinearLayout) this.getView().findViewById(R.id.followContainer);
		
		// The right button is the submit action: it sends everything queued so far.
		this.setRightButtonListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("onclick");
				requestUpdateFollow();
			}
		});
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	protected void loadContentInBackground() {
		// A signed-out user ends the activity; the model fields stay null, so loadView takes its
		// finish branch too.
		if (this.getClientDataManager().isSignedIn(getActivity()) == false) { 
			this.getActivity().finish();
		} else {
			this.mLstOutlet = new ArrayList<>();
			this.mLstFollowAll = new ArrayList<>();
			
			this.mLstOutlet=this.getClientDataManager().getAllOutlets(getActivity());
	        
	        // Each outlet becomes a FOLLOW entry; these are the entries the follow-all row flips
	        // between FOLLOW and UNFOLLOW.
	        for( SOutlet sOutlet : mLstOutlet ){
	        	SFollow f = new SFollow();
	        	f.setObjectId(sOutlet.getId());
	        	f.setType( Type.OUTLET );
	        	f.setStatus(Status.FOLLOW);
				mLstFollowAll.add(f);
	        }
			String followType = null;
			Integer followId = null;
			if( this.getArguments().containsKey("FOLLOW_TYPE") )
				followType = this.getArguments().getString("FOLLOW_TYPE");
			if( this.getArguments().containsKey("FOLLOW_ID") )
				followId = this.getArguments().getInt("FOLLOW_ID");
			
			// The type string picks which lookup resolves the id; an unrecognised type leaves obj
			// null.
			if (followId != null	|| followType != null) {
				SObject obj = null;
				if (followType.equals("FOLLOW_MERCHANT")) {
					obj = this.getClientDataManager().getMerchantById(getActivity(), followId);
				} else if (followType.equals("FOLLOW_EVENT")) {
					obj = this.getClientDataManager().getEventCampaignById(getActivity(), followId);
				} else if (followType.equals("FOLLOW_CAMPAIGN")) {
					obj = this.getClientDataManager().getCampaignById(getActivity(), followId);
				} else if( followType.equals("LOCATION_MERCHANT") ){
					obj = this.getClientDataManager().getLocationById(getActivity(), followId);
				}
				
				// A target that could not be resolved ends the activity, and because
				// mFollowTypedObject is stored as null, loadView skips populateFollows.
				if (obj == null)
					this.getActivity().finish();
				this.mFollowTypedObject = obj;
				this.mFollowId = followId;
				this.mFollowType = followType;
			}
		}
	}

	@Override
	protected void loadView() {
		// All three values are needed, because each branch of populateFollows casts
		// mFollowTypedObject according to mFollowType.
		if( this.mFollowId != null && this.mFollowType != null && this.mFollowTypedObject != null )
			this.populateFollows();
		else this.getActivity().finish();
	}

	@Override
	protected boolean shouldUpdateContent() {
		// Content is loaded once, and refreshView does nothing, so the rows are never rebuilt
		// after loadView.
		return false;
	}

	@Override
	protected boolean updateContentInBackground() {
		return false;
	}

	@Override
	protected void refreshView() {

	}

	/**
	 * populate follows on linear layout
	 */
	private void populateFollows() {
		LOG.info("populateFollows");
		try {

			LOG.debug("mFollowType: " + mFollowType);
			
				// Each branch configures mFollowCheckedTextView as the follow-all row, tagged with
				// an SFollow whose object id is -10, and some branches also build per-outlet rows.
				if (mFollowType.equals("LOCATION_MERCHANT")) {
					LOG.debug("follow type location");
					mTitleTextView.setVisibility(View.GONE);
					mFollowCheckedTextView.setVisibility(View.VISIBLE);
					mFollowCheckedTextView2.setVisibility(View.GONE);
					SLocation mFollowTypedObject = (SLocation) this.mFollowTypedObject;
					
					SFollow mfu = new SFollow();
					// -10 is the follow-all marker that onClick checks for.
					mfu.setObjectId(-10);
					mfu.setType(SFollow.Type.LOCATION);
					mfu.setStatus(Status.FOLLOW);
					String title = "";
					// The row text uses the app name resource, not the location object's name.
					title = this.getResources().getString(R.string.app_name);

					LOG.debug("location name: " + title);
					mFollowCheckedTextView.setText(title);
					mFollowCheckedTextView.setText(String.format(this.getActivity().getString(R.string.follow_outlet), title));
					// Sets the checked state from the stored follow list, not from the queue.
					updateCheckBox(mFollowCheckedTextView,mfu);
					mFollowCheckedTextView.setTag(mfu);
				
				}else if (mFollowType.equals("FOLLOW_MERCHANT")) {
					LOG.debug("follow type merchant");
					mTitleTextView.setVisibility(View.GONE);
					mFollowCheckedTextView.setVisibility(View.VISIBLE);
					mFollowCheckedTextView2.setVisibility(View.VISIBLE);
					mFollowCheckedTextView2.setVisibility(View.GONE);
					SMerchant merchant = (SMerchant) this.mFollowTypedObject;
					
					// Outlets of this merchant; each row's status comes from the stored follow
					// status for that outlet, so the rows open showing the current state.
					ArrayList<SOutlet> outlets = this.getClientDataManager().getOutletsBy(getActivity(), null, merchant.getId());
					if (outlets != null && outlets.size() > 0) {
						ArrayList<SFollow> fupdates = new ArrayList<SFollow>();
						for (int i = 0; i < outlets.size(); i++) {
							SOutlet outlet = outlets.get(i);
							if (outlet != null) {
								SFollow ofu = new SFollow();
								ofu.setObjectId(outlet.getId());
								ofu.setType(SFollow.Type.OUTLET);
								ofu.setStatus(this.getClientDataManager().getFollowStatus(getActivity(), SFollow.Type.OUTLET, outlet.getId()));
								fupdates.add(ofu);
							}
						}
						// Rows are built only when the merchant has outlets; otherwise the
						// follow-all row is the only choice shown.
						this.populateFollowList(fupdates);
					}
					
					SFollow mfu = new SFollow();
					mfu.setObjectId(-10);
					mfu.setType(SFollow.Type.MERCHANT);
					mfu.setStatus(Status.FOLLOW);
					String title = "";
					title = this.getResources().getString(R.string.app_name);
					mFollowCheckedTextView.setText(String.format(getString(R.string.all_outlet), title));
					updateCheckBox(mFollowCheckedTextView,mfu);
					mFollowCheckedTextView.setTag(mfu);
					
				} else if (mFollowType.equals("FOLLOW_EVENT")) {

					mFollowCheckedTextView.setVisibility(View.VISIBLE);
					mFollowCheckedTextView2.setVisibility(View.INVISIBLE);
					SEvent event = (SEvent) this.mFollowTypedObject;
					
					SFollow fu = new SFollow();
					String orgainserName = null;
					
					// A null organiser id becomes 0, and any id of 0 sends every organiser type to
					// the final else branch, typed OUTLET.
					SEvent.OrganiserType organizerType = event.getOrganiser().getType();
					Integer oid = event.getOrganiser().getId();
					if (oid == null)
						oid = 0;

					LOG.debug("organierType: " + organizerType);
					// With no organiser type, no row text, tag or check state is set for the
					// event.
					if (organizerType != null) {

						if (organizerType.equals(SEvent.OrganiserType.ORGANISER) && oid != 0) {
							
							SOrganiser organiser = this.getClientDataManager().getOrganiserById(getActivity(),
									event.getOrganiser().getId());
							if (organiser != null) {
								fu.setType(SFollow.Type.ORGANISER);
								orgainserName = organiser.getName();
							}
						} else if (organizerType.equals(SEvent.OrganiserType.OUTLET) && oid != 0) {
							
							SOutlet organiser = this.getClientDataManager().getOutletById(getActivity(),
									event.getOrganiser().getId());
							if (organiser != null) {
								fu.setType(SFollow.Type.OUTLET);
								orgainserName = organiser.getName();
							}
						} else if (organizerType.equals(SEvent.OrganiserType.MERCHANT) && oid != 0) {
							
							SMerchant organiser = this.getClientDataManager().getMerchantById(getActivity(),
									event.getOrganiser().getId());
							if (organiser != null) {
								fu.setType(SFollow.Type.MERCHANT);
								orgainserName = organiser.getName();
							}
						} else if (organizerType.equals(SEvent.OrganiserType.LOCATION) && oid != 0) {
							
							SLocation organiser = this.getClientDataManager().getLocationById(getActivity(),
									event.getOrganiser().getId());
							if (organiser != null) {
								fu.setType(SFollow.Type.LOCATION);
								orgainserName = organiser.getName();
							}
						} else {
								fu.setType(SFollow.Type.OUTLET);
						}
						// The event's follow-all entry uses the same -10 marker, with the type
						// picked above.
						fu.setObjectId(-10);
						fu.setStatus(Status.FOLLOW);
						// Both branches assign the current location title, so the row label is
						// that title whether or not an organiser name was found.
						if (orgainserName == null) {
					    	orgainserName = LocationSelectFragment.getCurrentLocationTitle(getActivity());
						}else{
							orgainserName = LocationSelectFragment.getCurrentLocationTitle(getActivity());
						}
						mFollowCheckedTextView.setText(String.format(getString(R.string.all_outlet), orgainserName));
						updateCheckBox(mFollowCheckedTextView,fu);
						mFollowCheckedTextView.setTag(fu);
						
					}
					
				} else if( mFollowType.equals("FOLLOW_CAMPAIGN")) {
					mTitleTextView.setVisibility(View.GONE);
					mFollowCheckedTextView.setVisibility(View.VISIBLE);
					mFollowCheckedTextView2.setVisibility(View.VISIBLE);
					SCampaign campaign = (SCampaign) this.mFollowTypedObject;
					// Campaign outlet ids; any id whose outlet lookup returns null gets no row.
					Integer outletIdsList[] = campaign.getOutletIds();
					
					SOutlet outlet;
					mFollowCheckedTextView2.setVisibility(View.GONE);

					if (outletIdsList != null && outletIdsList.length > 0) {
						ArrayList<SFollow> fupdates = new ArrayList<SFollow>();
						for (int i = 0; i < outletIdsList.length; i++) {
							outlet = this.getClientDataManager().getOutletById(getActivity(), outletIdsList[i]);
							if (outlet != null) {
								SFollow ofu = new SFollow();
								ofu.setObjectId(outlet.getId());
								ofu.setType(SFollow.Type.OUTLET);
								ofu.setStatus(this.getClientDataManager().getFollowStatus(getActivity(), SFollow.Type.OUTLET, outlet.getId()));
								fupdates.add(ofu);
							}
						}
						this.populateFollowList(fupdates);
					}
					
					// The follow-all row is set up only when the campaign has an outlet id array,
					// even an empty one.
					if (outletIdsList != null) {
						
						outlet = outletIdsList.length > 0 ? this.getClientDataManager().getOutletById(getActivity(), outletIdsList[0]) : null;
						if (outlet != null)
							this.getClientDataManager().getMerchantById(getActivity(), outlet.getMerchantId());
						
						
						SFollow mfu = new SFollow();
						mfu.setObjectId(-10);
						mfu.setType(SFollow.Type.MERCHANT);
						mfu.setStatus(Status.FOLLOW);
						String title = "";
						title = this.getResources().getString(R.string.app_name);
						mFollowCheckedTextView.setText(String.format(getString(R.string.all_outlet, title)));
						updateCheckBox(mFollowCheckedTextView,mfu);
						mFollowCheckedTextView.setTag(mfu);
					}
				} 
			
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}
	
	/**
	 * Sorts the entries by display name, clears the container, adds a separator, then adds one
	 * clickable CheckedTextView per entry that has both a name and a status.
	 */
	private void populateFollowList(ArrayList<SFollow> fupdates) {
		LOG.debug("populate follow list size: " + fupdates.size());
		try {
	        // A comparison that throws, for example when a name is null, is swallowed here, and
	        // rows are built in whatever order the list was left in.
	        Collections.sort(fupdates, new Comparator<SFollow>() {
				@Override
				public int compare(SFollow lhs, SFollow rhs) {
					String lhsn = getFollowItemName(lhs.getType(), lhs.getObjectId());
					String rhsn = getFollowItemName(rhs.getType(), rhs.getObjectId());
					return lhsn.compareTo(rhsn);
				}
	        });
		} catch(Exception e) {}
        
        mCheckedTextViewsList = new ArrayList<CheckedTextView>();
		this.mLinearLayout.removeAllViews();
		this.mFUpdates = fupdates;
		
		// Separator at the top of the container, full width and 3 pixels tall.
		ImageView sep = new ImageView(this.getActivity());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 3);
		sep.setLayoutParams(layoutParams);
		mLinearLayout.addView(sep);

		// Horizontal padding and fixed row height, converted from dp to pixels for this device.
		int _10dp = Utils.convertDpToPixel(10, this.getActivity());
		int _40dp = Utils.convertDpToPixel(40, this.getActivity());

		int count = fupdates.size();
			for(int i=0;i<count;i++){
				SFollow map = fupdates.get(i);
			
			String name = getFollowItemName(map.getType(), map.getObjectId());
			LOG.debug("abc name: " + name);
			// An entry whose name lookup fails or gives null is skipped, so there can be fewer
			// rows than entries.
			if (name != null) {
				Boolean following = false;
				Status followStatus = map.getStatus();
				
				if (followStatus != null) {
					following = (followStatus == SFollow.Status.FOLLOW);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, _40dp);
					lp.setMargins(0, 0, 0, Utils.convertDpToPixel(3, this.getActivity()));
					CheckedTextView ctextView = new CheckedTextView(
							this.getActivity());
					ctextView.setLayoutParams(lp);
					ctextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					ctextView.setPadding(_10dp, 0, _10dp, 0);
					ctextView.setOnClickListener(this);
					ctextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							this.getResources().getDimension(R.dimen.size_30_xml));
					ctextView.setTextColor(this.getResources().getColor(
							R.color.text_default_color));
					ctextView.setText(name);
					ctextView.setTypeface(TypefacePlus.getTypeface(this
							.getActivity(), this.getResources().getString(
							R.string.app_font_light)));
					// The tag carries the row's SFollow; onClick reads it to build the queued
					// update.
					ctextView.setTag(map);
					if (following) {
						ctextView.setCheckMarkDrawable(R.drawable.checked_box_active);
						ctextView.setSelected(true);
					} else {
						ctextView
								.setCheckMarkDrawable(R.drawable.cb_uncheck);
						ctextView.setSelected(false);
					}
					mLinearLayout.addView(ctextView);
					mCheckedTextViewsList.add(ctextView);
				}
			}
		}
	}

	/**
	 * Resolves a display name by looking up the object for the given type; OUTLET names come from
	 * Utils.getOutletFullName. A type with no branch gives an empty string. A missing type or id,
	 * or any exception during lookup such as a null object, gives null.
	 */
	private String getFollowItemName(SFollow.Type type, Integer followId) {
		LOG.debug("getFllowItemName type: " + type + ", followId: " + followId);
		String s=null;
		
		if (type != null && followId != null) {
			try {
				s = "";
				if (type == SFollow.Type.OUTLET) {
					SOutlet o = this.getClientDataManager().getOutletById(getActivity(), followId);
					s = Utils.getOutletFullName(getActivity(), o);
				} else if (type == SFollow.Type.EVENT_CAMPAIGN) {
					s = this.getClientDataManager().getEventCampaignById(
							getActivity(), followId).getName();
				} else if (type == SFollow.Type.ORGANISER) {
					SOrganiser organiser = this.getClientDataManager().getOrganiserById(getActivity(),
							followId);
					s = organiser.getName();
				} else if (type == SFollow.Type.VENUE) {
					s = this.getClientDataManager().getVenueById(getActivity(), followId).getName();
				} else if (type == SFollow.Type.MERCHANT) {
					SMerchant merchant = this.getClientDataManager().getMerchantById(getActivity(),
							followId);
					s = merchant.getName();
				} else if (type == SFollow.Type.LOCATION) {
					SLocation location = this.getClientDataManager().getLocationById(getActivity(),
							followId);
					s = location.getName();
				} else {
					LOG.debug("return name: " + s);
				}
			} catch (Exception e) {
				Utils.printException(e, LOG);
				s=null;
			}
		}
		return s;
	}

	@Override
	public void onClick(View v) {
		// Ignores taps while a follow request is in flight, so the queue cannot change during
		// sending.
		if( this.mFollowUnFollowTask == null ){
			CheckedTextView c = null;
			try {
				c = (CheckedTextView) v;
			} catch(Exception e) {
				Utils.printException(e, LOG);
			}
			
			// The checked state is toggled first; everything below reads this new state.
			if (c.isSelected()) {
				c.setSelected(false);
				c.setCheckMarkDrawable(R.drawable.cb_uncheck);
			} else {
				c.setSelected(true);
				c.setCheckMarkDrawable(R.drawable.checked_box_active);
			}
			
			if ((c.getTag() instanceof SFollow) ) {
				ArrayList<SFollow> l = new ArrayList<SFollow>();
				
				// The queued update is a new SFollow built from the tag, with its status set from
				// the row's new state below.
				SFollow f = new SFollow( (SFollow) c.getTag());
				
				// -10 marks the "follow all" entry
				if( f.getObjectId().intValue() == -10) {
					// Follow-all: every outlet entry takes the new status and is queued,
					// overwriting any queued entry for the same outlet. For example, unchecking it
					// with 3 outlets queues 3 UNFOLLOW outlet entries. The -10 entry itself is
					// never queued.
					ArrayList<SFollow> mLstFollowAll = this.mLstFollowAll;
					for(SFollow fo : this.mLstFollowAll)
					{
						if (c.isSelected()) {
							fo.setStatus(SFollow.Status.FOLLOW);
						} else {
							fo.setStatus(SFollow.Status.UNFOLLOW);
						}
						this.addFollowUpdateToQueue( fo );
					}
					
					
					// The visible rows are then set to the follow-all row's state, so the screen
					// matches the queued statuses.
					if(mCheckedTextViewsList!=null){
							for (CheckedTextView cview : mCheckedTextViewsList) {
							
							if (c.isSelected())
							{
								cview.setSelected(true);
								cview.setCheckMarkDrawable(R.drawable.checked_box_active);
							}
							else
							{
								cview.setSelected(false);
								cview.setCheckMarkDrawable(R.drawable.cb_uncheck);
							}
						}
					}
					
				}else{
					// A single row queues only its own outlet, then the follow-all row is
					// rechecked against the whole queue.
					if (c.isSelected()) {
						f.setStatus(SFollow.Status.FOLLOW);
					} else {
						f.setStatus(SFollow.Status.UNFOLLOW);
					}
					l.add(f);
					this.addFollowUpdateToQueue( f );
					
					if( this.isFollowingAll() ) {
						mFollowCheckedTextView.setSelected(true);
						mFollowCheckedTextView.setCheckMarkDrawable(R.drawable.checked_box_active);
					}else{
						mFollowCheckedTextView.setSelected(false);
						mFollowCheckedTextView.setCheckMarkDrawable(R.drawable.cb_uncheck);
					}
					
				}
			}
		}
	}
		
	/**
	 * Counts FOLLOW entries of OUTLET type in the queue and compares them with the outlet
	 * count. For example, with 4 outlets all followed the count is 4 and this returns true. A
	 * queued merchant or location follow does not change the count.
	 */
	boolean isFollowingAll() {
		ArrayList<SFollow> list = this.getUpdatesFollowList();
		
		// The total is every outlet, not just the rows on screen: with 5 outlets in all and 2
		// merchant rows shown, checking both rows leaves follow-all unchecked unless the other 3
		// outlets are already queued as FOLLOW.
		int followCount=0;
		for(SFollow f : list ) {
			if( f.getType() == Type.OUTLET && f.getStatus() == Status.FOLLOW ) followCount++;
		}
		
		return ( followCount == this.mLstFollowAll.size() );
	}
	
	void addFollowUpdateToQueue(SFollow followUpdate) {

		// Entries missing a type or an object id cannot be keyed, so they are dropped.
		if (followUpdate == null || followUpdate.getType() == null || followUpdate.getObjectId() == null)
			return;

		// The inner map for a type is created the first time that type is queued.
		HashMap<Integer, SFollow> updates = this.mFollowUpdates.get(followUpdate.getType());
		if (updates == null) {
			updates = new HashMap<Integer, SFollow>();
			this.mFollowUpdates.put(followUpdate.getType(), updates);
		}
		updates.put(followUpdate.getObjectId(), followUpdate);
	}
	
	/**
	 * Flattens the queue into one list; its order follows HashMap iteration, so it has no set
	 * order.
	 */
	ArrayList<SFollow> getUpdatesFollowList() {
		ArrayList<SFollow> updates = new ArrayList<SFollow>();
		Collection<HashMap<Integer, SFollow>> list = this.mFollowUpdates.values();
		for(HashMap<Integer, SFollow> flist : list) {
			updates.addAll( flist.values() );
		}
		return updates;
	}
	
	void requestUpdateFollow() {
		
		ArrayList<SFollow> followUpdates = this.getUpdatesFollowList();
		
		// With nothing queued, the screen closes without sending a request.
		if (followUpdates == null || followUpdates.size() == 0) {
			this.getActivity().finish();
			return;
		}
		
		// Storing the task blocks onClick until onCompleteRequest clears it.
		mFollowUnFollowTask = this.getClientDataManager().requestSetUserFollows(getActivity(), followUpdates,
			new SRequest.AsyncTaskListner() {

				@Override
				public void onStartRequest() {
					FollowFragment.this.showLoadingView();
				}

				@Override
				public void onCompleteRequest(SRequest.Response response) {
					// Cleared first, so taps work again after a failed request while the alert is
					// shown.
					FollowFragment.this.mFollowUnFollowTask = null;
					FollowFragment.this.hideLoadingView();
					// Success closes the screen; a null or unsuccessful response is passed to the
					// alert dialog instead.
					if (response != null && response.success) {
						FollowFragment.this.getActivity().finish();
					} else {
						Utils.showAlertDialog(FollowFragment.this.getActivity(), response);
					}
				}
			});
	}
	
/**
 * Checks the box only when the number of stored OUTLET follows equals the total number of outlets:
 * with 4 outlets, 4 stored outlet follows check it and 3 leave it unchecked. A null stored list
 * leaves the box as it was.
 */
void updateCheckBox( CheckedTextView c, SFollow f ) {
		
		ArrayList<SFollow> lstFollows = this.getClientDataManager().getFollowList(getActivity());
		if (lstFollows != null) {
			ArrayList<SFollow> lstFollowsReAssign =new ArrayList<SFollow>();
			for (SFollow lstFollow : lstFollows) {
				if(lstFollow.getType()==SFollow.Type.OUTLET){
					lstFollowsReAssign.add(lstFollow);
				}
			}
			
			if( lstFollows == null || lstFollows.size() == 0 || lstFollowsReAssign.size()!=mLstFollowAll.size() ) {
				c.setSelected(false);
				c.setCheckMarkDrawable(R.drawable.cb_uncheck);
			}else{
				c.setSelected(true);
				c.setCheckMarkDrawable(R.drawable.checked_box_active);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// A tracking failure is logged so that onStart still completes.
			TrackingUtils.trackViewName(getActivity(), "Follow Screen");
		}catch(Exception e){
			Utils.printException(e, LOG);
		}
	}
}
