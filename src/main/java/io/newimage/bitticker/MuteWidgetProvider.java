package io.newimage.bitticker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import net.grandcentrix.tray.AppPreferences;

/**
 * Home-screen widget that toggles the shared "settings_muted" flag and shows its state as an open
 * or closed eye.
 */
public class MuteWidgetProvider extends AppWidgetProvider {

    private static final String MUTE_CLICKED = "muteButtonWasClicked";
    private static final String REFRESH_CALLED = "widgetRefreshCalled";

    /**
     * Reloaded in each callback, because the system creates a new provider instance for every
     * broadcast.
     */
    private AppPreferences appSettings;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Get all ids
        final int N = appWidgetIds.length;

        // Widget Preferences
        appSettings = new AppPreferences(context.getApplicationContext());

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {

            final int appWidgetId = appWidgetIds[i];

            // Get the layout for the App Widget and attach an on-click listener to the button
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mute_widget_layout);
            // Taps are delivered to this provider's onReceive with the MUTE_CLICKED action.
            views.setOnClickPendingIntent(R.id.mute_button, getPendingSelfIntent(context, MUTE_CLICKED));

            // Get current mute state
            boolean muted = appSettings.getBoolean("settings_muted", false);
            if (muted) {
                views.setImageViewResource(R.id.mute_button, R.drawable.ic_bitticker_eye_closed);
            } else {
                views.setImageViewResource(R.id.mute_button, R.drawable.ic_bitticker_eye_open);
            }

            // Update widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts, including the one that calls
        // onUpdate.
        super.onReceive(context, intent);

        // Widget Preferences
        appSettings = new AppPreferences(context.getApplicationContext());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mute_widget_layout);
        // Placeholder icon that is always replaced below. The views are only pushed when the
        // action matches.
        views.setImageViewResource(R.id.mute_button, R.drawable.ic_ol_2_24dp);
        // These views replace the widget's whole layout, so they carry the tap intent again.
        views.setOnClickPendingIntent(R.id.mute_button, getPendingSelfIntent(context, MUTE_CLICKED));
        // Updating by ComponentName applies the views to every instance of this widget.
        ComponentName thiswidget = new ComponentName(context, MuteWidgetProvider.class);

        // Check refresh
        if (REFRESH_CALLED.equals(intent.getAction())) {

            // Get current mute state
            boolean muted = appSettings.getBoolean("settings_muted", false);
            if (muted) {
                views.setImageViewResource(R.id.mute_button, R.drawable.ic_bitticker_eye_closed);
            } else {
                views.setImageViewResource(R.id.mute_button, R.drawable.ic_bitticker_eye_open);
            }

            // Apply
            appWidgetManager.updateAppWidget(thiswidget, views);

        }

        // Check mute
        if (MUTE_CLICKED.equals(intent.getAction())) {

            // Get current mute state
            boolean muted = appSettings.getBoolean("settings_muted", false);
            // Flips the stored flag and shows the icon for the new state.
            if (muted) {
                // Put mute state
                appSettings.put("settings_muted", false);
                views.setImageViewResource(R.id.mute_button, R.drawable.ic_bitticker_eye_open);
            } else {
                // Put mute state
                appSettings.put("settings_muted", true);
                views.setImageViewResource(R.id.mute_button, R.drawable.ic_bitticker_eye_closed);
            }

            // Apply
            appWidgetManager.updateAppWidget(thiswidget, views);

        }

    }

    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // Request code 0 and flags 0 for every action. The differing action keeps the MUTE and
        // REFRESH PendingIntents distinct.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

}
