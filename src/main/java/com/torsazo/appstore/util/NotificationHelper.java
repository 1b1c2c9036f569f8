/*
 * Posts three kinds of notifications with custom RemoteViews layouts: an app-version summary (id
 * 293), an update notice for one or several apps (id 292) and a push message (id 294). Each show
 * method builds a MainActivity PendingIntent, fills the layout and applies the shared titleColor
 * and textColor when they are set, then posts. For app lists it then lets Picasso load icons into
 * the posted views, re-notifying under the same id as each image arrives. detectThemeColors should
 * run before the show methods so those colors are known; until then the layouts keep their own
 * colors.
 */
package com.torsazo.appstore.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.entity.WatchApp;
import com.squareup.picasso.Picasso;
import com.umeng.message.entity.UMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationHelper {
    /**
     * Seven icon slots in the multi-app layout; index i of the app list fills slot i, which is why
     * the loops stop at seven.
     */
    private static List<Integer> notificationItemIds = new ArrayList<>(7);

    /**
     * Marker strings put into a throwaway default notification so scanColors can tell which
     * inflated TextView is the title and which is the text.
     */
    private static String placeholderTitle = "test_test_title";
    private static String placeholderText = "test_test_text";

    /**
     * Null until detectThemeColors finds a matching TextView; read by every show method.
     */
    public static Integer textColor = null;
    public static Integer titleColor = null;

    static {
        notificationItemIds.add(R.id.notification_ticwear_item1);
        notificationItemIds.add(R.id.notification_ticwear_item2);
        notificationItemIds.add(R.id.notification_ticwear_item3);
        notificationItemIds.add(R.id.notification_ticwear_item4);
        notificationItemIds.add(R.id.notification_ticwear_item5);
        notificationItemIds.add(R.id.notification_ticwear_item6);
        notificationItemIds.add(R.id.notification_ticwear_item7);
    }

    public static void showVersionNotification(List<WatchApp> list, Context context) {
        // The list size fills the string's format argument, so three apps give that text with 3;
        // an empty list still posts, showing 0 and no icons.
        String title = String.format(context.getResources().getString(R.string.ticwear_version_notify), list.size());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        RemoteViews headsUpNotificationSmall = new RemoteViews(context.getPackageName(), R.layout.notification_view_update);
        headsUpNotificationSmall.setTextViewText(R.id.notification_title, title);

        if (titleColor != null) {
            headsUpNotificationSmall.setTextColor(R.id.notification_title, titleColor);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("entry_key", "nav_setting");
        // Every activity PendingIntent here uses request code 0 and the same MainActivity target.
        // The platform treats intents that differ only in extras as one, so with
        // FLAG_UPDATE_CURRENT the most recently built entry_key or push extras apply to all of
        // them.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContent(headsUpNotificationSmall)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(title)
                .setTicker(title)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // The custom view also becomes the expanded layout, so the expanded form shows the same
        // content.
        notification.bigContentView = headsUpNotificationSmall;
        NotificationManagerCompat.from(context).notify(293, notification);
        // Picasso's RemoteViews target reposts notification 293 once an image loads, so icons
        // appear one by one; with more than seven apps only the first seven get a slot.
        for (int i = 0; i < list.size() && i < 7; i++) {
            Picasso.with(context.getApplicationContext())
                    .load(list.get(i).appInfo.getSummary())
                    .into(notification.contentView, notificationItemIds.get(i),
                            293, notification);
        }
    }

    /**
     * An empty list posts nothing. One app gets a detailed layout with its own update button, and
     * several get a count plus an icon row; both use id 292.
     */
    public static void showUpdateNotification(List<WatchApp> list, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("entry_key", "nav_mine");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (list.size() == 1) {
            // Tapping btn_update sends this broadcast with the app's package name, separate from
            // tapping the body, which opens MainActivity on nav_mine.
            Intent updateIntent = new Intent("update_click");
            updateIntent.putExtra("package_name", list.get(0).appInfo.getPackageName());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            RemoteViews headsUpNotificationSmall = new RemoteViews(context.getPackageName(), R.layout.notification_view_one_update);
            // The title's format argument is filled from getReleaseNotes().
            String title = String.format(context.getResources().getString(R.string.notification_update_one_title), list.get(0).appInfo.getReleaseNotes());

            headsUpNotificationSmall.setTextViewText(R.id.notification_title, title);

            // The description is rendered as HTML inside the layout, while the content text and
            // ticker below receive the raw string.
            headsUpNotificationSmall.setTextViewText(R.id.notification_text, Html.fromHtml(list.get(0).appInfo.getDescription()));

            if (textColor != null) {
                headsUpNotificationSmall.setTextColor(R.id.notification_text, textColor);
            }
            if (titleColor != null) {
                headsUpNotificationSmall.setTextColor(R.id.notification_title, titleColor);
            }

            // Broadcast request code 0 with FLAG_UPDATE_CURRENT, so a newer single-app
            // notification overwrites package_name in the same PendingIntent.
            PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            headsUpNotificationSmall.setOnClickPendingIntent(R.id.btn_update, updatePendingIntent);
            builder.setContent(headsUpNotificationSmall)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(list.get(0).appInfo.getDescription())
                    .setTicker(list.get(0).appInfo.getDescription())
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            Notification notification = builder.build();
            // Here the view replaces contentView, the collapsed form, unlike the multi-app
            // layouts, which set bigContentView.
            notification.contentView = headsUpNotificationSmall;
            // Same id as the multi-app branch, so either form replaces the other and
            // cancelUpdateNotification removes both.
            NotificationManagerCompat.from(context).notify(292, notification);
            // A single app has one image, loaded into notification_large_icon and reposted as 292.
            Picasso.with(context.getApplicationContext())
                    .load(list.get(0).appInfo.getSummary())
                    .into(notification.contentView, R.id.notification_large_icon,
                            292, notification);
        } else if (list.size() > 1) {
            String title = String.format(context.getResources().getString(R.string.notification_update_title), list.size());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            RemoteViews headsUpNotificationSmall = new RemoteViews(context.getPackageName(), R.layout.notification_view_update);
            headsUpNotificationSmall.setTextViewText(R.id.notification_title, title);
            if (titleColor != null) {
                headsUpNotificationSmall.setTextColor(R.id.notification_title, titleColor);
            }
            builder.setContent(headsUpNotificationSmall)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(title)
                    .setTicker(title)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            Notification notification = builder.build();
            notification.bigContentView = headsUpNotificationSmall;
            NotificationManagerCompat.from(context).notify(292, notification);
            // Same seven-slot cap as in showVersionNotification, with images reposted under 292.
            for (int i = 0; i < list.size() && i < 7; i++) {
                Picasso.with(context.getApplicationContext())
                        .load(list.get(i).appInfo.getSummary())
                        .into(notification.contentView, notificationItemIds.get(i),
                                292, notification);
            }
        }
    }

    public static void cancelUpdateNotification(Context context) {
        // Clears only the update notification; the version (293) and push (294) notifications
        // stay.
        NotificationManagerCompat.from(context).cancel(292);
    }

    public static void showPushNotification(Context context, UMessage message) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null or empty extra map leaves the intent without extras, so no entry_key is passed.
        if (message.extra != null && message.extra.size() > 0) {
            for (Map.Entry<String, String> entry : message.extra.entrySet()) {
                // Each extra pair from the message becomes a String intent extra, so a push can
                // set entry_key or any other key.
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        RemoteViews headsUpNotificationSmall = new RemoteViews(context.getPackageName(), R.layout.notification_view);
        headsUpNotificationSmall.setTextViewText(R.id.notification_title, message.title);
        // The layout shows message.custom as its text, while the content text and ticker use
        // message.text.
        headsUpNotificationSmall.setTextViewText(R.id.notification_text, message.custom);
        if (textColor != null) {
            headsUpNotificationSmall.setTextColor(R.id.notification_text, textColor);
        }
        if (titleColor != null) {
            headsUpNotificationSmall.setTextColor(R.id.notification_title, titleColor);
        }
        builder.setContent(headsUpNotificationSmall)
                .setContentTitle(message.title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(message.text)
                .setTicker(message.text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Notification notification = builder.build();
        notification.contentView = headsUpNotificationSmall;
        // Fixed id 294, so each new push replaces the previous one instead of stacking.
        NotificationManagerCompat.from(context).notify(294, notification);
    }

    /**
     * Builds a notification with the platform's default layout and the placeholder strings,
     * without posting it, so its views carry the current theme's title and text colors.
     */
    public static void detectThemeColors(Context context) {
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(placeholderTitle)
                .setContentText(placeholderText)
                .build();
        captureColors(context, notification.contentView);
    }

    /**
     * @param layout  the custom layout
     */
    public static void captureColors(Context context, RemoteViews layout) {
        // Any failure, such as an inflation error or a null layout, is swallowed and leaves the
        // colors as they were, null on the first run.
        try {
            // Inflated under a detached FrameLayout only to read colors; nothing is shown.
            View view = layout.apply(context, new FrameLayout(context));
            // find some colors
            scanColors(view);
        } catch (Exception e) {
        }
    }

    /**
     * recursively search for the relevant views and scavenge colors from them.
     */
    private static void scanColors(View view) {
        // Depth-first walk that descends into each ViewGroup and checks only non-group TextViews.
        if (view instanceof ViewGroup) {
            scanColorsInGroup((ViewGroup) view);
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            // Text must match a placeholder exactly; other views are ignored, and a later match
            // overwrites an earlier one.
            if (placeholderText.equals(text)) {
                // Takes the ColorStateList's default color and ignores state-specific colors.
                textColor = textView.getTextColors().getDefaultColor();
            } else if (placeholderTitle.equals(text)) {
                titleColor = textView.getTextColors().getDefaultColor();
            }
        }
    }

    private static void scanColorsInGroup(ViewGroup view) {
        int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            scanColors(view.getChildAt(i));
        }
    }
}
