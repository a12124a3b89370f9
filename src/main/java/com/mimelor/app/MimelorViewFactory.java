/*
 * Builds the app's custom Android widgets by inflating XML layouts into self-contained view
 * classes: list rows for receipts, coupons, offers, events and directory entries, a touch-blocking
 * loading overlay, expandable description blocks, labelled info rows, a tag chip, a map info
 * window and an outlet card. Most classes follow one pattern: the constructor calls a private init
 * that inflates the layout into the view itself and caches child views in fields. Many inits
 * rethrow failures wrapped in Exception, and the constructor logs them through
 * Utils.printException, so the object still exists with null fields and later calls on it can
 * throw NullPointerException. Row classes keep their state in the cached children, and
 * clearContent plus the visibility setters move a row between blank and populated states before
 * new data is bound. Several views read the mall colour from Utils and launch map or phone actions
 * through Utils and the fragment-launch helper when tapped.
 */
package com.mimelor.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.app.fragments.ViewOnMapFragment;
import com.mimelor.model.SContact;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOutlet;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.URLSpanNoUnderline;
import com.mimelor.utils.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no fields or methods of its own; it only groups static nested view classes and one listener
 * interface, so each nested view is created directly with new and needs only a Context (plus data
 * for some).
 */
public class MimelorViewFactory {

	/**
	 * Receipt activity row holding a merchant name, a date, a value and a status icon, all taken
	 * from the my_receipt_recent_activity_row layout.
	 */
	public static class RecentActivityRow extends LinearLayout {
        /**
         * Context given to the constructor, kept public alongside the child view references so
         * outside code can reach them directly.
         */
        public Context mContext;
        public TextView mMerchantName;
        public TextViewPlus mDateReceiptTextView;
        public TextViewPlus mValueReceiptTextView;
        public ImageView mImageReceiptStatus;

        /**
         * Per-instance logger named after the runtime class, so subclasses log under their own
         * name.
         */
        private Logger LOG = LoggerFactory.getLogger(getClass());

        /**
         * If init fails, the exception is logged and the row remains an empty LinearLayout whose
         * view fields stay null.
         */
        public RecentActivityRow(Context context) {
            super(context);
            try {
                init(context);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }

        /**
         * Inflating with attachToRoot true makes the layout's children children of this row, which
         * is why findViewById on this row can locate them right afterwards; any failure is
         * rethrown wrapped so the constructor can log it with its cause.
         */
        private void init(Context context) throws Exception {
            try {
                mContext = context;
                LayoutInflater.from(context).inflate(R.layout.my_receipt_recent_activity_row, this, true);
                mMerchantName = (TextView) findViewById(R.id.txtMyReceiptRetailer);
                mDateReceiptTextView = (TextViewPlus) findViewById(R.id.txtMyReceiptDate);
                mValueReceiptTextView = (TextViewPlus) findViewById(R.id.txtMyReceiptValue);
                mImageReceiptStatus = (ImageView) findViewById(R.id.img_status);
            } catch (Exception e) {
                throw new Exception(e);
            }
        }

        /**
         * Null text empties the three labels, while the status icon is reset to the hourglass
         * drawable instead of being hidden, so a cleared row still shows that icon.
         */
        public void clearContent() {
        	 mMerchantName.setText(null);
        	 mDateReceiptTextView.setText(null);
        	 mValueReceiptTextView.setText(null);
        	 mImageReceiptStatus.setImageResource(R.drawable.ic_hourglass);
        }

        /**
         * Fills all three labels with a dash placeholder and resets the status icon, for a row
         * that has no data to show.
         */
        public void setDefaultValues() {
        	 mMerchantName.setText("-");
        	 mDateReceiptTextView.setText("-");
        	 mValueReceiptTextView.setText("-");
        	 mImageReceiptStatus.setImageResource(R.drawable.ic_hourglass);
        }

        /**
         * Unlike setDefaultValues, this leaves the date label untouched, so a date already set on
         * the row stays visible next to the dash placeholders.
         */
        public void setDefaultPendingValues() {
        	 mMerchantName.setText("-");
        	 mValueReceiptTextView.setText("-");
        	 mImageReceiptStatus.setImageResource(R.drawable.ic_hourglass);
        }
	}
	
	/**
	 * Coupon list row; the redeemed, new and expired states all share one tag layout and text
	 * view, so whichever of those setters runs last decides what the tag says.
	 */
	public static class CouponsListingRow extends LinearLayout {
        public Context mContext;
        public
        TextView mTitleTextView;
        public TextViewPlus mDateTextView;
        /**
         * mUsedTagImageView holds the label drawable drawn behind the status text; imgReward is
         * hidden whenever a status tag is shown.
         */
        public ImageView  mCouponImageView , mUsedTagImageView , imgReward;
        public RelativeLayout  mCouponDetailViewLayout , mCouponImageViewLayout , mRedeemedLayout;
        public TextView  mRedeemedText , mExpiredTextView;
		public RelativeLayout rlDateExpireInfo;
		private TextViewPlus tvCampaignTag; 
		private LinearLayout llCampaignTag;
		public RelativeLayout mFrameLayoutOffer;
		public ImageView mMagnifying;
		public LinearLayout mLinearFullyRedeem;
		public View rlDateExpireInfoSubView;
		private RelativeLayout rlCampaignTag;
		public TextView  mDiscountTextView;
		public RelativeLayout mRelativeLayoutDiscountFlag;
		private LinearLayout llCampaignTagCoverLayout;

        /**
         * Logger for this row; init and clearContent log at info level on every call.
         */
        private Logger LOG = LoggerFactory.getLogger(getClass());


        /**
         * A failed init is logged here and leaves the view fields null, so later setter calls on
         * this row would throw.
         */
        public CouponsListingRow(Context context) {
            super(context);
            try {
                init(context);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }

        private void init(Context context) throws Exception {
        	LOG.info("init");
            try {
                mContext = context;
                // The coupon_listing_row layout is attached to this row, so each lookup below
                // searches that inflated tree.
                LayoutInflater.from(context).inflate(R.layout.coupon_listing_row, this, true);
                mFrameLayoutOffer = (RelativeLayout) findViewById(R.id.frameLayoutOffer);
                mTitleTextView = (TextView) findViewById(R.id.txtMerchantAndTitle);
                mDateTextView = (TextViewPlus) findViewById(R.id.dateTextView1);
                mCouponImageView = (ImageView) findViewById(R.id.couponImageView);
                mCouponImageViewLayout = (RelativeLayout) findViewById(R.id.couponImageViewLayout);
                mCouponDetailViewLayout = (RelativeLayout) findViewById(R.id.couponDetailViewLayout);
                imgReward = (ImageView)findViewById(R.id.imgReward);
                // The campaign tag container is the layout with id fully_sold_out; setCampaignTag
                // shows or collapses it.
                llCampaignTag = (LinearLayout) findViewById(R.id.fully_sold_out);
                tvCampaignTag = (TextViewPlus) findViewById(R.id.tvOfferListCampaignTag);
                mRedeemedLayout = (RelativeLayout) findViewById(R.id.flUsedTag);
                mRedeemedText = (TextView) findViewById(R.id.redeemedText);
            	mRelativeLayoutDiscountFlag = (RelativeLayout) findViewById(R.id.offers_listing_discount_view);
            	mDiscountTextView = (TextView) findViewById(R.id.offers_listing_discount_texview);
            	mUsedTagImageView = (ImageView)findViewById(R.id.offerUsedTagImageView);
                mExpiredTextView = (TextView)findViewById(R.id.expiredTextView);
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        
        /**
         * Returns the row to a blank state: texts emptied, reward icon hidden, a colour
         * placeholder in place of the coupon image, discount, status tag and date hidden, and the
         * campaign tag collapsed.
         */
        public void clearContent() {
        	LOG.info("clear Conetnt");
        	 mTitleTextView.setText(null);
        	 mDateTextView.setText(null);
        	 imgReward.setVisibility(INVISIBLE);
        	 // Setting a colour resource as the image paints the image area with a flat colour
        	 // until a real image is put in.
        	 mCouponImageView.setImageResource(R.color.black_text_color);
        	 // Discount, status tag and date are hidden with INVISIBLE, which keeps their layout
        	 // space, whereas the campaign tag on the last line uses GONE and gives its space up.
        	 setDiscountViewVisible(false);
        	 setRedeemedTagVisible(false);
        	 setDateVisible(false);
        	 llCampaignTag.setVisibility(GONE);
        }
        
		/**
		 * INVISIBLE rather than GONE keeps the discount label's space reserved, so toggling it
		 * does not shift the rest of the row.
		 */
		public void setDiscountViewVisible(boolean visible) {
			LOG.debug("set discount view visible: " + visible);
			if (visible) {
				mDiscountTextView.setVisibility(View.VISIBLE);
			} else {
				 mDiscountTextView.setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * Toggles the reward icon; the status tag setters below also hide it when they show a tag.
		 */
		public void setRewardVisible(boolean visible) {
			if (visible) {
				 imgReward.setVisibility(View.VISIBLE);
			} else {
				 imgReward.setVisibility(View.INVISIBLE);
			}
		}
		 /**
		  * Shows the shared tag with the new text and the used-label drawable and hides the reward
		  * icon; passing false hides the shared tag even if it currently says redeemed or expired.
		  */
		 public void setNewTagVisible(boolean visible) {
	            LOG.debug("setNewTagVisible: "+ visible);
	            if (visible) {
	            	mRedeemedText.setText(getResources().getString(R.string.new_text));
	            	mRedeemedLayout.setVisibility(View.VISIBLE);
	            	mUsedTagImageView.setImageResource(R.drawable.n_label_used);
	            	imgReward.setVisibility(INVISIBLE);;
	            } else {
	            	mRedeemedLayout.setVisibility(View.INVISIBLE);
	            }

	        }
		
		/**
		 * Same shared tag as the new and expired states, with the redeemed text; false hides the
		 * tag whatever it currently shows.
		 */
		public void setRedeemedTagVisible(boolean visible) {
            LOG.debug("set redeemedTag visible: " + visible);
            if (visible) {
                mRedeemedText.setText(getResources().getString(R.string.redeemed_text));
                mUsedTagImageView.setImageResource(R.drawable.n_label_used);
                mRedeemedLayout.setVisibility(View.VISIBLE);
                imgReward.setVisibility(INVISIBLE);
            } else {
            	mRedeemedLayout.setVisibility(View.INVISIBLE);
            }
        }
		
		/**
		 * Shows the shared tag with the expired text and also hides the discount label; the label
		 * drawable is not changed, so it keeps whatever drawable the last new or redeemed call
		 * set.
		 */
		public void setExpiredCoupon(boolean isExpired) {
            LOG.debug("set expired coupon - isExpired: " + isExpired);
            if (isExpired) {
            	  mRedeemedText.setText(getResources().getString(R.string.expired_text));
            	 mRedeemedLayout.setVisibility(View.VISIBLE);
            	mDiscountTextView.setVisibility(View.INVISIBLE);
            	imgReward.setVisibility(INVISIBLE);
            } else {
            	mRedeemedLayout.setVisibility(View.INVISIBLE);
            }
        }
		
		/**
		 * INVISIBLE keeps the date's space so the row height does not change between dated and
		 * undated coupons.
		 */
		public void setDateVisible(boolean visible) {
			LOG.debug("set date visible: " + visible);
			if (visible) {
				mDateTextView.setVisibility(View.VISIBLE);
			} else {
				mDateTextView.setVisibility(View.INVISIBLE);
			}
		}

		public void setDistance(Float distance) {
		
		}

		/**
		 * Blank input collapses the tag: null, "" or "   " (trims to length 0) give GONE, while "
		 * Sale " is shown with its spaces kept, since only the check is trimmed and not the
		 * displayed text.
		 */
		public void setCampaignTag(String tagName) {
			LOG.debug("setCampaignTag with tagname: "+tagName);
			if(tagName != null && tagName.trim().length() > 0) {
				tvCampaignTag.setText(tagName);
				llCampaignTag.setVisibility(View.VISIBLE);
			 } else {
				  llCampaignTag.setVisibility(View.GONE);
			 }
		}
	}
	
	
	
	
	/**
	 * Offer list row similar to the coupon row but with no status tag layout; it has a reward
	 * icon, a discount label, a date and a campaign tag.
	 */
	public static class OffersListingRow extends LinearLayout {	
        public Context mContext;
        public
        TextView mMerchantName;
        public TextViewPlus mDateTextView;

        public ImageView  mOfferImageView , mImageReward;
        public RelativeLayout  mOfferImageViewLayout;
        public RelativeLayout  mOfferDetailViewLayout;
		private TextViewPlus tvCampaignTag; 
		private LinearLayout llCampaignTag;
		public RelativeLayout mFrameLayoutOffer;
		public TextView  mDiscountTextView;
		public RelativeLayout mRelativeLayoutDiscountFlag;
		
		public TextView mRedeemedText , mExpiredTextView;

        private Logger LOG = LoggerFactory.getLogger(getClass());


        /**
         * As with the other rows, an init failure is only logged and leaves the fields null.
         */
        public OffersListingRow(Context context) {
            super(context);
            try {
                init(context);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }

        private void init(Context context) throws Exception {
        	
            try {
                mContext = context;
                // Inflates offer_listing_row into this row so the lookups below find its children.
                LayoutInflater.from(context).inflate(R.layout.offer_listing_row, this, true);
                mFrameLayoutOffer = (RelativeLayout)findViewById(R.id.frameLayoutOffer);
                mMerchantName = (TextView) findViewById(R.id.txtMerchant);
                mImageReward = (ImageView)findViewById(R.id.image_view_rewards);
                mDateTextView = (TextViewPlus) findViewById(R.id.dateTextView1);
                mOfferImageView = (ImageView) findViewById(R.id.offerImageView);
                mOfferImageViewLayout = (RelativeLayout) findViewById(R.id.offerImageViewLayout);
                mOfferDetailViewLayout = (RelativeLayout) findViewById(R.id.offerDetailViewLayout);
                // Campaign tag container for this row, found by the fully_sold_out id as in the
                // coupon row.
                llCampaignTag = (LinearLayout)findViewById(R.id.fully_sold_out);
                tvCampaignTag = (TextViewPlus) findViewById(R.id.tvOfferListCampaignTag);
                mRedeemedText = (TextView) findViewById(R.id.redeemedText);
                mRelativeLayoutDiscountFlag = (RelativeLayout) findViewById(R.id.offers_listing_discount_view);
                mDiscountTextView = (TextView) findViewById(R.id.offers_listing_discount_texview);
            	mExpiredTextView = (TextView)findViewById(R.id.expiredTextView);
            	
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        /**
         * Blanks text, swaps the image for a transparent colour, hides discount and date and
         * collapses the campaign tag; the reward icon's visibility is not touched here and carries
         * over from the previous binding until setImageRewardViewVisible is called.
         */
        public void clearContent() {
        	 mMerchantName.setText(null);
        	 mDateTextView.setText(null);
        	 mOfferImageView.setImageResource(R.color.transparent);
        	 setDiscountViewVisible(false);
        	 setDateVisible(false);
        	 llCampaignTag.setVisibility(GONE);
        }
        
        /**
         * INVISIBLE keeps the discount label's space so the row layout stays steady.
         */
        public void setDiscountViewVisible(boolean visible) {
			if (visible) {
				mDiscountTextView.setVisibility(View.VISIBLE);
			} else {
				mDiscountTextView.setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * Shows or hides the reward icon, again with INVISIBLE so its space stays reserved.
		 */
		public void setImageRewardViewVisible(boolean visible) {
			if (visible) {
				mImageReward.setVisibility(View.VISIBLE);
			} else {
				mImageReward.setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * Hides the date with INVISIBLE, keeping its space.
		 */
		public void setDateVisible(boolean visible) {
			LOG.debug("set date visible: " + visible);
			if (visible) {
				mDateTextView.setVisibility(View.VISIBLE);
			} else {
				mDateTextView.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Same blank rule as the coupon row: null or whitespace-only input collapses the tag with
		 * GONE, and any other value is shown untrimmed.
		 */
		public void setCampaignTag(String tagName) {
			LOG.debug("setCampaignTag with tagname: "+tagName);
			if(tagName != null && tagName.trim().length() > 0) {
				tvCampaignTag.setText(tagName);
				llCampaignTag.setVisibility(View.VISIBLE);
			 } else {
				  llCampaignTag.setVisibility(View.GONE);
			 }
		}
	}
	
	/**
	 * Event list row; its status tag setters swap the label drawable instead of the tag text, and
	 * showing the discount hides the status tag.
	 */
	public static class EventListingRow extends LinearLayout {	
        public Context mContext;
        public
        TextView mTitleTextView;
        public TextViewPlus mDateTextView;

        public ImageView  mEventImageView;
        public RelativeLayout  mEventImageViewLayout;
        public RelativeLayout  mEventDetailViewLayout;
        public RelativeLayout rlDateExpireInfo;
        public View rlDateExpireInfoSubView;
        public RelativeLayout rlMainContainer;
		private TextViewPlus tvCampaignTag; 
		private LinearLayout llCampaignTag;
		private LinearLayout llCampaignTagCoverLayout;
		private RelativeLayout rlCampaignTag;
		public RelativeLayout mFrameLayoutOffer;
		public TextView  mDiscountTextView;
		public RelativeLayout mRelativeLayoutDiscountFlag;
		
		public TextView mRedeemedText , mExpiredTextView;
        public LinearLayout mLinearFullyRedeem;
		public ImageView mMagnifying;
		public ImageView  mUsedTagImageView;
		public RelativeLayout  mRedeemedLayout;

        private Logger LOG = LoggerFactory.getLogger(getClass());


        /**
         * An init failure is logged; fields assigned after the failing step stay null.
         */
        public EventListingRow(Context context) {
            super(context);
            try {
                init(context);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }

        private void init(Context context) throws Exception {
        	LOG.info("init");
            try {
                mContext = context;
                // Inflates event_listing_row into this row before any child lookup.
                LayoutInflater.from(context).inflate(R.layout.event_listing_row, this, true);
                mFrameLayoutOffer = (RelativeLayout)findViewById(R.id.frameLayoutOffer);
                mTitleTextView = (TextView) findViewById(R.id.titleTextView);
                mDateTextView = (TextViewPlus) findViewById(R.id.dateTextView1);
                mEventImageView = (ImageView) findViewById(R.id.eventImageView);
                mEventImageViewLayout = (RelativeLayout) findViewById(R.id.eventImageViewLayout);
                mEventDetailViewLayout = (RelativeLayout) findViewById(R.id.eventDetailViewLayout);
                llCampaignTag = (LinearLayout)findViewById(R.id.fully_sold_out);
                tvCampaignTag = (TextViewPlus) findViewById(R.id.tvOfferListCampaignTag);
                mRedeemedLayout = (RelativeLayout) findViewById(R.id.flUsedTag);
                mRedeemedText = (TextView) findViewById(R.id.redeemedText);
                mRelativeLayoutDiscountFlag = (RelativeLayout) findViewById(R.id.offers_listing_discount_view);
                // The context is cast to Activity here; a non-Activity context throws
                // ClassCastException, which init wraps and the constructor logs, leaving the
                // discount, used-tag and expired views assigned after this line null.
                Utils.getScreenSize((Activity)context);
            	mDiscountTextView = (TextView) findViewById(R.id.offers_listing_discount_texview);
            	mUsedTagImageView = (ImageView)findViewById(R.id.offerUsedTagImageView);
            	mExpiredTextView = (TextView)findViewById(R.id.expiredTextView);
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        
        /**
         * Empties title and date, makes the image transparent and hides discount and date; the
         * setRedeemedTagVisible(false) call goes through a method that acts only on true, so the
         * status tag keeps its current visibility.
         */
        public void clearContent() {
        	LOG.info("clear Conetnt");
        	 mTitleTextView.setText(null);
        	 mDateTextView.setText(null);
        	 mEventImageView.setImageResource(R.color.transparent);
        	 setDiscountViewVisible(false);
             setRedeemedTagVisible(false);
        	 setDateVisible(false);
        }
        
		/**
		 * The discount label and the status tag are kept exclusive: showing the discount hides the
		 * tag layout, while hiding the discount leaves the tag as it is.
		 */
		public void setDiscountViewVisible(boolean visible) {
			LOG.debug("set discount view visible: " + visible);
			if (visible) {
				mDiscountTextView.setVisibility(View.VISIBLE);
                mRedeemedLayout.setVisibility(View.INVISIBLE);
			} else {
				mDiscountTextView.setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * With true, swaps in the used-label drawable and hides the discount, but does not make
		 * the tag layout visible; that happens in setExpiredCoupon(true). False has no branch and
		 * changes nothing.
		 */
		public void setRedeemedTagVisible(boolean visible) {
            LOG.debug("set redeemedTag visible: " + visible);
            if (visible) {
            	mUsedTagImageView.setImageResource(R.drawable.n_label_used);
                mDiscountTextView.setVisibility(View.INVISIBLE);
            }
        }
		
		/**
		 * The one setter here that changes the tag layout's visibility: true shows it with the
		 * expired drawable and hides the discount, false hides it.
		 */
		public void setExpiredCoupon(boolean isExpired) {
            LOG.debug("set expired coupon - isExpired: " + isExpired);
            if (isExpired) {
            	mUsedTagImageView.setImageResource(R.drawable.n_label_expired);
            	mRedeemedLayout.setVisibility(View.VISIBLE);
            	mDiscountTextView.setVisibility(View.INVISIBLE);
            } else {
            	mRedeemedLayout.setVisibility(View.INVISIBLE);
            }
        }
		
		/**
		 * With true, swaps in the new-label drawable and hides the discount; the tag layout itself
		 * is not made visible here, and false changes nothing.
		 */
		public void setNewTagVisible(boolean visible) {
            LOG.debug("setNewTagVisible: "+ visible);
            if (visible) {
            	mUsedTagImageView.setImageResource(R.drawable.n_label_new);
                mDiscountTextView.setVisibility(View.INVISIBLE);
            }
        }
		
		/**
		 * INVISIBLE keeps the date's space in the row.
		 */
		public void setDateVisible(boolean visible) {
			LOG.debug("set date visible: " + visible);
			if (visible) {
				mDateTextView.setVisibility(View.VISIBLE);
			} else {
				mDateTextView.setVisibility(View.INVISIBLE);
			}
		}

		public void setDistance(Float distance) {
		
		}

		public void setCampaignTag(String tagName) {
			LOG.debug("setCampaignTag with tagname: "+tagName);
			if(tagName != null && tagName.trim().length() > 0) {
			}
		}

	}
	
	/**
	 * Store directory row with a header, title, description, outlet image, tag label and divider;
	 * header and description take the mall colour once at init.
	 */
	public static class DirectoryListingRow extends LinearLayout implements View.OnClickListener {	
        public Context mContext;

		public RelativeLayout mMainLayout;
		public TextView mHeaderTextView;
		public TextView mTitleTextView;
		public TextView mDescTextView;
		public ImageView mOutletImageView;
		public TextView mTagTextView;
		public TextView mDivider;

        private Logger LOG = LoggerFactory.getLogger(getClass());

        /**
         * Init failures are logged and leave the row's fields null.
         */
        public DirectoryListingRow(Context context) {
            super(context);
            try {
                init(context);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }

        private void init(Context context) throws Exception {
            LOG.info("init");
            try {
                mContext = context;
                LayoutInflater.from(context).inflate(R.layout.store_directory_row, this, true);
                mMainLayout = (RelativeLayout) findViewById(R.id.rlStoreDirectoryRowMain);
                mHeaderTextView = (TextView) findViewById(R.id.outletHeaderTextView);
                mTitleTextView = (TextView) findViewById(R.id.outletTitleTextView);
                mDescTextView = (TextView) findViewById(R.id.outletDescTextView);
                mOutletImageView = (ImageView) findViewById(R.id.outletImageView);
                mTagTextView = (TextView) findViewById(R.id.outletTagTextView);
                mDivider = (TextView) findViewById(R.id.storeListDivider);
                
                // The mall colour is applied once here, so a later change in Utils.getMallColor is
                // not reflected in rows already built.
                mHeaderTextView.setTextColor(Utils.getMallColor());
                mDescTextView.setTextColor(Utils.getMallColor());
            } catch (Exception e) {
                throw new Exception(e);
            }
        }

		/**
		 * Only null hides the tag; an empty string still makes the label VISIBLE with no text.
		 */
		public void setTagName(String tagName) {
			LOG.debug("set Tag name: " + tagName);
			if (tagName == null) {
				mTagTextView.setVisibility(View.GONE);
			} else {
				mTagTextView.setVisibility(View.VISIBLE);
				mTagTextView.setText(tagName);
			}
		}
		
        /**
         * Clears title, description, image and tag; the header text is not cleared, so it keeps
         * its last value until it is set again.
         */
        public void clearContent() {
        	LOG.info("clear content");
        	 mTitleTextView.setText(null);
        	 mDescTextView.setText(null);
        	 mOutletImageView.setImageResource(R.color.transparent);
        	 // setTagName(null) already hides the tag; the next two lines also empty its text and
        	 // set GONE again.
        	 setTagName(null);
        	 mTagTextView.setText(null);
        	 mTagTextView.setVisibility(GONE);
        }
        
		@Override
		public void onClick(View v) {
			
		}
	}
	
	/**
	 * Full overlay that inflates the loading layout and swallows every touch while it is attached
	 * and visible.
	 */
	public static class LoadingView extends RelativeLayout {

		private Logger LOG = LoggerFactory.getLogger(getClass());
        public LoadingView(Context context) {
            super(context);
            try {
                init(context);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        /**
         * Only inflates loadingview into this overlay; failures are wrapped for the constructor to
         * log.
         */
        private void init(Context context) throws Exception {
        	LOG.info("init");
            try {
                LayoutInflater.from(context).inflate(R.layout.loadingview, this, true);
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        /**
         * Returning true intercepts every touch before the overlay's own children see it.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
        
        /**
         * Returning true consumes the event, so views underneath the overlay get no touches while
         * it covers them.
         */
        @Override
        @SuppressLint("ClickableViewAccessibility")
		public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }	
	
	/**
	 * Expandable text block with two modes chosen by constructor: an int constructor truncates one
	 * description to a line cap and toggles the cap, and a String constructor shows or hides a
	 * second, separate description. The read-more button drives both modes through onClick.
	 */
	public static class DetailView extends LinearLayout implements View.OnClickListener {
		protected TextView mTitle;
        protected TextViewPlus mDescription;
        protected Button mReadMoreBtn;

        protected TextView mDescriptionExpand;

		private ImageView imgDivider;

		/**
		 * True only in the String-constructor mode; onClick uses it to pick between toggling the
		 * line cap and toggling the separate description.
		 */
		private boolean isHaveExpandDescription = false;
		
		/**
		 * When non-null, onClick hands the tap to this listener instead of doing its own toggle.
		 */
		private OnClickDetailViewListner onClickDetailViewListner;
		
		/**
		 * Collapsed line cap from the int constructor; onClick uses it to restore the collapsed
		 * state after expanding.
		 */
		int maxLines;
		public static final int MAX_LINES_LIMITED = 7;
        private Logger LOG = LoggerFactory.getLogger(getClass());
        /**
         * Truncating mode: the description is capped at maxLines and read more expands it in
         * place.
         */
        public DetailView(Context context, String title, String description, int maxLines) {
            super(context);
            try {
                init(context, title, description , maxLines);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        
        /**
         * Separate-text mode: descriptionExpand is a second block that read more shows or hides.
         */
        public DetailView(Context context, String title, String description, String descriptionExpand) {
            super(context);
            try {
                init(context, title, description , descriptionExpand);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        
        /**
         * Inflates detail_view, sets the title, caps and trims the description, and decides after
         * layout whether read more is needed.
         */
        private void init(Context context, String title, String description, int maxLines) throws Exception {
        	LOG.debug("init with title: " + title + ", description: " + description + ", maxLines: " + maxLines);
            try {
                LayoutInflater.from(context).inflate(R.layout.detail_view, this, true);

                this.maxLines = maxLines;
                if (maxLines == 0) {
                	maxLines = 2;
                }
                mTitle = (TextView) findViewById(R.id.tvDetailViewTitle);
                mTitle.setVisibility(VISIBLE);
                mTitle.setText(null);
                if (title != null) {
                    mTitle.setText(title);
                }

                mReadMoreBtn = (Button) findViewById(R.id.btnDetailViewReadMore);
                // The button starts INVISIBLE and is shown only if the post-layout check below
                // finds more text than fits.
                mReadMoreBtn.setVisibility(View.INVISIBLE);
                mReadMoreBtn.setTextColor(Utils.getMallColor());
                mReadMoreBtn.setOnClickListener(this);

                mDescription = (TextViewPlus) findViewById(R.id.tvDetailViewDesciptionMain);
                mDescription.setText(null);
                
                mDescriptionExpand = (TextView) findViewById(R.id.tvDetailViewDesciptionExpand);
                mDescriptionExpand.setText(null);
                mDescriptionExpand.setVisibility(View.GONE);
                
                imgDivider = (ImageView) findViewById(R.id.imgDetailViewDivider);

                if(description != null) {
                	// The description is trimmed in this mode, so leading or trailing blank lines
                	// do not count toward the line cap.
                	mDescription.setText(description.trim());
                } else {
                	mDescription.setText("");
                }

                mDescription.setMaxLines(this.maxLines);
                // The view tag is the collapse marker: "321" means collapsed and onClick switches
                // it to "123" when expanded.
                mDescription.setTag("321");
                
				// show the read more button only when the description does not fit in maxLines
                final int maxLinesTamp = maxLines;
                // On Honeycomb and later the check is posted so it runs after the text view has
                // been laid out, when getLineCount and getLayout reflect the real text; on older
                // versions the button is simply shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                	mDescription.post(new Runnable() {
                        @Override
                        public void run() {
                             // With a cap of 3: 5 laid-out lines show the button, 2 lines hide it,
                             // and exactly 3 lines fall through to the ellipsis check below.
                             if (mDescription.getLineCount() > maxLinesTamp) {
                                  mReadMoreBtn.setVisibility(View.VISIBLE);
                             } else if (mDescription.getLineCount() < maxLinesTamp) {
                                  mReadMoreBtn.setVisibility(View.INVISIBLE);
                             } else {
                                  // getLayout can still be null if the view was not laid out yet,
                                  // in which case the button keeps its INVISIBLE start state.
                                  Layout layout = mDescription.getLayout();
                                  if (layout != null) {
                                       int lines = layout.getLineCount();
                                       if (lines > 0) {
                                            // A positive ellipsis count on the last line means
                                            // characters were cut off there, so more text exists
                                            // and the button is shown.
                                            if (layout.getEllipsisCount(lines - 1) > 0) {
                                                 mReadMoreBtn.setVisibility(View.VISIBLE);
                                            } else {
                                            	mReadMoreBtn.setVisibility(View.INVISIBLE);
                                            }
                                       }

                                   }

                            }

                       }
                  });
                } else {
                	mReadMoreBtn.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        
        /**
         * Separate-text mode: the flag is set before the try, so onClick follows the separate-text
         * branch even if inflating fails.
         */
        private void init(Context context, String title, String description, String descriptionExpand) throws Exception {
        	LOG.debug("init with title: " + title + ", description: " + description + ", descriptionExpand: " + descriptionExpand);
        	isHaveExpandDescription = true;
            try {
                LayoutInflater.from(context).inflate(R.layout.detail_view, this, true);
             
                mTitle = (TextView) findViewById(R.id.tvDetailViewTitle);
                mTitle.setText(null);
                if (title != null) {
                    mTitle.setText(title);
                }

                mReadMoreBtn = (Button) findViewById(R.id.btnDetailViewReadMore);
                // Read more starts visible in this mode and is hidden only when there is no
                // expandable text.
                mReadMoreBtn.setVisibility(View.VISIBLE);
                mReadMoreBtn.setTextColor(Utils.getMallColor());
                mReadMoreBtn.setOnClickListener(this);

                mDescription = (TextViewPlus) findViewById(R.id.tvDetailViewDesciptionMain);
                mDescription.setText(null);
                
                mDescriptionExpand = (TextView) findViewById(R.id.tvDetailViewDesciptionExpand);
                mDescriptionExpand.setText(null);
                mDescriptionExpand.setVisibility(View.GONE);
                
                imgDivider = (ImageView) findViewById(R.id.imgDetailViewDivider);

                if(description != null) {
                	// Unlike the truncating mode, this description is not trimmed.
                	mDescription.setText(description);
                }  else {
                	mDescription.setText("");
                }
                
                // A null expandable text leaves an empty hidden block and hides the button, since
                // there is nothing to reveal.
                if(descriptionExpand != null) {
                	mDescriptionExpand.setText(descriptionExpand);
                } else {
                	mDescriptionExpand.setText("");
                	mReadMoreBtn.setVisibility(View.INVISIBLE);
                }
                // Sets the collapse marker as in the other mode, although this mode's click branch
                // toggles the separate block instead.
                mDescription.setTag("321");
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        
        /**
         * Null check covers a failed init, where mTitle was never assigned.
         */
        public void showTitle() {
        	if (mTitle != null) {
        		mTitle.setVisibility(VISIBLE);
        	}
        }
        
        /**
         * Same null guard as showTitle, so padding is silently skipped if init failed.
         */
        public void setTitlePadding(int left, int top, int right, int bottom) {
        	if (mTitle != null) mTitle.setPadding(left, top, right, bottom);
        }
        
        /**
         * Shows the divider image under the block; nothing here hides it again.
         */
        public void expendMarginBottom() {
        	imgDivider.setVisibility(View.VISIBLE);
        }

        /**
         * Delegates to the listener when one is set; otherwise toggles in place according to the
         * mode, and any exception (for example from null fields after a failed init) is logged.
         */
        @Override
        public void onClick(View v) {
			try {
				if (onClickDetailViewListner != null) {
					onClickDetailViewListner.onClickReadMore();
				} else { // description in detail view
					if (isHaveExpandDescription == false) {
						// The tag string set in init decides the direction: "321" expands,
						// anything else collapses back to maxLines.
						if (mDescription.getTag().equals("321")) {
							// Expanded state raises the cap to 150 lines and relabels the button
							// as read less.
							mDescription.setMaxLines(150);
							mReadMoreBtn.setText(getResources().getString(R.string.read_less));
							mDescription.setTag("123");
						} else {
							mDescription.setMaxLines(maxLines);
							mReadMoreBtn.setText(getResources().getString(R.string.read_more_underline));
							mDescription.setTag("321");
						}
					} else { // separate expandable description
						// Only VISIBLE and GONE are handled; if the block were INVISIBLE neither
						// branch would run and the tap would do nothing.
						if (mDescriptionExpand.getVisibility() == View.VISIBLE) {
							mDescriptionExpand.setVisibility(View.GONE);
							mReadMoreBtn.setText(getResources().getString(R.string.read_more_underline));
						} else if (mDescriptionExpand.getVisibility() == View.GONE) {
							mDescriptionExpand.setVisibility(View.VISIBLE);
							mReadMoreBtn.setText(getResources().getString(R.string.read_less));
						}
					}
				}
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
        }
	}
	
	/**
	 * Description block for merchants that reuses detail_view and caps the description at
	 * maxLines; it sets no click listener on the read-more button, which is public.
	 */
	public static class MerchantDetailView extends LinearLayout {
		protected TextView mTitle;
        protected TextViewPlus mDescription;
        public Button mReadMoreBtn;

		private int maxLines;
        private Logger LOG = LoggerFactory.getLogger(getClass());
        public MerchantDetailView(Context context, String title, String description, int maxLines) {
            super(context);
            try {
                init(context, title, description, maxLines);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        
        /**
         * Null title or description leave the corresponding text empty; the title is looked up
         * with a null check, unlike the description.
         */
        private void init(Context context, String title, String description, int maxLines) throws Exception {
        	LOG.debug("init with title: " + title + ", description: " + description + ", maxLines: " + maxLines);
            try {
                LayoutInflater.from(context).inflate(R.layout.detail_view, this, true);
                this.maxLines = maxLines;
                mTitle = (TextView) findViewById(R.id.tvDetailViewTitle);
                if (mTitle != null){
                	mTitle.setVisibility(View.VISIBLE);             
                	mTitle.setText(null);
                }
                
                if (mTitle != null && title != null) {
                    mTitle.setText(title);
                }

                mReadMoreBtn = (Button) findViewById(R.id.btnDetailViewReadMore);

                mDescription = (TextViewPlus) findViewById(R.id.tvDetailViewDesciptionMain);
                mDescription.setText(null);

                // A whitespace-only description, such as "   ", is still set and shown untrimmed,
                // but the read-more button is hidden because the trimmed length is 0.
                if(description != null) {
                	LOG.debug("description have text:" + description.trim() + ".");
                	mDescription.setText(description);
                	mDescription.setMaxLines(this.maxLines);
                	if (description.trim().length() == 0) {
                		LOG.debug("description have length == 0, hide read more text");
                		mReadMoreBtn.setVisibility(View.GONE);
                	}	
                } else {
                	LOG.debug("desription is null");
                	// A null description removes both the text view and the button from the
                	// layout.
                	mDescription.setVisibility(View.GONE);
                	mReadMoreBtn.setVisibility(View.GONE);
                }
                mReadMoreBtn.setTextColor(Utils.getMallColor());
            } catch (Exception e) {
                throw new Exception(e);
            }
        }

	}
	
	/**
	 * Callback that DetailView calls in place of its own expand or collapse behaviour when a
	 * listener is present.
	 */
	public interface OnClickDetailViewListner {
		public void onClickReadMore();
	} 	
	
	
	/**
	 * Labelled info row whose look and tap action depend on the title string: known titles get
	 * localized labels, and address, phone and "getting here" titles get special handling.
	 */
	public static class InfoView extends LinearLayout {
		protected TextView mTitle;
        protected TextViewPlus mDescription;
        protected OnClickListener mOnClickListner;

        private Logger LOG = LoggerFactory.getLogger(getClass());

        /**
         * Unlike most views here, init logs its own exceptions, so this constructor's catch
         * handles only what escapes that.
         */
        public InfoView(Context context, String title, String description, boolean isHtml, OnClickListener onClickListener) {
            super(context);
            try {
                init(context, title, description, isHtml , onClickListener);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        
        @SuppressLint("DefaultLocale")
        private void init(Context context, String title, String description, boolean isHtml, OnClickListener onClickListener) throws Exception {
        	LOG.info("init");
        	LOG.debug("init with title: " + title + ", description: " + description+ ", isHtml: " + isHtml + ", onClickListener: " + onClickListener);
            try {
                LayoutInflater.from(context).inflate(R.layout.location_info, this, true);
                mTitle = (TextView) findViewById(R.id.titleTextView);
                mTitle.setText(null);
                mDescription = (TextViewPlus) findViewById(R.id.descriptionTextView);
                if (title != null) {
                	
                	// localized display text for known titles
                	String titleDisplay = title;
                	// These matches are exact and case sensitive: "Address" gets the localized
                	// label, while "address" keeps the raw title text.
                	if (title.equals("Address"))
                		titleDisplay = getResources().getString(R.string.concierge_address);
                	else if (title.equals("Hours"))
                		titleDisplay = getResources().getString(R.string.concierge_hours);
                	else if (title.equals("Fax"))
                		titleDisplay = getResources().getString(R.string.concierge_fax);
                	else if (title.equals("Website"))
                		titleDisplay = getResources().getString(R.string.concierge_website);
                	else if (title.equals("Concierge Desk"))
                		titleDisplay = getResources().getString(R.string.concierge_conciergedesk);
                	else if (title.equals("Services"))
                		titleDisplay = getResources().getString(R.string.concierge_services);
                	else if (title.equals("Parking"))
                		titleDisplay = getResources().getString(R.string.concierge_parking);
                	else if (title.equals("Phone"))
                		titleDisplay = getResources().getString(R.string.concierge_phone);

                    // "Email" has no localized label above, so its raw title is shown, but its
                    // description still gets the mall colour.
                    if (title.equals(("Email")) || title.equals("Website")) {
                        mDescription.setTextColor(Utils.getMallColor());
                    } else if (title.equals(("Address"))) {
                    	mDescription.setTextColor(Utils.getMallColor());
                    	mDescription.setOnClickListener(new OnClickListener() {
    						
    						@Override
    						public void onClick(View v) {
    							// Opens the map fragment with a null bundle, so no outlet id is
    							// passed along.
    							MimelorFragmentActivity.fireFragmentIntent((Activity) context, ViewOnMapFragment.class, null);
    						}
    					});
                    }
                    else if (title.toLowerCase().equals(("getting here"))) {
    					mTitle.setVisibility(GONE);
                    	// The title itself becomes the centred description text, with a leading
                    	// newline for spacing.
                    	mDescription.setText("\n" + title);
                    	mDescription.setGravity(Gravity.CENTER_HORIZONTAL);
                    	mDescription.setTextColor(Utils.COLOR_OF_MALL);
                    	mDescription.setCustomFont(context, context.getString(R.string.app_font_regular));
                    	mDescription.setTextSize(15);
                    	// The early return skips everything below: the description argument, the
                    	// isHtml setting and the onClickListener are all ignored for this title.
                    	return;
                    } 
                    else if (title.toLowerCase().contains("concierge desk")) {
    					// concierge desk: description is left as is
    				}
    				else if (title.toLowerCase().contains("services")) {
    					// The trim below throws NullPointerException for a null description; the
    					// outer catch logs it and the title text is never set.
    					LOG.debug("services description: " + description + ". end");
    					//REMOVE FIRST AND LAST SPACE, IF ANY
    					description = description.trim();
    				}	
                    else if (title.toLowerCase().contains("phone")) {
                    	mDescription.setTextColor(Utils.COLOR_OF_MALL);
                    	// A final copy is needed for the anonymous listener because the
                    	// description parameter can be reassigned above and so is not effectively
                    	// final.
                    	final String finalDescription = description;
                    	mDescription.setOnClickListener(new OnClickListener() {
                    		
    						@Override
    						public void onClick(View v) {
    							// Each tap builds a new confirmation dialog showing the
    							// description text, with call and cancel buttons.
    							AlertDialog.Builder builder = new AlertDialog.Builder(context);
    							builder.setTitle(Constants.Defaults.APP_NAME.getValue(context));
    							
    							TextView tvMessage = new TextView(context);
    							tvMessage.setText("\n" + finalDescription);
    							tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);
    							tvMessage.setTextSize(18);
    							
    							builder.setView(tvMessage);
    							builder.setPositiveButton(context.getString(R.string.call_text), new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog, int id) {
    									//fire phone call
    									Utils.fireCallIntent((Activity)context, finalDescription);
    									dialog.dismiss();
    								}
    							});
    							builder.setNegativeButton(context.getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
    								
    								@Override
    								public void onClick(DialogInterface dialog, int which) {
    									dialog.dismiss();
    								}
    							});
    							AlertDialog dialog = builder.create();
    							dialog.show();
    						}
                    	});
    				} 
                	
                    // Reached by every title except "getting here", which returned earlier.
                    mTitle.setText(titleDisplay);
                }
                
                mDescription.setText(null);

                if(isHtml) {
                	// LinkMovementMethod makes link spans in the text respond to taps; it is set
                	// only for HTML content.
                	mDescription.setMovementMethod(LinkMovementMethod.getInstance());
                }
                
                if(description != null) {
                	if (isHtml) {
                		// Html.fromHtml turns the markup into spans, and the result is wrapped as
                		// a Spannable so URLSpanNoUnderline.removeUnderlines can work on it; its
                		// return value is what gets displayed.
                		Spannable s = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(description));
                		s = URLSpanNoUnderline.removeUnderlines(s);
                		mDescription.setText(s);
                		mDescription.setLinkTextColor(Utils.COLOR_OF_MALL);

                	} else {
                		mDescription.setText(description);
                	}
                	
                } else {
                	mDescription.setText("");
                }
                
                // A view holds one click listener, so a non-null listener here replaces the
                // address or phone handler attached above.
                if (onClickListener != null) {
                	this.mOnClickListner = onClickListener;
                	mDescription.setOnClickListener(mOnClickListner);
                } else {
                	LOG.warn("onClickListener was null");
                }
            } catch (Exception e) {
                // Logs instead of rethrowing, so the row keeps whatever state was set before the
                // failure.
                Utils.printException(e, LOG);
            }
        }
        
	}
	/**
	 * Small chip that shows one tag name from the tag_view layout.
	 */
	public static class TagView extends LinearLayout {
		protected TextView mTitle;

        private Logger LOG = LoggerFactory.getLogger(getClass());

        public TagView(Context context, String tagName) {
            super(context);
            try {
                init(context, tagName);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        
        /**
         * A null tag name leaves the chip with empty text rather than hiding it.
         */
        private void init(Context context, String tagName) throws Exception {
        	LOG.info("init");
        	LOG.debug("init with tagName: " + tagName);
            try {
                LayoutInflater.from(context).inflate(R.layout.tag_view, this, true);
                mTitle = (TextView) findViewById(R.id.outletTagTextView);
                mTitle.setText(null);
                if (tagName != null) {
                    mTitle.setText(tagName);
                }
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
	}
	
	/**
	 * Map pin info window with title, address, opening hours, phone and a directions button;
	 * clearContent and loadContentWithObject fill it from a location.
	 */
	public static class MapsInfoWindow extends LinearLayout implements View.OnClickListener{

        TextView titleTextView, addressTextView, openingHoursTextView, phoneNoTextView;
        Button getDirectionsButton;
        Context mContext;

        private Logger LOG = LoggerFactory.getLogger(getClass());

        /**
         * No try here because init catches and logs its own exceptions.
         */
        public MapsInfoWindow(Context context) {
            super(context);
            init(context);
        }

        private void init(Context context) {
            try {
                mContext = context;
                LayoutInflater.from(context).inflate(R.layout.maps_info_window_layout, this, true);
                titleTextView = (TextView) findViewById(R.id.infowindowTitleTextView);
                addressTextView = (TextView) findViewById(R.id.infowindowAddressTextView);
                addressTextView.setTextColor(Utils.getMallColor());
                openingHoursTextView = (TextView) findViewById(R.id.infowindowOpeningHoursTextView);
                phoneNoTextView = (TextView) findViewById(R.id.infowindowPhoneNoTextView);
                phoneNoTextView.setTextColor(Utils.getMallColor());
                getDirectionsButton = (Button) findViewById(R.id.infowindowGetDirectionsButton);
                
                // The button background is cast to GradientDrawable to tint it; a different
                // drawable type throws ClassCastException, which is logged, and the two listeners
                // below are then not registered.
                GradientDrawable shapeButton = (GradientDrawable) getDirectionsButton.getBackground();
        		shapeButton.setColor(Utils.getMallColor());
        		
                addressTextView.setOnClickListener(this);
                getDirectionsButton.setOnClickListener(this);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }	
	/**
	 * Uses the context stored at construction.
	 */
	public void loadContent(SLocation location) {
        loadContentWithObject(mContext, location);
    }
    
    /**
     * Clears text only; the phone view's GONE state set by loadContentWithObject is not undone, so
     * it stays hidden on reuse.
     */
    public void clearContent() {
    	titleTextView.setText(null);
    	addressTextView.setText(null);
    	openingHoursTextView.setText(null);
    	phoneNoTextView.setText(null);
    }
    
    /**
     * Clears first, so a null location or context leaves a blank window.
     */
    public void loadContentWithObject(Context context, SLocation location) {
    	clearContent();
    	if (location == null || context == null){
    		return;
    	}
    	// Distance uses the stored mContext, while the outlet lookup below uses the context
    	// argument.
    	Float distance = Utils.getDistanceFromCurrentLocation(mContext, location);
		if (distance != null) {
			CharSequence distStr = Utils.formatedDistanceInKm(distance);
	        // The formatted distance is appended in parentheses with no space before them; with no
	        // distance only the name is shown.
	        titleTextView.setText(location.getName() + "(" + distStr + ")");
		} else {
			titleTextView.setText(location.getName());
		}
		
		String finalLocation =Utils.getAddressAsString(mContext, SClientManager.getInstance(), location.getAddress());	
		addressTextView.setText(finalLocation);
		
    	// Opening hours come from the first outlet listed for the location; null or empty hours
    	// leave the field blank from clearContent.
    	List<SOutlet> lstOutlets = SClientManager.getInstance().getOutletsBy(context, location.getId(), null);
		if (lstOutlets != null && lstOutlets.size()>0){
			SOutlet outlet = lstOutlets.get(0);
			if (outlet.getOperationHours() != null && outlet.getOperationHours().length() > 0){
				openingHoursTextView.setText(outlet.getOperationHours());
			}
		}
		
		SContact contact = null;
        // Only the first contact is used; without a phone number the phone view is hidden with
        // GONE.
        if (location.getContacts() != null && location.getContacts().length > 0) {
            contact = location.getContacts()[0];
        }
        if (contact != null && contact.getPhone() != null && contact.getPhone().length() > 0) {
        	phoneNoTextView.setText(contact.getPhone());
        } else {
            phoneNoTextView.setVisibility(View.GONE);
        }
    }
    
    	@Override
		public void onClick(View v) {
			
			if (v == getDirectionsButton) {
				System.out.println();
			} else if (v == addressTextView) {
			}
		}
		
	}
	
	/**
	 * Outlet card with title, distance, address link, hours and phone; tapping the address opens
	 * the map at this outlet and tapping the phone or call icon dials the first contact's number.
	 */
	public static class OutletView extends LinearLayout implements View.OnClickListener {
        private Logger LOG = LoggerFactory.getLogger(getClass());

        protected TextView mTitleTextView;
        protected TextView mAddressBtn;
        protected ImageView imgCall;
        protected TextView mTelBtn;
        protected TextView mHoursTextView;
        protected SOutlet mOutlet;
        protected Context mContext;
        protected ViewGroup mTelContainer;

        /**
         * No distance is shown with this constructor.
         */
        public OutletView(Context context, SOutlet outlet) {
            super(context);
            try {
                init(context, outlet, null);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }

        /**
         * distanceInMeters, when non-null, is formatted and appended to the title.
         */
        public OutletView(Context context, SOutlet outlet, Float distanceInMeters) {
            super(context);
            try {
                init(context, outlet, distanceInMeters);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }

        /**
         * A null outlet hides the card without inflating anything, so every field stays null;
         * onClick guards against this through its null checks.
         */
        private void init(Context context, SOutlet outlet, Float distanceInMeters) throws Exception {
            if (outlet == null) {
                setVisibility(View.GONE);
                LOG.warn("outlet was null: " + outlet);
            } else {
            	LOG.debug("init with outlet name: " + outlet.getName() + ", distance in Meters: " + distanceInMeters);
                try {
                    mContext = context;
                    mOutlet = outlet;

                    // Inflates outlet_view into this card, then wires the address, phone text and
                    // call icon as click targets.
                    LayoutInflater.from(context).inflate(R.layout.outlet_view, this, true);
                    mTitleTextView = (TextView) findViewById(R.id.outletTitleTextView);
                    mHoursTextView = (TextView) findViewById(R.id.outletHoursTextView);
                    mAddressBtn = (TextView) findViewById(R.id.outletAddressBtn);
                    mAddressBtn.setTextColor(Utils.getMallColor());
                    imgCall = (ImageView) findViewById(R.id.imgCall);
                    // callClick is a field initializer, and those run before the constructor body
                    // calls init, so it is already assigned here.
                    imgCall.setOnClickListener(callClick);
                    mTelBtn = (TextView) findViewById(R.id.outletTelBtn);
                    mTelBtn.setTextColor(Utils.getMallColor());
                    mTelBtn.setOnClickListener(this);
                    mTelContainer = (ViewGroup) findViewById(R.id.outletTelContainer);

                    mAddressBtn.setOnClickListener(this);
                    
                    String title = Utils.getOutletFullName(mContext, outlet);
                    
                    // Phone number from the first contact, or null when there are no contacts.
                    String phoneNo = (mOutlet.getContacts() != null && mOutlet.getContacts().length > 0)
                            ? mOutlet.getContacts()[0].getPhone() : null;
                    // The call icon needs only a non-null number, while the phone row below also
                    // rejects empty text; a "" number therefore shows the icon but hides the phone
                    // row.
                    if(phoneNo != null ){
                    	imgCall.setVisibility(View.VISIBLE);
                    } else {
                		imgCall.setVisibility(View.INVISIBLE);
                	}

					// The title becomes the full name plus " (formatted distance)"; a null
					// formatted value leaves the title unchanged.
					if (distanceInMeters != null) {
						CharSequence formatedDist = Utils.formatedDistanceInKm(distanceInMeters);
						if (formatedDist != null) {
							title = title + " (" + formatedDist + ")";
						}
					}

                    mTitleTextView.setText(title);
                    
					String address = Utils.getAddressAsString(mContext, SClientManager.getInstance(), outlet.getAddress());
					if (address == null || address.length() > 0) {
						mAddressBtn.setText(address);
					}
					
                    // Hours are parsed as HTML, so markup such as <br> in the stored text renders
                    // as line breaks.
                    if (outlet.getOperationHours() != null) {
                    	LOG.debug("outlet hours: " + Html.fromHtml(outlet.getOperationHours()));
                    	mHoursTextView.setText(Html.fromHtml(outlet.getOperationHours()));
                    } else {
                    	mHoursTextView.setText("");
                    }
                    
                    mTelBtn.setText(null);
                    if (outlet.getContacts() != null && outlet.getContacts().length > 0
                            && outlet.getContacts()[0].getPhone() != null && !TextUtils.isEmpty(outlet.getContacts()[0].getPhone())) {

                        mTelBtn.setText(outlet.getContacts()[0].getPhone());
                        mTelBtn.setOnClickListener(this);
                    } else {
                        // Without a phone number the whole phone container is removed from the
                        // layout, not just the text.
                        mTelContainer.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    throw new Exception(e);
                }
            }
        }
        /**
         * Dials the first contact's number when the call icon is tapped; with no contacts the tap
         * does nothing.
         */
        OnClickListener callClick = new OnClickListener() {   
        	@Override
        	public void onClick(View view) {
        		if (mOutlet.getContacts() != null && mOutlet.getContacts().length > 0) {
        			String phoneNo = mOutlet.getContacts()[0].getPhone();
        			Utils.dialPhone(mContext, phoneNo);
        		}
        	}
        };
        /**
         * Runs only when init got as far as storing the outlet and context; an address tap opens
         * the map fragment for this outlet and a phone tap dials the first contact.
         */
        @Override
        public void onClick(View v) {
        	if (mOutlet != null && mContext != null) {
                try {
                	if(v == mAddressBtn) {
                    	// Bundle with room for the one OUTLET_ID entry the map fragment receives.
                    	Bundle b = new Bundle(1);
                		b.putInt("OUTLET_ID", mOutlet.getId());
                		LOG.debug("outlet adress -- outlet id: " + mOutlet.getId());
						MimelorFragmentActivity.fireFragmentIntent((Activity) mContext, ViewOnMapFragment.class, b);
                	} else if (v == mTelBtn) {
                		if (mOutlet.getContacts() != null && mOutlet.getContacts().length > 0) {
                			String phoneNo = mOutlet.getContacts()[0].getPhone();

                			Utils.dialPhone(mContext, phoneNo);
                		}
                	}
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }   	
            }
        }
	}

}
