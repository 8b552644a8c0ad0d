/*
 * Robolectric tests for the main screen. They cover disclaimer consent stored in AppPreferences,
 * the listener status line and the prompt to grant notification access, help panels whose open
 * state survives pause and resume, the timed test notification, menu navigation, support links,
 * and launching the companion app. start() can list NotificationListener in the secure setting of
 * enabled listeners before building the activity. listenerRunning() replaces the running-service
 * list that the status line reads. Started intents are taken from the shadow application one at a
 * time, in order.
 */
package io.newimage.bitticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences appSettings = new AppPreferences(app);

    private ActivityController<MainActivity> start(boolean accessOn) {
        if (accessOn) {
            // Puts the listener's flattened component name into the secure setting, so the
            // activity sees notification access as granted; start(false) leaves it out and the
            // access prompt appears.
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(app, NotificationListener.class).flattenToString());
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private Intent nextStarted() {
        // Each call removes and returns the oldest intent not yet taken, so a test must read them
        // in the order they were started.
        return shadowOf(app).getNextStartedActivity();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the button that shows this label, as a user does. */
    private void tap(MainActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Looks up views by the text they show and clicks the first match, so the label must not
        // appear earlier on another view.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private void listenerRunning(int crashCount) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, NotificationListener.class);
        info.crashCount = crashCount;
        // Makes the listener the only running service, with the given crash count: 0 gives
        // "Status: ON" and 2 gives a status starting with "Status: CRASHED".
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    private int arrow(MainActivity activity, int titleId) {
        TextView title = activity.findViewById(titleId);
        // Index 2 of the compound drawables is the end drawable, the arrow; its resource id tells
        // an up arrow from a down arrow.
        return ((ShadowDrawable) Shadow.extract(title.getCompoundDrawables()[2])).getCreatedFromResId();
    }

    @Test
    public void disclaimerConsentIsStoredAndComesBack() {
        MainActivity activity = start(true).get();
        // One click stores consent and swaps the disclaimer panel for the agreed panel.
        activity.findViewById(R.id.disclaimer_agree_checkbox).performClick();
        assertTrue(appSettings.getBoolean("disclaimer_agree", false));
        assertEquals(View.GONE, activity.findViewById(R.id.panel_disclaimer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_disclaimer_agreed).getVisibility());

        // A fresh activity reads the stored consent, so the box starts checked and the disclaimer
        // panel starts hidden.
        MainActivity again = start(true).get();
        CheckBox box = again.findViewById(R.id.disclaimer_agree_checkbox);
        assertTrue(box.isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.panel_disclaimer).getVisibility());
        box.performClick();
        // Passing true as the default proves that unchecking stored false.
        assertFalse(appSettings.getBoolean("disclaimer_agree", true));
        assertEquals(View.VISIBLE, again.findViewById(R.id.panel_disclaimer).getVisibility());
    }

    @Test
    public void statusAndEnablePrompt() {
        ActivityController<MainActivity> controller = start(false);
        MainActivity activity = controller.get();
        assertEquals("Status: OFF", text(activity, R.id.textViewStatus));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens the system's notification listener settings; the intent is
        // started through the looper, hence the idle before checking it.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());

        listenerRunning(0);
        // Pausing and resuming re-reads the running services, so the status switches to ON. Access
        // was still never granted, so the prompt appears again and its negative button shows a
        // cancellation toast.
        controller.pause().resume();
        assertEquals("Status: ON", text(activity, R.id.textViewStatus));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bitTicker startup was cancelled", ShadowToast.getTextOfLatestToast());

        listenerRunning(2);
        controller.pause().resume();
        assertTrue(text(activity, R.id.textViewStatus).startsWith("Status: CRASHED"));
    }

    @Test
    public void helpPanelsToggleAndComeBackOnResume() {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        // Panel 3 starts hidden. Opening it turns its arrow up, while panel 2 stays hidden, so
        // each toggle acts on its own panel only.
        assertEquals(View.GONE, activity.findViewById(R.id.panel_3).getVisibility());
        activity.findViewById(R.id.toggle_panel_3_txt).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_3).getVisibility());
        assertEquals(R.drawable.ic_keyboard_arrow_up_black_24dp, arrow(activity, R.id.toggle_panel_3_txt));
        assertEquals(View.GONE, activity.findViewById(R.id.panel_2).getVisibility());

        // The open state survives pause and resume, and so does the closed state after the second
        // toggle.
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_3).getVisibility());
        activity.findViewById(R.id.toggle_panel_3_txt).performClick();
        assertEquals(R.drawable.ic_keyboard_arrow_down_black_24dp, arrow(activity, R.id.toggle_panel_3_txt));
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.panel_3).getVisibility());
    }

    @Test
    public void testNotificationIsPostedAndCancelledAfter30s() {
        MainActivity activity = start(true).get();
        tap(activity, "Send test notification");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The test notification uses id 1111 and the note_test layout.
        Notification note = shadowOf(manager).getNotification(1111);
        assertEquals(R.layout.note_test, note.contentView.getLayoutId());
        assertEquals(app.getString(R.string.bt_testing_toast), ShadowToast.getTextOfLatestToast());
        // The notification is still there after 29 s and gone after 30 s, so it is cancelled
        // exactly 30 s after it is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNotNull(shadowOf(manager).getNotification(1111));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(manager).getNotification(1111));
    }

    @Test
    public void menuOpensAppListAndSettings() {
        MainActivity activity = start(true).get();
        shadowOf(activity).clickMenuItem(R.id.action_listenmanagement);
        assertEquals(ListenManagement.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settingsmanagement);
        assertEquals(SettingsManagement.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void supportLinksOpenTheFaqAndAMailWithTheDiagnosticLine() {
        // Consent is stored and two crashes are set before start, and the mail body must contain
        // the diagnostic line for that state on a line of its own.
        appSettings.put("disclaimer_agree", true);
        listenerRunning(2);
        MainActivity activity = start(true).get();
        tap(activity, "FAQ");
        assertEquals("http://support.example/", nextStarted().getDataString());
        tap(activity, "Contact support");
        Intent mail = nextStarted();
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getDataString().contains("\ndb.r.1.c.2.da.1\n"));
    }

    @Test
    public void companionAppIsLaunchedOrReportedMissing() {
        MainActivity activity = start(true).get();
        tap(activity, "Open the Fitbit app");
        // With no launcher activity registered for the package, the button shows a toast instead
        // of starting anything.
        assertEquals("The Fitbit app is not installed!", ShadowToast.getTextOfLatestToast());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.fitbit.FitbitMobile";
        launcher.activityInfo.name = "com.fitbit.FitbitMobile.Main";
        // Registers a launcher activity for the companion package, so the same button now starts
        // that activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.fitbit.FitbitMobile"), launcher);
        tap(activity, "Open the Fitbit app");
        assertEquals("com.fitbit.FitbitMobile.Main", nextStarted().getComponent().getClassName());
    }
}
