package com.mimelor.device;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.mimelor.SClientManager;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SEvent;
import com.mimelor.model.SObject;
import com.mimelor.receiver.AlarmReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * The DeviceUtility will be responsible for all device-related utilities
 * such as showing notifications
 * @ingroup Utilities
 */
public class DeviceUtility {
	/**
	 * Matches the notification_style string resource values "1", "2" and "3", in that order.
	 */
	enum NotificationStyle
    {
        SIMPLE,
        EXTENDED_DESCRIPTION,
        EXTENDED_IMAGE
    }
	//Cache the notification style to avoid retrieving it several times
	static NotificationStyle s_notificationType = null;
	static Boolean s_isInteractiveNotificationsEnable = null;
	private DeviceUtility() {
	}
	/**
     * 	Shows a notification in the notification bar.<br>
     * 	Calls showNotification(Context context, String title, String message, String description, Bundle extras, boolean sound, boolean vibrate) with an empty description.<br>
     *  @param context The context
     *  @param title The title of the notification
     *  @param message The message inside the notification body
     *  @param extras Some information that will be used to show a populating activity
     *  @param sound Boolean to enable sound notification with the notification
     *  @param vibrate Boolean to enable vibration with the notification
     *
     *  @sa showNotification(Context context, String title, String message, String description, Bundle extras, boolean sound, boolean vibrate)
	 */
    public static void showNotification(Context context, String title, String message, Bundle extras, boolean sound, boolean vibrate)
    {
    	// The description is the empty string, so the extended styles show only the message plus a
    	// line break.
    	showNotification(context, title, message, "", extras, sound, vibrate);
    }
    /**
     * 	Shows a notification in the notification bar with default title, default sound and default vibration.<br>
     * 	Calls showNotification(Context context, String title, String message, String description, Bundle extras, boolean sound, boolean vibrate) with an empty description.<br>
     *  @param context The context
     *  @param message The message inside the notification body
     *  @param extras Some information that will be used to show a populating activity
     *
     *  @sa showNotification(Context context, String title, String message, String description, Bundle extras, boolean sound, boolean vibrate)
     */
    public static void showNotification(Context context, String message, Bundle extras)
    {
    	// Uses the app name as the title, with sound and vibration on.
    	showNotification(context, Utility.getAppName(context), message, "", extras, true, true);
    }

    /**
     * A missing or unrecognised resource value falls back to SIMPLE, and that fallback is cached
     * too.
     */
    private static NotificationStyle getDefaultNotificationStyle(Context c)
    {
        if (s_notificationType == null)
        {
            // Get from string resources
            String notificationTypeStr = Utility.getStringResourceByName(c, "notification_style");
            if (null != notificationTypeStr)
            {
                if (notificationTypeStr.equals("1")) s_notificationType = NotificationStyle.SIMPLE;
                else if(notificationTypeStr.equals("2")) s_notificationType = NotificationStyle.EXTENDED_DESCRIPTION;
                else if(notificationTypeStr.equals("3")) s_notificationType = NotificationStyle.EXTENDED_IMAGE;
            }
        }
        if (null == s_notificationType)
        {
            s_notificationType = NotificationStyle.SIMPLE;
        }
        return s_notificationType;
    }

    /**
     * Type "c" looks up a campaign and "ec" an event campaign; any other type yields null. An id
     * that does not parse, or is 0 or less, also yields null.
     */
    private static SObject getSObject(Context c,
                                      String type, String idstr) {
        SObject result = null;
        if (type==null || idstr==null) {
            return result;
        }
        int id = 0;
		try{
			id = Integer.parseInt(idstr);
		}
		catch(Exception e){}

        if (id<=0) {
            return result;
        }

        if (type.equals("c")) {
            result = SClientManager.getInstance().getCampaignById(c, id);
        } else if (type.equals("ec")) {
            result = SClientManager.getInstance().getEventCampaignById(c, id);
        }

        return result;
    }

    /**
     * Uses exact class equality, so subclasses of SCampaign or SEvent give null. A missing or
     * empty image array is caught and also gives null.
     */
    private static String getImageUrl(SObject object) {
        String result = null;
        if (object == null) {
            return result;
        }
        try {
            if (object.getClass()==SCampaign.class) {
                SCampaign campaign = (SCampaign)object;
                result = campaign.getImages()[0];
            }
            else if (object.getClass()==SEvent.class) {
                SEvent event = (SEvent)object;
                result = event.getImages()[0];
            }
        } catch(Exception e) {}

        return result;
    }

    /**
     * Only the exact value "1" enables the feature; a missing resource means disabled, and that is
     * cached.
     */
    private static boolean isInteractiveNotificationsEnable(Context c)
    {
        if (s_isInteractiveNotificationsEnable == null)
        {
            // Get from string resources
            String interactiveNotificationsEnableStr = Utility.getStringResourceByName(c, "interactive_notifications");
            if (null != interactiveNotificationsEnableStr)
            {
                if (interactiveNotificationsEnableStr.equals("1")) s_isInteractiveNotificationsEnable = true;
                else s_isInteractiveNotificationsEnable = false;
            }
        }
        if (null == s_isInteractiveNotificationsEnable)
        {
            s_isInteractiveNotificationsEnable = false;
        }
        return s_isInteractiveNotificationsEnable;
    }

	/**
     * 	Show a notification on the status bar using the default notification service. <br>
     * 	This notification can be enhanced using the Rich Notification Style specified in the string resources <br>
     * 	\a notification_style resource can contain the following modes:
     * 	<ol>
     * 		<li> "1" for simple message notifications
     * 		<li> "2" for big text notification
     *      <li> "3" for big picture notification style
     * 	</ol>
     *
     *  @param context The context
     *  @param title The title of the notification
     *  @param message The message inside the notification body
     *  @param description The description that will be displayed if big text and picture styles are used
     *  @param extras Some information that will be used to show a populating activity
     *  @param sound Boolean to enable sound notification with the notification
     *  @param vibrate Boolean to enable vibration with the notification
     */
    public static void showNotification(final Context context, final String title, final String message, final String description, final Bundle extras, final boolean sound, final boolean vibrate)
    {
		// Runs on a new thread because the EXTENDED_IMAGE style downloads a bitmap over the
		// network, which Android forbids on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
	      		showNotificationSync(context, title, message, description, extras, sound, vibrate);
			}
		}).start();
    }

    private static void showNotificationSync(Context context, String title, String message, String description, Bundle extras, boolean sound, boolean vibrate){
        // The notification id comes from the current time. Two calls in the same millisecond get
        // the same id, so the later notification replaces the earlier.
        Date date = new Date();
		long inSec = date.getTime();
		if(inSec >= Integer.MAX_VALUE ){
			int c = (int)Math.floor(inSec/Integer.MAX_VALUE);
			inSec -= (Integer.MAX_VALUE*c);
		}
		int nid = (int)inSec;

        // From Lollipop onward, a silhouette icon is looked up in mipmap first, then drawable,
        // along with an optional accent color.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        int notificationIconBgColor = 0;

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int notificationIconResourceId = 0;
        if (useWhiteIcon )
        {
            int notificationIconBgColorResourceId = context.getResources().getIdentifier ("notification_icon_bg_color", "color", context.getPackageName ());
            if (notificationIconBgColorResourceId != 0)
            {
                try
                {
                    notificationIconBgColor = context.getResources().getColor(notificationIconBgColorResourceId);
                }
                catch(Exception e)
                {
                    notificationIconBgColor = 0;
                }
            }

            notificationIconResourceId = context.getResources ().getIdentifier ("notification_icon_silhouette", "mipmap", context.getPackageName ());
            if (notificationIconResourceId == 0)
            {
                notificationIconResourceId = context.getResources ().getIdentifier ("notification_icon_silhouette", "drawable", context.getPackageName ());
            }
        }

        // Without a silhouette icon, the launcher icon is used and the accent color is reset to 0.
        if (notificationIconResourceId == 0)
        {
            notificationIconResourceId = applicationInfo.icon;
            notificationIconBgColor = 0;
        }

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		if (null == title) title = Utility.getAppName(context);
        String type = null;
        String id = null;
        SObject object = null;
		// Extras are copied whole, then type, message (stored as "msg") and id are set again. The
		// nid extra is added only when extras exist.
		if(null != extras)
		{
			notificationIntent.putExtras(extras);
            type = extras.getString("type");
            String msg = extras.getString("message");
            id = extras.getString("id");
            if (type!=null) notificationIntent.putExtra("type", type);
            if (msg!=null) notificationIntent.putExtra("msg", msg);
            if (id!=null) notificationIntent.putExtra("id", id);
            object = getSObject(context, type, id);
            //pass the notification id so it can be dismissed from interactive notifications
            notificationIntent.putExtra("nid", nid);
		}
		// Tapping brings an existing activity instance forward instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// nid is the request code so each notification gets its own PendingIntent. With flags 0, a
		// matching PendingIntent would otherwise be reused with its old extras.
		PendingIntent intent = PendingIntent.getActivity(context, nid, notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentIntent(intent)
                .setSmallIcon(notificationIconResourceId)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);
        // A color of -1 (opaque white) is not applied; 0 is still passed.
        if (notificationIconBgColor!=-1) {
            builder.setColor(notificationIconBgColor);
        }

        NotificationStyle notifStyle = getDefaultNotificationStyle(context);
        // SIMPLE still uses big text so long messages can expand, but the description is not
        // shown.
        if (notifStyle == NotificationStyle.SIMPLE)
        {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            builder.setStyle(bigTextStyle);
        }
        else if (notifStyle == NotificationStyle.EXTENDED_DESCRIPTION)
        {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message + System.getProperty("line.separator") + description);
            builder.setStyle(bigTextStyle);
        }
        else if (notifStyle == NotificationStyle.EXTENDED_IMAGE)
        {
            // The download is synchronous and only IOException is caught. With no image, or a
            // failed decode, the notification falls back to the big-text style with the
            // description.
            String imageUrl = getImageUrl(object);
            boolean imageAvailable = false;
            if (imageUrl!=null) {
                Bitmap remote_picture = null;
 
                try {
                    InputStream imageStream = (InputStream)new URL(imageUrl).getContent();
                    try {
                        remote_picture = BitmapFactory.decodeStream(imageStream);
                    } finally {
                        imageStream.close();
                    }
                }
                catch (IOException ioe) {

                }
 
                // check if bitmap instance is really got an image.
                if (remote_picture != null)
                {
                   // we got a bitmap now
                   NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
                   notiStyle.setBigContentTitle(title);
                   notiStyle.setSummaryText(message);
                   notiStyle.bigPicture(remote_picture);
                   // our BigPictureStyle object has the bitmap object
                   // that is large image version
                   // so set this style object to the builder.
                   builder.setStyle(notiStyle);
                   imageAvailable = true;
                }
            }

            if (!imageAvailable)
            {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message + System.getProperty("line.separator") + description);
                builder.setStyle(bigTextStyle);
            }
        }

        //Add interactive notification options to Campaign notifications only if interactive notifications is enabled in the string resources
        if (SClientManager.getInstance().isSignedIn(context) && isInteractiveNotificationsEnable(context) && object!=null && object.getClass()==SCampaign.class && ((SCampaign)object).getSubType()!=null && (((SCampaign)object).getSubType()==SCampaign.SubType.NON_TRANSACTIONAL || ((SCampaign)object).getSubType()==SCampaign.SubType.BUY_ZERO_DOLLAR)) {
            // Get Now Action
            Intent getNowIntent = new Intent(context, AlarmReceiver.class);
            // intentType 1 marks the Get Now / Buy Now action and 2 marks Dismiss. Both carry nid
            // so the receiver can cancel this notification.
            getNowIntent.putExtra("ALARM_TYPE_KEY", "INTERACTIVE_NOTIFICATION");
            getNowIntent.putExtra("intentType", 1);
            getNowIntent.putExtra("type", type);
            getNowIntent.putExtra("notificationId", nid);
            getNowIntent.putExtra("id", id);
            PendingIntent getNowPendingIntent = PendingIntent.getBroadcast(context, nid, getNowIntent, 0);

            // Dismiss Action
            Intent dismissIntent = new Intent(context, AlarmReceiver.class);
            dismissIntent.setAction("Dismiss");
            dismissIntent.putExtra("ALARM_TYPE_KEY", "INTERACTIVE_NOTIFICATION");
            dismissIntent.putExtra("intentType", 2);
            dismissIntent.putExtra("type", type);
            dismissIntent.putExtra("notificationId", nid);
            dismissIntent.putExtra("id", id);
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, nid, dismissIntent, 0);

            // Icon id 0 adds the action without an icon.
            int widget_ButtonId = 0;
            builder.addAction(widget_ButtonId, ((SCampaign) object).getSubType() == SCampaign.SubType.BUY_ZERO_DOLLAR ? "Buy Now" : "Get Now", getNowPendingIntent);
            builder.addAction(widget_ButtonId, "Dismiss", dismissPendingIntent);
        }
		Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Sound and vibration are applied through the defaults flags after the notification is
		// built.
		if(sound)
			notification.defaults |= Notification.DEFAULT_SOUND;
		if(vibrate)
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		// Posting with an id already on screen replaces that notification.
		notificationManager.notify(nid, notification);
    }

}
