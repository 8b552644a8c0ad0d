/*
 * Main screen of the app. It reports whether the notification listener is granted access, running
 * or crashed, and prompts the user to open the system listener settings when access is off. The
 * disclaimer agreement and the expanded state of three collapsible panels are kept in
 * AppPreferences. From here the user can post a test notification that is removed after 30
 * seconds, open the other screens, open the help page, send a prefilled email with diagnostics, or
 * launch another app. onCreate sets up the context, notification manager, preferences and
 * disclaimer. onResume recomputes the status and panels each time, so changes made in system
 * settings show on return.
 */
package io.newimage.bitticker;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.grandcentrix.tray.AppPreferences;

public class MainActivity extends AppCompatActivity {

    /**
     * Application context, used for the secure-settings lookup, the notification builder, toasts
     * and starting other activities.
     */
    private Context context;
    private NotificationManagerCompat notificationManager;
    private AppPreferences appSettings;

    /**
     * Created when the activity is constructed on the main thread, so it posts to the main looper;
     * it only ever carries notificationDismiss.
     */
    private Handler notificationDismissHandler = new Handler();
    /**
     * Serves both as the id passed to notify and cancel and as the number shown on the
     * notification. The test notification and its delayed cancel must share it.
     */
    private int noteID = 1111;

    /**
     * Cancels the test notification by noteID when the delayed post in testClick fires.
     */
    private Runnable notificationDismiss = new Runnable() {
        @Override
        public void run() {
            notificationManager.cancel(noteID);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = getApplicationContext();

        // setup notification manager
        notificationManager = NotificationManagerCompat.from(getApplicationContext());

        // Tray app Preferences
        appSettings = new AppPreferences(this.getApplicationContext());

        // set app details
        ((TextView) findViewById(R.id.textViewAppInfo)).setText("v 2.0.2");

        // Disclaimer handling
        final LinearLayout disclaimerPanel = (LinearLayout) findViewById(R.id.panel_disclaimer);
        final LinearLayout disclaimerAgreedPanel = (LinearLayout) findViewById(R.id.panel_disclaimer_agreed);
        final CheckBox checkboxDisclaimerAgreed = (CheckBox) findViewById(R.id.disclaimer_agree_checkbox);
        // Defaults to false, so on first launch the box starts unchecked.
        boolean disclaimerAgreed = appSettings.getBoolean("disclaimer_agree", false);
        // The saved state is applied before the listener is attached, so restoring it neither
        // triggers the listener nor writes the preference back.
        checkboxDisclaimerAgreed.setChecked(disclaimerAgreed);
        // Each toggle stores the new state and swaps which of the two disclaimer panels is
        // visible.
        checkboxDisclaimerAgreed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    appSettings.put("disclaimer_agree", true);
                    disclaimerAgreedPanel.setVisibility(View.VISIBLE);
                    disclaimerPanel.setVisibility(View.GONE);
                } else {
                    appSettings.put("disclaimer_agree", false);
                    disclaimerAgreedPanel.setVisibility(View.GONE);
                    disclaimerPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        // Only the agreed case is adjusted here; otherwise both panels keep the visibility the
        // layout gives them.
        if(disclaimerAgreed) {
            disclaimerAgreedPanel.setVisibility(View.VISIBLE);
            disclaimerPanel.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Prompt user to enable listener service
        if (!isNotificationServiceSettingOn()) {

            // Shown on every resume while access is off, including a return from the settings
            // screen without enabling it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.bt_enable_text).setTitle(R.string.bt_enable_title);

            builder.setPositiveButton(R.string.bt_enable_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the system screen listing notification listeners, where the user
                    // grants access; onResume rechecks on the way back.
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.bt_enable_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel only shows a message, and the prompt appears again on the next
                    // resume.
                    Toast toast = Toast.makeText(getApplicationContext(), "bitTicker startup was cancelled", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });

            builder.show();
        }

        TextView appStatus = (TextView) findViewById(R.id.textViewStatus);
        // The status is decided in order: ON or OFF from whether the service is running, then
        // overwritten with CRASHED if its crash count is above zero. A crashed service that still
        // runs therefore reads as CRASHED.
        if (!isNotificationServiceRunning()) {
            appStatus.setText("Status: OFF");
            appStatus.setTextColor(this.getResources().getColor(R.color.bitticker_warning_red));
        } else {
            appStatus.setText("Status: ON");
            appStatus.setTextColor(this.getResources().getColor(R.color.bitticker_ok_green));
        }
        if (notificationServiceCrashCount() > 0) {
            appStatus.setText("Status: CRASHED\nYou will need to disable and re enable notification access or reboot your phone");
            appStatus.setTextColor(this.getResources().getColor(R.color.bitticker_warning_red));
        }

        // Collapsible panel handling
        // Panel 2
        LinearLayout panel2 = (LinearLayout) findViewById(R.id.panel_2);
        TextView panel2Title = (TextView) findViewById(R.id.toggle_panel_2_txt);
        // Each panel's expanded state comes from its panel_state_N key, defaulting to collapsed.
        // The arrow points up when the panel is expanded and down when it is collapsed, and the
        // toggle methods flip the same keys.
        if (appSettings.getBoolean("panel_state_2", false)) {
            panel2.setVisibility(View.VISIBLE);
            panel2Title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0);
        } else {
            panel2.setVisibility(View.GONE);
            panel2Title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        }
        // Panel 3
        LinearLayout panel3 = (LinearLayout) findViewById(R.id.panel_3);
        TextView panel3Title = (TextView) findViewById(R.id.toggle_panel_3_txt);
        if (appSettings.getBoolean("panel_state_3", false)) {
            panel3.setVisibility(View.VISIBLE);
            panel3Title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0);
        } else {
            panel3.setVisibility(View.GONE);
            panel3Title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        }
        // Panel 4
        LinearLayout panel4 = (LinearLayout) findViewById(R.id.panel_4);
        TextView panel4Title = (TextView) findViewById(R.id.toggle_panel_4_txt);
        if (appSettings.getBoolean("panel_state_4", false)) {
            panel4.setVisibility(View.VISIBLE);
            panel4Title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0);
        } else {
            panel4.setVisibility(View.GONE);
            panel4Title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();

    }

    // Checks if notification listener service is enabled
    private boolean isNotificationServiceSettingOn() {

        // The secure setting lists the enabled listener components. It is null when none has been
        // set, which counts as off.
        String packageName = context.getPackageName();
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        boolean result = false;

        if (flat != null) {
            // A substring test on the package name, so any listed component of this package counts
            // as enabled.
            if (flat.contains(packageName)) {
                result = true;
            }
        }

        return result;

    }

    // Checks if notification listener service is running
    private boolean isNotificationServiceRunning() {

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The method returns true on the first
        // entry whose class name is NotificationListener's and false when there is no match or no
        // list.
        final List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : serviceList) {
            if (NotificationListener.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Returns the number of time notification service has crashed
    private int notificationServiceCrashCount() {

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        final List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);

        if (serviceList != null) {

            Integer crashed = 0;
            // If several entries match, the last one's crashCount wins; with no match, or with a
            // null list, the result is 0.
            for (ActivityManager.RunningServiceInfo service : serviceList) {
                if (NotificationListener.class.getName().equals(service.service.getClassName())) {
                    crashed = service.crashCount;
                }
            }

            return crashed;

        }

        return 0;

    }

    // Test Button clicked
    public void testClick(View view) {

        // Removes any pending dismissal from an earlier tap so the 30-second timer restarts. Taps
        // at 0 s and again at 20 s cancel the notification at 50 s, not at 30 s.
        notificationDismissHandler.removeCallbacksAndMessages(null);

        RemoteViews noteTestView = new RemoteViews(getPackageName(), R.layout.note_test);

        // Built around a custom RemoteViews layout, local-only, secret on the lock screen and at
        // top priority. Because notify reuses noteID, a new test replaces the earlier one.
        Notification note = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_note_icon)
                .setContentInfo(getResources().getString(R.string.bt_testing_str))
                .setNumber(noteID)
                .setVisibility(Notification.VISIBILITY_SECRET) //Visibility
                .setPriority(Notification.PRIORITY_MAX) //priority
                .setLocalOnly(true) //only local
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContent(noteTestView) //add custom view
                .build();

        notificationManager.notify(noteID, note);

        CharSequence text = getResources().getString(R.string.bt_testing_toast);
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

        // Queued on the main looper; notificationDismiss cancels noteID when it runs unless a
        // later tap removes it first.
        notificationDismissHandler.postDelayed(notificationDismiss, 30000); // dismiss after 30 seconds

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Both items start another activity of this app by explicit class.
            case R.id.action_listenmanagement:

                final Intent listenManagement = new Intent(context, ListenManagement.class);
                startActivity(listenManagement);

                return true;

            case R.id.action_settingsmanagement:

                final Intent settingsManagement = new Intent(context, SettingsManagement.class);
                startActivity(settingsManagement);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Utility toggle for collapsible panels
    public void togglePanel2(View view) {

        // The preference and the visibility are flipped separately. They stay in step only because
        // onResume sets the visibility from the same key.
        LinearLayout panel = (LinearLayout) findViewById(R.id.panel_2);
        // The title is looked up inside the clicked view, so this handler must be attached to the
        // title TextView itself or to one of its parents.
        TextView title = (TextView) view.findViewById(R.id.toggle_panel_2_txt);

        if (appSettings.getBoolean("panel_state_2", false)) {
            appSettings.put("panel_state_2", false);
        } else {
            appSettings.put("panel_state_2", true);
        }

        if (panel.getVisibility() == View.GONE) {
            panel.setVisibility(View.VISIBLE);
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0);
        } else {
            panel.setVisibility(View.GONE);
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        }

    }

    public void togglePanel3(View view) {

        LinearLayout panel = (LinearLayout) findViewById(R.id.panel_3);
        // Same steps as togglePanel2, for panel_3 and the panel_state_3 key.
        TextView title = (TextView) view.findViewById(R.id.toggle_panel_3_txt);

        if (appSettings.getBoolean("panel_state_3", false)) {
            appSettings.put("panel_state_3", false);
        } else {
            appSettings.put("panel_state_3", true);
        }

        if (panel.getVisibility() == View.GONE) {
            panel.setVisibility(View.VISIBLE);
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0);
        } else {
            panel.setVisibility(View.GONE);
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        }

    }

    public void togglePanel4(View view) {

        LinearLayout panel = (LinearLayout) findViewById(R.id.panel_4);
        // Same steps as togglePanel2, for panel_4 and the panel_state_4 key.
        TextView title = (TextView) view.findViewById(R.id.toggle_panel_4_txt);

        if (appSettings.getBoolean("panel_state_4", false)) {
            appSettings.put("panel_state_4", false);
        } else {
            appSettings.put("panel_state_4", true);
        }

        if (panel.getVisibility() == View.GONE) {
            panel.setVisibility(View.VISIBLE);
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0);
        } else {
            panel.setVisibility(View.GONE);
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        }

    }

    // FAQ button clicked
    public void buttonFAQ(View view) {

        // ACTION_VIEW on a web address opens the help page in whatever app handles such links.
        Uri uri = Uri.parse("http://support.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

    }

    // Contact button clicked
    public void buttonContact(View view) {

        Integer crashed = 0;

        // run conditions
        int running = 0;
        // running and disclaimerFlag turn booleans into 0 or 1 for the diagnostic line.
        if (isNotificationServiceRunning()) {
            running = 1;
        }
        crashed = notificationServiceCrashCount();

        // disclaimer condition
        int disclaimerFlag = 0;
        if(appSettings.getBoolean("disclaimer_agree", false)){
            disclaimerFlag = 1;
        }

        // The body carries the app id, version, platform release and a compact status code. For a
        // running service with no crashes and the disclaimer agreed, the code reads
        // db.r.1.c.0.da.1.
        String sysInfo =
                "App: io.newimage.bitticker"
                        + "\nApp Version: 2.0.2"
                        + "\nAndroid Version: " + Build.VERSION.RELEASE
                        + "\ndb.r." + running + ".c." + crashed + ".da." + disclaimerFlag
                        + "\n\n";

        // The subject and body are placed straight into the mailto URI as text, so ACTION_VIEW
        // lets a mail app open a prefilled message.
        Uri uri = Uri.parse("mailto:contact@support.example?subject=bitTicker \u2013 In app enquiry&body=" + sysInfo);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

    }

    // Launch into fitbit
    public void butonLaunchIntoFitbit(View view) {

        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and the else branch reports this with a toast.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.fitbit.FitbitMobile");
        if (launchIntent != null) {
            context.startActivity(launchIntent);//null pointer check in case package name was not found
        } else {
            Toast.makeText(context, "The Fitbit app is not installed!", Toast.LENGTH_SHORT).show();
        }

    }

}
