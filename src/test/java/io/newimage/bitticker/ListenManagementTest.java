/*
 * Robolectric tests for the screen that lists installed apps so the user can choose which ones are
 * monitored. setUp installs three fake packages, marks one of them as monitored in
 * ListenPreferences, and makes AsyncTask work run inline so the app scan finishes while the
 * activity is being built. Each test then drives the list, the search box, the menu, row taps or
 * the per-app settings dialog. It checks the results both on screen and in the stored preferences.
 * tearDown clears the static executor override so it does not leak into later tests.
 */
package io.newimage.bitticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ListenManagementTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same per-app store that the activity reads and writes, so a put here before setup
     * decides which rows start checked.
     */
    private final ListenPreferences listenSettings = new ListenPreferences(app);
    private ListenManagement activity;
    private ListView list;

    @Before
    public void setUp() {
        install("com.example.mail", "Mail");
        install("com.example.chat", "Chat");
        install("org.sample.maps", "Maps");
        // Only chat is marked monitored before the scan, so in the first test chat's checkbox is
        // on and mail's is off.
        listenSettings.put("com.example.chat", true);
        // Running each task on the calling thread makes the scan finish inside setup(), so the
        // adapter is filled before any test reads it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(ListenManagement.class).setup().get();
        // The scan result is delivered through the paused main looper, so idling it hands the list
        // to the adapter and dismisses the progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.listview_applist);
    }

    @After
    public void tearDown() {
        // The executor override is static and outlives the test, so without this reset the next
        // test would inherit it.
        ShadowPausedAsyncTask.reset();
    }

    /** Installs an app with this package name and label; the service test uses it too. */
    static void install(String pkg, String label) {
        // nonLocalizedLabel sets the label without a string resource, and that label is what the
        // screen shows as the app name.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Asks the adapter for a new view at each position with no recycled view, so each call gives a
     * fresh row that shows the adapter's current state; it returns null if the package is not
     * listed.
     */
    private View row(String pkg) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (pkg.equals(((TextView) row.findViewById(R.id.pkgname)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Package names that the list shows once the filter, which runs on its own thread, is done. */
    private String shown(int expectedCount) throws InterruptedException {
        // Filtering runs off the main thread, so this polls up to 200 times at 10 ms (about 2 s)
        // and idles the main looper each time so the posted result is applied. If the count never
        // matches, it returns whatever is shown and the caller's assertion reports the real names.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != expectedCount; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.append(((TextView) row.findViewById(R.id.pkgname)).getText()).append(' ');
        }
        // Names are joined with one space each; trimming makes an empty list come out as "" rather
        // than a lone space.
        return names.toString().trim();
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.search_apps)).setText(text);
    }

    @Test
    public void listsInstalledAppsButThisOneBehindAProgressDialog() {
        // The most recent dialog is the progress dialog shown during the scan; by now the scan has
        // finished and dismissed it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        // Exactly the three fake packages are listed, so the test app's own package is left out.
        assertEquals(3, list.getAdapter().getCount());
        View chat = row("com.example.chat");
        assertEquals("Chat", ((TextView) chat.findViewById(R.id.appname)).getText().toString());
        assertTrue(((CheckBox) chat.findViewById(R.id.appselect)).isChecked());
        // No icon was set when installing, yet the row still gets a drawable.
        assertNotNull(((ImageView) chat.findViewById(R.id.appicon)).getDrawable());
        assertFalse(((CheckBox) row("com.example.mail").findViewById(R.id.appselect)).isChecked());
    }

    @Test
    public void destroyDuringTheScanDismissesItsDialogAndDropsTheResult() {
        List<Runnable> scans = new ArrayList<>();
        // Queues the scan instead of running it, so the activity can be destroyed while the scan
        // is still pending and the dialog is still up.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        ActivityController<ListenManagement> controller = Robolectric.buildActivity(ListenManagement.class).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // The scan runs only after destroy; since the adapter stays null, its result is never
        // applied to the dead activity.
        scans.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ListView) controller.get().findViewById(R.id.listview_applist)).getAdapter());
    }

    @Test
    public void searchFiltersByNameOrPackageInAnyCaseAndClears() throws InterruptedException {
        // "MA" matches "Mail" by name and "org.sample.maps" by package, ignoring case. Chat is
        // excluded because neither "Chat" nor "com.example.chat" contains "ma". The rows keep
        // their list order.
        search("MA");
        assertEquals("com.example.mail org.sample.maps", shown(2));
        // Matches only the package name, so the search must look at packages as well as labels.
        search("org.SAMPLE");
        assertEquals("org.sample.maps", shown(1));
        search("nothing");
        assertEquals("", shown(0));
        // When no row matches, the empty-list view is shown in place of rows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appListEmpty).getVisibility());
        activity.findViewById(R.id.search_clear).performClick();
        assertEquals(3, shown(3).split(" ").length);
        assertEquals(View.GONE, activity.findViewById(R.id.appListEmpty).getVisibility());
    }

    @Test
    public void listActiveListenersNarrowsToMonitoredApps() throws InterruptedException {
        // Set after the list was built, so maps can only appear if the active-only filter reads
        // the stored flags as they are now, not the flags captured when the list was made.
        listenSettings.put("org.sample.maps", true);
        shadowOf(activity).clickMenuItem(R.id.action_list_active);
        assertEquals("com.example.chat org.sample.maps", shown(2));
    }

    @Test
    public void tappingARowFlipsItsMonitoredFlag() {
        // A tap anywhere on the row toggles and stores the flag; the checkbox on a fresh row view
        // then shows the new value.
        row("com.example.mail").performClick();
        assertTrue(listenSettings.getBoolean("com.example.mail", false));
        assertTrue(((CheckBox) row("com.example.mail").findViewById(R.id.appselect)).isChecked());
        row("com.example.chat").performClick();
        // Passing true as the default means a false result can only come from a stored false.
        assertFalse(listenSettings.getBoolean("com.example.chat", true));
    }

    private Dialog openSettings(String pkg) {
        row(pkg).findViewById(R.id.settings).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void slide(Dialog dialog, int id, int progress) {
        SeekBar bar = dialog.findViewById(id);
        bar.setProgress(progress);
        // setProgress alone does not reach the store. The dialog saves when a drag ends, so the
        // test calls onStopTrackingTouch to play the end of a drag.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private String label(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void perAppDialogStoresEachChangeAndShowsItOnReopen() {
        String pkg = "com.example.mail";
        Dialog dialog = openSettings(pkg);
        assertEquals("Mail", label(dialog, R.id.app_settings_header));
        // Defaults when nothing is stored: the TB display radio is checked, text length shows
        // "unlimited" and the age label shows "10".
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_displayTB)).isChecked());
        assertEquals("unlimited", label(dialog, R.id.seekbar_varlen_text_val));
        assertEquals("10", label(dialog, R.id.seekbar_agefilter_val));

        // Choosing the custom radio stores display mode 6, and the text typed next is stored as
        // the custom text.
        dialog.findViewById(R.id.radio_displayCUST).performClick();
        ((EditText) dialog.findViewById(R.id.custom_display_text)).setText("%TITLE!");
        dialog.findViewById(R.id.switch_progressblocker).performClick();
        dialog.findViewById(R.id.switch_ageblocker).performClick();
        slide(dialog, R.id.seekbar_agefilter, 20);
        slide(dialog, R.id.seekbar_varlen_title, 10);
        slide(dialog, R.id.seekbar_varlen_text, 3);
        // The bar is moved twice to check that only the last stop is kept: progress 46 is stored
        // as -1, the value the dialog shows as "unlimited".
        slide(dialog, R.id.seekbar_varlen_text, 46);
        assertEquals(6, listenSettings.getInt(pkg + ".setting.display", 0));
        assertEquals("%TITLE!", listenSettings.getString(pkg + ".setting.display.customtext", ""));
        assertTrue(listenSettings.getBoolean(pkg + ".setting.filter.progress", false));
        assertTrue(listenSettings.getBoolean(pkg + ".setting.filter.age", false));
        // The stored value is the raw progress, 20, while the label adds 10 (it shows "30" on
        // reopen). Likewise the title bar stores 10 and shows "15".
        assertEquals(20, listenSettings.getInt(pkg + ".setting.filter.age.val", 0));
        assertEquals(10, listenSettings.getInt(pkg + ".setting.display.title.val", -1));
        assertEquals(-1, listenSettings.getInt(pkg + ".setting.display.text.val", 0));
        dialog.dismiss();

        Dialog again = openSettings(pkg);
        assertTrue(((RadioButton) again.findViewById(R.id.radio_displayCUST)).isChecked());
        assertEquals("%TITLE!", label(again, R.id.custom_display_text));
        assertEquals("30", label(again, R.id.seekbar_agefilter_val));
        assertEquals("15", label(again, R.id.seekbar_varlen_title_val));
        // A stored -1 puts the text bar back at progress 46 when the dialog reopens.
        assertEquals(46, ((SeekBar) again.findViewById(R.id.seekbar_varlen_text)).getProgress());
        // Alpha 1 shows the age-filter group as active, because the age switch was turned on
        // above; turning it off dims the group to 0.2.
        assertEquals(1f, again.findViewById(R.id.visualgroup_agefilter).getAlpha(), 0f);

        again.findViewById(R.id.radio_displayA).performClick();
        // Display radio A stores 4 and BT stores 1, and each click is saved at once without
        // closing the dialog.
        assertEquals(4, listenSettings.getInt(pkg + ".setting.display", 0));
        again.findViewById(R.id.radio_displayBT).performClick();
        assertEquals(1, listenSettings.getInt(pkg + ".setting.display", 0));
        again.findViewById(R.id.switch_ageblocker).performClick();
        assertEquals(0.2f, again.findViewById(R.id.visualgroup_agefilter).getAlpha(), 0f);
    }
}
