/*
 * Drives the settings screen under Robolectric and checks that each control shows what the
 * preferences already hold and writes its change back. Tests seed or read values through the
 * app-wide AppPreferences and open the activity with the helpers below. They act through clicks,
 * seek-bar releases and the time-picker dialog. They then open a fresh instance to confirm that
 * the stored state is what a new screen loads.
 */
package io.newimage.bitticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagementTest {

    /**
     * Both fields use the application the activity runs in, so a value put here before open() is
     * what the screen loads, and the assertions expect a click's write to be readable here right
     * away.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences appSettings = new AppPreferences(app);

    /**
     * Runs a new instance through create, start and resume; each call is a separate screen, which
     * is how the tests show that settings carry over into a later instance.
     */
    private SettingsManagement open() {
        return Robolectric.buildActivity(SettingsManagement.class).setup().get();
    }

    private static String text(SettingsManagement activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(SettingsManagement activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * setProgress alone reports a change not made by the user, and the tests expect the value to
     * be stored on release, so the stop-tracking callback is invoked by hand with the bar.
     */
    private static void slide(SettingsManagement activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Opens the picker from the given button, sets the time and presses OK; the dialog's button
     * click is delivered through a message on the main looper, so idling it runs the time-set
     * callback before the caller asserts.
     */
    private static void pickTime(SettingsManagement activity, int buttonId, int hour, int minute) {
        activity.findViewById(buttonId).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forwardingSettingsAreLoadedAndStored() {
        // Seeds every forwarding setting before the screen exists, so the assertions below check
        // loading rather than defaults.
        appSettings.put("settings_qorstream", 0);
        appSettings.put("settings_qmax_val", 4);
        appSettings.put("settings_qdelay_val", 3);
        appSettings.put("settings_qgap_val", 7);
        appSettings.put("settings_sendp", -1);
        appSettings.put("settings_showpall", true);
        SettingsManagement activity = open();
        assertTrue(checked(activity, R.id.radio_streamon));
        // Mode 0 selects the stream radio and dims the gap group to 0.2.
        assertEquals(0.2f, activity.findViewById(R.id.visualgroup_qgap).getAlpha(), 0f);
        // The shown maximum is the stored value plus two: stored 4 shows 6, and sliding to 1 later
        // shows 3; delay and gap show their stored value unchanged.
        assertEquals("6", text(activity, R.id.seekbar_qmax_val));
        assertEquals("3", text(activity, R.id.seekbar_qdelay_val));
        assertEquals("7", text(activity, R.id.seekbar_qgap_val));
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.seekbar_qgap)).getProgress());
        // Priority -1 maps to the low radio; below, the min radio stores -2 and the high radio
        // stores 1.
        assertTrue(checked(activity, R.id.radio_sendplow));
        assertTrue(checked(activity, R.id.switch_pall));
        assertTrue(checked(activity, R.id.switch_pmax));

        // Muting stores the flag and also broadcasts a refresh aimed explicitly at the mute widget
        // provider; it is the first broadcast sent in this test.
        activity.findViewById(R.id.switch_mute).performClick();
        assertTrue(appSettings.getBoolean("settings_muted", false));
        Intent refresh = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("widgetRefreshCalled", refresh.getAction());
        assertEquals(MuteWidgetProvider.class.getName(), refresh.getComponent().getClassName());

        // Switching to mode 1 lifts the gap group back to full opacity.
        activity.findViewById(R.id.radio_qon).performClick();
        assertEquals(1, appSettings.getInt("settings_qorstream", 0));
        assertEquals(1f, activity.findViewById(R.id.visualgroup_qgap).getAlpha(), 0f);
        activity.findViewById(R.id.radio_sendpmin).performClick();
        assertEquals(-2, appSettings.getInt("settings_sendp", 0));
        activity.findViewById(R.id.radio_sendphigh).performClick();
        assertEquals(1, appSettings.getInt("settings_sendp", 0));
        slide(activity, R.id.seekbar_qmax, 1);
        assertEquals(1, appSettings.getInt("settings_qmax_val", 0));
        assertEquals("3", text(activity, R.id.seekbar_qmax_val));
        slide(activity, R.id.seekbar_qgap, 5);
        assertEquals(5, appSettings.getInt("settings_qgap_val", 0));
        // Each of these switches flips its stored flag; the default-shown switch must therefore
        // start checked, since its flag is read back as false against a true default.
        activity.findViewById(R.id.switch_screenoffonly).performClick();
        activity.findViewById(R.id.switch_pdefault).performClick();
        activity.findViewById(R.id.switch_legacy).performClick();
        assertTrue(appSettings.getBoolean("settings_screenoffonly", false));
        assertFalse(appSettings.getBoolean("settings_showpdefault", true));
        assertTrue(appSettings.getBoolean("legacymode", false));

        // A second instance must show every change made above, including the mute set through the
        // switch.
        SettingsManagement again = open();
        assertTrue(checked(again, R.id.radio_qon));
        assertTrue(checked(again, R.id.radio_sendphigh));
        assertEquals("5", text(again, R.id.seekbar_qgap_val));
        assertTrue(checked(again, R.id.switch_mute));
        assertFalse(checked(again, R.id.switch_pdefault));
    }

    @Test
    public void downtimeDaysAndTimes() {
        SettingsManagement activity = open();
        // With no start time stored, the time button shows the placeholder.
        assertEquals("--:--", text(activity, R.id.textbutton_downtime_start_time));
        activity.findViewById(R.id.check_downtime_tuesdays).performClick();
        assertTrue(appSettings.getBoolean("settings_downtimetuesdays", false));
        // Checking all days dims each single-day box to 0.2, while the Tuesday flag stored just
        // before stays set.
        activity.findViewById(R.id.check_downtime_all).performClick();
        assertTrue(appSettings.getBoolean("settings_downtimeall", false));
        assertEquals(0.2f, activity.findViewById(R.id.check_downtime_sundays).getAlpha(), 0f);

        // Times are stored as hour * 100 + minute, so 22:30 becomes 2230 and 7:05 becomes 705, and
        // they are shown zero-padded.
        pickTime(activity, R.id.textbutton_downtime_start, 22, 30);
        assertEquals(2230, appSettings.getInt("settings_downtimestart", 0));
        assertEquals("22:30", text(activity, R.id.textbutton_downtime_start_time));
        // The end note stays empty until an end is set. It reads next day when the end (705) falls
        // before the start (2230), and that day once the start (600) moves before it.
        assertEquals("", text(activity, R.id.textbutton_downtime_end_note));
        pickTime(activity, R.id.textbutton_downtime_end, 7, 5);
        assertEquals(705, appSettings.getInt("settings_downtimeend", 0));
        assertEquals("07:05", text(activity, R.id.textbutton_downtime_end_time));
        assertEquals("next day", text(activity, R.id.textbutton_downtime_end_note));
        pickTime(activity, R.id.textbutton_downtime_start, 6, 0);
        assertEquals("that day", text(activity, R.id.textbutton_downtime_end_note));

        SettingsManagement again = open();
        assertEquals("06:00", text(again, R.id.textbutton_downtime_start_time));
        assertEquals("07:05", text(again, R.id.textbutton_downtime_end_time));
        assertEquals("that day", text(again, R.id.textbutton_downtime_end_note));
        assertTrue(checked(again, R.id.check_downtime_tuesdays));
        // The all-days state is reloaded too: single days start dimmed, and unchecking all
        // restores them to 1.
        assertEquals(0.2f, again.findViewById(R.id.check_downtime_mondays).getAlpha(), 0f);
        again.findViewById(R.id.check_downtime_all).performClick();
        assertEquals(1f, again.findViewById(R.id.check_downtime_mondays).getAlpha(), 0f);
    }

    /**
     * The reset button counts presses and clears user data on the tenth in a row; the five presses
     * made before the screen is left must not count, since 5 + 9 would already pass ten.
     */
    @Test
    public void tenPressesResetTheApp() {
        ActivityController<SettingsManagement> controller =
                Robolectric.buildActivity(SettingsManagement.class).setup();
        View reset = controller.get().findViewById(R.id.bt_button_resettheapp);
        ActivityManager manager = app.getSystemService(ActivityManager.class);
        for (int i = 0; i < 5; i++) {
            reset.performClick();
        }
        controller.pause().stop().restart().start().resume(); // leaving the screen starts over
        for (int i = 0; i < 9; i++) {
            reset.performClick();
        }
        // After nine counted presses the toast announces one left, and nothing is cleared yet.
        assertEquals("1 CLICKS UNTIL SELF DESTRUCT", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(manager).isApplicationUserDataCleared());
        reset.performClick();
        assertTrue(shadowOf(manager).isApplicationUserDataCleared());
        assertEquals("ALL DATA DESTROYED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void advancedPanelTogglesAndIsKept() {
        // The advanced panel starts hidden; its open state is stored, so a fresh instance opened
        // while it is expanded shows it, and one opened after collapsing hides it.
        SettingsManagement activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.panel_settings_adv).getVisibility());
        activity.findViewById(R.id.toggle_panel_set_adv_txt).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_settings_adv).getVisibility());
        assertEquals(View.VISIBLE, open().findViewById(R.id.panel_settings_adv).getVisibility());
        activity.findViewById(R.id.toggle_panel_set_adv_txt).performClick();
        assertEquals(View.GONE, open().findViewById(R.id.panel_settings_adv).getVisibility());
    }
}
