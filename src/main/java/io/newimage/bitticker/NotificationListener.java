/*
 * Forwards chosen apps' notifications as this app's own short, secret, locally posted
 * notifications, whose content info carries a one-line summary. onNotificationPosted checks the
 * sender against per-package settings in ListenPreferences and global limits in AppPreferences
 * (mute, screen-off-only, weekly downtime, queue size). It then applies per-app filters and builds
 * a message of at most 100 characters from the source notification's extras. In queue mode it
 * spaces messages apart using the shared fields Q and runnableTimePosted; in stream mode it posts
 * at once. processNotification runs on notificationHandler to post the message under one fixed id,
 * and notificationDismiss cancels it 30 seconds later.
 */
package io.newimage.bitticker;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.grandcentrix.tray.AppPreferences;

/**
 * Notification Listener
 */

public class NotificationListener extends NotificationListenerService {

    // Listener Settings helper
    private ListenPreferences listenSettings;

    // Main App Settings Helper
    private AppPreferences appSettings;

    /**
     * Created in onCreate; every post and cancel in this class goes through it.
     */
    private NotificationManagerCompat notificationManager;

    /**
     * Runs the processNotification and Qdec runnables at SystemClock.uptimeMillis-based times,
     * which is why all scheduling arithmetic below uses uptime, not wall-clock time.
     */
    private Handler notificationHandler = new Handler();

    /**
     * Kept separate from notificationHandler so processNotification can clear pending dismissals
     * with removeCallbacksAndMessages(null) without dropping queued messages or Qdec decrements.
     */
    private Handler notificationDismissHandler = new Handler();


    /**
     * Uptime at which the most recently queued message is due; the next queued message is
     * scheduled one gap after it while Q is above zero.
     */
    private long runnableTimePosted;
    /**
     * Read from settings on each accepted notification and applied when processNotification runs,
     * so a message uses the value from the latest accepted notification, not necessarily its own.
     */
    private int sendP;

    /**
     * One fixed id for every forwarded message, so each new post replaces the previous one and a
     * single cancel removes whichever is showing.
     */
    private int noteID = 1212;

    /**
     * Count of queued messages whose display gap has not yet elapsed: incremented when one is
     * scheduled, decremented by Qdec one gap after its post time. It is compared against the queue
     * limit before anything else is built.
     */
    private int Q = 0;

    /**
     * Keep the service sticky
     *
     * @param intent  Intent
     * @param flags   int
     * @param startId int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is ignored.
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The settings helpers and manager must exist before the first onNotificationPosted call,
        // which uses all three.
        notificationManager = NotificationManagerCompat.from(getApplicationContext());
        appSettings = new AppPreferences(getApplicationContext());
        listenSettings = new ListenPreferences(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Note Is Posted
     *
     * @param sbn StatusBarNotification
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // The package name is both the on/off key in listenSettings and the prefix of every
        // per-app setting key built further down.
        String notificationPkg = sbn.getPackageName();
        boolean senderIsWanted;

        // PACKAGE SENDING IS ON LIST ? //
        senderIsWanted = listenSettings.getBoolean(notificationPkg, false);

        // Packages never enabled read as false and are ignored entirely.
        if (senderIsWanted) {

            // GET LOCATION IN QUEUE //
            // Account empty queue/full stack and timing issues
            int Qmax = appSettings.getInt("settings_qmax_val", 3) + 2;
            boolean maxQSizeReached = false;
            if (Q >= Qmax) {
                maxQSizeReached = true;
            }

            // MUTE ON ? //
            boolean settingMuted = appSettings.getBoolean("settings_muted", false);

            // SCREEN OFF ONLY ON? //
            boolean settingScreenOffOnlyAbort = false;
            // When this setting is on and the screen is currently on, the notification is dropped
            // rather than deferred.
            boolean settingScreenOffOnly = appSettings.getBoolean("settings_screenoffonly", false);
            PowerManager pow = (PowerManager) getSystemService(POWER_SERVICE);
            if (settingScreenOffOnly && pow.isScreenOn()) {
                settingScreenOffOnlyAbort = true;
            }

            // DOWNTIME ON ? //
            boolean downtimeActive = false;
            int downtimeStart = appSettings.getInt("settings_downtimestart", 0);
            int downtimeEnd = appSettings.getInt("settings_downtimeend", 0);
            // Times are stored as integers; a value of 0 for either end, or equal ends, means
            // downtime is off.
            if (downtimeEnd != 0 && downtimeStart != 0 && downtimeEnd != downtimeStart) { // downtime set

                // TIME ?
                Calendar nowCal = Calendar.getInstance();
                int nowDay = nowCal.get(Calendar.DAY_OF_WEEK);
                int nowHour = nowCal.get(Calendar.HOUR_OF_DAY);
                int nowMinute = nowCal.get(Calendar.MINUTE);
                // Builds an HHmm integer on the same scale as the stored bounds, e.g. 21:05
                // becomes 2105 and 07:30 becomes 730.
                String nowString = String.format("%02d", nowHour) + String.format("%02d", nowMinute);
                int nowTime = Integer.parseInt(nowString);

                boolean downtimeAll = appSettings.getBoolean("settings_downtimeall", false);
                boolean todayActive;
                boolean yesterdayActive;

                // Each day has its own flag; the previous day's flag is also read because an
                // overnight window that started yesterday can still be running this morning.
                switch (nowDay) {
                    case Calendar.SUNDAY:
                        todayActive = appSettings.getBoolean("settings_downtimesundays", false);
                        yesterdayActive = appSettings.getBoolean("settings_downtimesaturdays", false);
                        break;
                    case Calendar.MONDAY:
                        todayActive = appSettings.getBoolean("settings_downtimemondays", false);
                        yesterdayActive = appSettings.getBoolean("settings_downtimesundays", false);
                        break;
                    case Calendar.TUESDAY:
                        todayActive = appSettings.getBoolean("settings_downtimetuesdays", false);
                        yesterdayActive = appSettings.getBoolean("settings_downtimemondays", false);
                        break;
                    case Calendar.WEDNESDAY:
                        todayActive = appSettings.getBoolean("settings_downtimewednesdays", false);
                        yesterdayActive = appSettings.getBoolean("settings_downtimetuesdays", false);
                        break;
                    case Calendar.THURSDAY:
                        todayActive = appSettings.getBoolean("settings_downtimethursdays", false);
                        yesterdayActive = appSettings.getBoolean("settings_downtimewednesdays", false);
                        break;
                    case Calendar.FRIDAY:
                        todayActive = appSettings.getBoolean("settings_downtimefridays", false);
                        yesterdayActive = appSettings.getBoolean("settings_downtimethursdays", false);
                        break;
                    case Calendar.SATURDAY:
                        todayActive = appSettings.getBoolean("settings_downtimesaturdays", false);
                        yesterdayActive = appSettings.getBoolean("settings_downtimefridays", false);
                        break;
                    default:
                        todayActive = false;
                        yesterdayActive = false;
                        break;
                }
                // Overnight example: start 2200, end 600. At 2300 the window counts if today's
                // flag (or the all-days flag) is set; at 0500 it counts if yesterday's flag is
                // set, since that window began the evening before.
                if (downtimeStart > downtimeEnd) { // downtime spans overnight
                    if (todayActive || downtimeAll) {
                        if (nowTime > downtimeStart) {
                            downtimeActive = true;
                        }
                    }
                    // Both checks can hold in one evaluation, and either alone is enough to set
                    // downtimeActive.
                    if (yesterdayActive || downtimeAll) { // still inside the block that started yesterday
                        if (nowTime < downtimeEnd) {
                            downtimeActive = true;
                        }
                    }
                } else { // downtime does not span overnight
                    // Same-day example: start 1200, end 1400 blocks 1201 through 1359; both
                    // comparisons are strict, so the exact start and end minutes are outside.
                    if (todayActive || downtimeAll) {
                        if (nowTime > downtimeStart) {
                            if (nowTime < downtimeEnd) {
                                downtimeActive = true;
                            }
                        }
                    }
                }
            }
            // Any one of these global conditions drops the notification before any per-app
            // settings are read.
            if (!settingMuted && !downtimeActive && !settingScreenOffOnlyAbort && !maxQSizeReached) { // LIMITS NOT REACHED CARRY ON //

                // CONSTRUCT A PROPER MESSAGE STRING FOR THE FITBIT //

                // FILTER BY TIME //
                long noteWhen = sbn.getNotification().when;

                // GATHER USER SETTINGS //
                // Priority Settings
                boolean settingShowPMax = appSettings.getBoolean("settings_showpmax", true);
                boolean settingShowPHigh = appSettings.getBoolean("settings_showphigh", true);
                boolean settingShowPDefault = appSettings.getBoolean("settings_showpdefault", true);
                boolean settingShowPAll = appSettings.getBoolean("settings_showpall", false);
                // Stored in a field because the runnable that posts the message reads it later.
                sendP = appSettings.getInt("settings_sendp", 2); // priority of the forwarded notification


                // PRIORITY TESTS //
                boolean priorityReceiverPass = false;
                // Each priority value from -2 to 2 is matched by its string form against one show
                // setting; -2 and -1 share the show-all setting, and any other value leaves
                // priorityReceiverPass false.
                Integer notePriority = sbn.getNotification().priority; // get notification priority

                if (notePriority.toString().equals("-2") && settingShowPAll) {
                    // notification is Min
                    priorityReceiverPass = true;
                }
                if (notePriority.toString().equals("-1") && settingShowPAll) {
                    priorityReceiverPass = true;
                }
                if (notePriority.toString().equals("0") && settingShowPDefault) {
                    priorityReceiverPass = true;
                }
                if (notePriority.toString().equals("1") && settingShowPHigh) {
                    priorityReceiverPass = true;
                }
                if (notePriority.toString().equals("2") && settingShowPMax) {
                    priorityReceiverPass = true;
                }

                // OUR OWN NOTIFICATIONS //
                boolean foundOurPkgAbort = false;
                // Messages posted by this app are themselves notifications and would reach this
                // listener again; matching our own package stops them from being forwarded in a
                // loop.
                String ourPkg = getPackageName();
                if (ourPkg.equals(notificationPkg)) {
                    foundOurPkgAbort = true;
                }

                /// CREATE SETTING KEY STRINGS BASED ON NOTIFICATION PKG ///
                String keyPrefix = notificationPkg;
                // Every per-app setting lives under the sender's package name, e.g.
                // "com.example.chat.setting.filter.age.val" for the age limit of that package.
                String displayKey = keyPrefix + ".setting.display";
                String customTextKey = displayKey + ".customtext";
                String groupheaderKey = keyPrefix + ".setting.filter.groupheaders";
                String ongoingKey = keyPrefix + ".setting.filter.ongoing";
                String progressKey = keyPrefix + ".setting.filter.progress";
                String ageKey = keyPrefix + ".setting.filter.age";
                String agevalKey = ageKey + ".val";
                String varlenTitleKey = displayKey + ".title.val";
                String varlenTextKey = displayKey + ".text.val";
                String varlenSubtextKey = displayKey + ".subtext.val";
                String varlenInfotextKey = displayKey + ".infotext.val";
                /// END OF SETTING KEY STRINGS ///

                // GROUP HEADERS //
                boolean userSettingHeadersOff = listenSettings.getBoolean(groupheaderKey, false);
                boolean headerPass = true;
                // user wants this group header blocked
                // group header note flag is in effect
                if (userSettingHeadersOff && (((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY))) {
                    // Only group summary notifications are blocked here; the individual children
                    // of the group still pass.
                    headerPass = false;
                }

                // ONGOING NOTIFICATIONS //
                boolean userSettingOngoingOff = listenSettings.getBoolean(ongoingKey, false);
                boolean ongoingPass = true;
                // user wants this blocked
                // app signals it is ongoing
                if (userSettingOngoingOff && (sbn.isOngoing())) {
                    // Ongoing notifications are blocked only when this app's setting is on.
                    ongoingPass = false;
                }

                // CATEGORY NOTIFICATION MUTE TEST
                boolean categoryPass = true;

                // PROGRESS NOTIFICATIONS
                boolean userSettingProgressOff = listenSettings.getBoolean(progressKey, false);
                boolean progressPass = true;
                if (userSettingProgressOff) {
                    // A missing progress extra reads as 0 and passes, and so does a progress of
                    // exactly 0; only a positive value is blocked.
                    int progressVal = sbn.getNotification().extras.getInt(Notification.EXTRA_PROGRESS);
                    if (progressVal > 0) {
                        progressPass = false;
                    }
                }


                // AGE //
                boolean userSettingAgeBlocker = listenSettings.getBoolean(ageKey, false);
                boolean agePass = true;
                // user wants age blocking
                if (userSettingAgeBlocker) {
                    // The stored value is an offset in seconds above a 10-second minimum, e.g. 20
                    // gives (20 + 10) * 1000 = 30000 ms, so a notification whose when is 45
                    // seconds old is dropped.
                    int userSettingSpamFilterAge = (listenSettings.getInt(agevalKey, 0) + 10) * 1000;
                    long nowEpoch = System.currentTimeMillis();
                    // only evaluate age if a real time was set on note to begin with, otherwise this filter is not used
                    if (noteWhen > 0) {
                        // A when in the future, or a note with no when (0), always passes this
                        // filter.
                        if (noteWhen < nowEpoch) {
                            long noteAge = nowEpoch - noteWhen;
                            if (noteAge > userSettingSpamFilterAge) {
                                //OFF
                                agePass = false;
                            }
                        }
                    }
                }

                // ALL THE FISH ARE PAST THE NETS //
                if (!foundOurPkgAbort && priorityReceiverPass && agePass && headerPass && categoryPass && ongoingPass && progressPass) {

                    // Kept as the fallback label if the sender's package cannot be found; it then
                    // appears inside every placeholder text below.
                    String appName = "ERROR UNKNOWN APP";
                    try {
                        // The label is read on each forwarded notification, not cached.
                        PackageManager packageManager = getApplicationContext().getPackageManager();
                        ApplicationInfo app = packageManager.getApplicationInfo(notificationPkg, 0);
                        appName = app.loadLabel(getPackageManager()).toString();
                    } catch (final PackageManager.NameNotFoundException e) {
                    }

                    Bundle noteBundle = sbn.getNotification().extras;

                    int userSettingLen;
                    String noteTitle;
                    // Each of the four extras is handled the same way: a stored length of -1 keeps
                    // the text whole, otherwise text longer than the setting plus 5 is cut to that
                    // many characters and trimmed, e.g. a setting of 15 keeps the first 20
                    // characters; a missing extra becomes a bracketed placeholder naming the app
                    // and field.
                    if (noteBundle.get("android.title") != null) {
                        userSettingLen = listenSettings.getInt(varlenTitleKey, -1);
                        // Title Length
                        String strGet = noteBundle.get("android.title").toString();
                        // The cut applies only when the text is longer than the limit, so text of
                        // exactly setting + 5 characters is left untouched.
                        if (userSettingLen != -1 && strGet.length() > userSettingLen + 5) {
                            noteTitle = strGet.substring(0, userSettingLen + 5).trim();
                        } else {
                            noteTitle = strGet;
                        }
                    } else {
                        noteTitle = "[!][" + appName + ".Title]";
                    }

                    String noteText;
                    if (noteBundle.get("android.text") != null) {
                        userSettingLen = listenSettings.getInt(varlenTextKey, -1);
                        // Text Length
                        String strGet = noteBundle.get("android.text").toString();
                        if (userSettingLen != -1 && strGet.length() > userSettingLen + 5) {
                            noteText = strGet.substring(0, userSettingLen + 5).trim();
                        } else {
                            noteText = strGet;
                        }

                    } else {
                        noteText = "[!][" + appName + ".Text]";
                    }


                    String noteSubText;
                    if (noteBundle.get("android.subText") != null) {
                        userSettingLen = listenSettings.getInt(varlenSubtextKey, -1);
                        // SubText Length
                        String strGet = noteBundle.get("android.subText").toString();
                        if (userSettingLen != -1 && strGet.length() > userSettingLen + 5) {
                            noteSubText = strGet.substring(0, userSettingLen + 5).trim();
                        } else {
                            noteSubText = strGet;
                        }
                    } else {
                        noteSubText = "[!][" + appName + ".SubText]";
                    }

                    String noteInfoText;
                    if (noteBundle.get("android.infoText") != null) {
                        userSettingLen = listenSettings.getInt(varlenInfotextKey, -1);
                        // Info Text Length
                        String strGet = noteBundle.get("android.infoText").toString();
                        if (userSettingLen != -1 && strGet.length() > userSettingLen + 5) {
                            noteInfoText = strGet.substring(0, userSettingLen + 5).trim();
                        } else {
                            noteInfoText = strGet;
                        }
                    } else {
                        noteInfoText = "[!][" + appName + ".Info]";
                    }

                    String noteTickerText;
                    // Ticker text has no length setting and is used whole.
                    if (sbn.getNotification().tickerText != null) {
                        noteTickerText = sbn.getNotification().tickerText.toString();
                    } else {
                        noteTickerText = "[!][" + appName + ".Ticker]";
                    }

                    /// DISPLAY SETTING ///
                    int settingDisplay = listenSettings.getInt(displayKey, 0);

                    /// FINAL TRANSLATION MESSAGE TO DISPLAY ///
                    StringBuilder message = new StringBuilder(300); // address up to 300 chars, will set to lower later

                    // The stored display mode picks the layout; values outside 0 to 6 fall to the
                    // default branch, which is the same title : text layout as mode 0.
                    switch (settingDisplay) {
                        case 0:// TITLE+TEXT
                            message.append(noteTitle);
                            message.append(" : ");
                            message.append(noteText);
                            break;
                        case 1:// TEXT+TITLE
                            message.append(noteText);
                            message.append(" : ");
                            message.append(noteTitle);
                            break;
                        case 2:// TITLE (only)
                            // Modes 2, 3 and 5 overwrite the stored mode with 0, so this
                            // notification carries a prompt to change the setting and the next one
                            // from the same app uses title : text.
                            listenSettings.put(displayKey, 0);
                            message.append("[!][");
                            message.append(appName);
                            message.append(" please change display setting for this app]");
                            break;
                        case 3:// TEXT (only)
                            listenSettings.put(displayKey, 0);
                            message.append("[!][");
                            message.append(appName);
                            message.append(" please change display setting for this app]");
                            break;
                        case 4:// APPNAME
                            message.append(appName);
                            break;
                        case 5:// TICKERTEXT
                            listenSettings.put(displayKey, 0);
                            message.append("[!][");
                            message.append(appName);
                            message.append(" please change display setting for this app]");
                            break;
                        case 6:// CUSTOM

                            // Used both when no custom text is stored and when the stored text is
                            // empty.
                            String noTextSet = "[!][custom text missing - " + appName + "]";
                            StringBuilder userCustom = new StringBuilder(300);
                            userCustom.append(listenSettings.getString(customTextKey, noTextSet));

                            // No text ?
                            if (userCustom.length() <= 0) {
                                // The builder is empty here, so appending is the same as setting
                                // the fallback text.
                                userCustom.append(noTextSet);
                            }

                            /// CUSTOM VARIABLES ///
                            /// [%TITLE %TEXT %SUBTEXT %INFOTEXT %TICKERTEXT %APPNAME %WHEN]
                            String[] userVars = {"%TITLE", "%TEXT", "%SUBTEXT", "%INFOTEXT", "%TICKERTEXT", "%APPNAME", "%WHEN"};

                            // Each placeholder is expanded with the values built above; a template
                            // such as "%APPNAME: %TITLE" from a chat app might become "Chat:
                            // Alice".
                            for (String var : userVars) {
                                String replaceVal;
                                int replacePos;
                                // ASSIGN VALUES
                                switch (var) {
                                    case "%TITLE":
                                        replaceVal = noteTitle;
                                        break;
                                    case "%TEXT":
                                        replaceVal = noteText;
                                        break;
                                    case "%SUBTEXT":
                                        replaceVal = noteSubText;
                                        break;
                                    case "%INFOTEXT":
                                        replaceVal = noteInfoText;
                                        break;
                                    case "%TICKERTEXT":
                                        replaceVal = noteTickerText;
                                        break;
                                    case "%APPNAME":
                                        replaceVal = appName;
                                        break;
                                    case "%WHEN":
                                        // Formats the source notification's when as a 12-hour time
                                        // with an AM/PM marker, e.g. 03:07PM, in the device
                                        // locale.
                                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mma");
                                        replaceVal = sdf.format(noteWhen);
                                        break;
                                    default:
                                        replaceVal = "";
                                }
                                int varLen = var.length();
                                // Every occurrence is replaced, one placeholder at a time in the
                                // array order. Text put in by one placeholder is therefore
                                // searched for the later ones, but not for the same one.
                                int searchFrom = 0;
                                while (userCustom.indexOf(var, searchFrom) != -1) {
                                    replacePos = userCustom.indexOf(var, searchFrom);
                                    userCustom.replace(replacePos, replacePos + varLen, replaceVal);
                                    searchFrom = replacePos + replaceVal.length();
                                }
                            }
                            message.append(userCustom);
                            break;
                        default:
                            if (noteTitle != null) {
                                message.append(noteTitle);
                            }
                            message.append(" : ");
                            if (noteText != null) {
                                message.append(noteText);
                            }
                            break;
                    }

                    int replacePos;

                    // Truncate the message to 100 characters
                    if (message.length() > 100) {
                        // The cut happens before newlines are replaced, so the final text is never
                        // longer than 100 characters.
                        message.setLength(100);
                    }

                    // Replace newlines with spaces
                    while (message.indexOf("\n") != -1) {
                        // Each newline becomes one space, which keeps the length unchanged while
                        // making the message a single line.
                        replacePos = message.indexOf("\n");
                        message.replace(replacePos, replacePos + 1, " ");
                    }


                    // 1 selects queue mode; any other value sends at once (stream mode).
                    int userSettingStreamOrQ = appSettings.getInt("settings_qorstream", 1); // Default Queue (1)

                    if (userSettingStreamOrQ == 1) { // Q Mode


                        // The gap between queued messages is an offset in seconds above an
                        // 11-second minimum, e.g. a stored 4 gives 15000 ms.
                        int screenTimeDelay = (appSettings.getInt("settings_qgap_val", 0) + 11) * 1000; // ms

                        long runnableScheduledPostTime;
                        // An empty queue starts a new run timed from now; otherwise the message is
                        // timed from the previous one so messages never overlap.
                        if (Q <= 0) {
                            // Queue is empty - setting up Fitbit Family

                            initFBNoteListenerSpoof();

                            // Initial delay before the first queued message
                            int userSettingsQdelay = appSettings.getInt("settings_qdelay_val", 0) * 1000; // post 1st notification delay in ms
                            // Example with delay 2 and gap 15000 ms: the first message is due at
                            // now + 2000, the second at now + 17000, the third at now + 32000.
                            runnableScheduledPostTime = SystemClock.uptimeMillis() + userSettingsQdelay; // now + postDelay

                        } else {

                            // Schedule after the previously queued message
                            runnableScheduledPostTime = runnableTimePosted + screenTimeDelay; // previous + gap

                        }

                        // Must be updated before the next notification arrives, since the
                        // following queued message is scheduled relative to this time.
                        runnableTimePosted = runnableScheduledPostTime;

                        // create processNotification Runnable to add to Handler and fire off
                        processNotification postNotificationAtTime = new processNotification(message, runnableScheduledPostTime);
                        // The Qdec runnable posted next frees this slot one gap after the message
                        // shows, so Q counts messages queued or still inside their gap.
                        notificationHandler.postAtTime(postNotificationAtTime, runnableScheduledPostTime);
                        // Handles Q Manipulation
                        notificationHandler.postAtTime(Qdec, runnableScheduledPostTime + screenTimeDelay);// Q-- after duration of screenTimeDelay
                        // Incremented only after scheduling, so the limit check at the top sees
                        // this message on the next call.
                        Q++;

                    } else { // Stream Mode

                        // add message to send stack/stream
                        long sendNow = SystemClock.uptimeMillis();
                        // In stream mode Q and runnableTimePosted are not touched, so the queue
                        // limit never applies here and each message replaces the previous one as
                        // soon as it runs.
                        processNotification postNotification = new processNotification(message, sendNow);
                        notificationHandler.postAtTime(postNotification, sendNow);

                    }


                }

            }

        }

    }

    /**
     * Notification removed
     *
     * @param sbn StatusBarNotification
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }


    /**
     * Posts a notification using the note_init layout under id 9090 and cancels it straight away,
     * before the first message of a new queue run is scheduled; its settings match those used by
     * processNotification except for the content and a maximum priority.
     */
    public void initFBNoteListenerSpoof() {

        // Post and immediately cancel an init notification before the queue starts

        RemoteViews noteTestView = new RemoteViews(getPackageName(), R.layout.note_init);

        Notification note = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_stat_note_icon)
                .setContentInfo("")
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setPriority(Notification.PRIORITY_MAX)
                .setLocalOnly(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContent(noteTestView)
                .build();

        // Uses its own id rather than noteID, so the cancel here cannot remove a forwarded message
        // that is showing.
        notificationManager.notify(9090, note);
        notificationManager.cancel(9090);
    }


    ///// RUNNABLES TO PASS TO HANDLER /////

    // Payload is just a string message already prepared for fitbit
    private class processNotification implements Runnable {
        /**
         * Holds the builder itself; the message is passed to the notification builder only when
         * run executes.
         */
        private StringBuilder message;
        private long timePosted;

        /**
         * In queue mode the time given is the scheduled post time, not the moment of construction,
         * so the 30-second dismissal is measured from when the message actually shows.
         */
        public processNotification(StringBuilder _message, long _timePosted) {
            message = _message;
            timePosted = _timePosted;
        }

        /**
         * Called on notificationHandler at its scheduled time.
         */
        @Override
        public void run() {

            // cancel any pending dismiss runnables
            notificationDismissHandler.removeCallbacksAndMessages(null);

            // The note_none layout is set as the notification's visible content, while the message
            // travels only as the content info.
            RemoteViews noteNoneView = new RemoteViews(getPackageName(), R.layout.note_none);

            Notification note = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_stat_note_icon)
                    .setContentInfo(message)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setPriority(sendP)
                    .setLocalOnly(true)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setContent(noteNoneView)
                    .build();

            // Reusing noteID replaces whatever forwarded message is still showing.
            notificationManager.notify(noteID, note);
            // Because pending dismissals were cleared first, an earlier message's dismissal cannot
            // remove this one early; e.g. message A at t schedules a cancel at t + 30000, then B
            // at t + 15000 drops it and schedules t + 45000.
            notificationDismissHandler.postAtTime(notificationDismiss, this.timePosted + 30000); // dismiss 30 seconds after posting

        }
    }


    // Dismiss an active Alert
    private Runnable notificationDismiss = new Runnable() {
        @Override
        public void run() {
            // Removes whichever forwarded message is currently showing under noteID.
            notificationManager.cancel(noteID);
        }
    };


    // Simply decrement the q val by one
    private Runnable Qdec = new Runnable() {
        @Override
        public void run() {
            // Posted once per queued message, one gap after that message's post time, which brings
            // Q back toward zero as the queue drains.
            Q--;
        }
    };

}
