/*
 * Robolectric tests for NotificationListener. Each test posts a StatusBarNotification straight to
 * onNotificationPosted and reads what the service forwards as notification 1212, whose info text
 * carries the one-line message. Global settings in AppPreferences control stream or queue, mute,
 * screen-off, priority and downtime. Per-app settings in ListenPreferences control filters,
 * display mode and length limits. Time moves forward by idling the paused main looper, and
 * downtime tests shift the default time zone, which is restored after each test.
 */
package io.newimage.bitticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import net.grandcentrix.tray.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    private static final String PKG = "com.example.chat";
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since SUNDAY is 1.
     */
    private static final String[] DAYS = {"sundays", "mondays", "tuesdays", "wednesdays",
            "thursdays", "fridays", "saturdays"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences appSettings = new AppPreferences(app);
    private final ListenPreferences listenSettings = new ListenPreferences(app);
    private final TimeZone zone = TimeZone.getDefault();
    private NotificationListener service;

    @Before
    public void setUp() {
        ListenManagementTest.install(PKG, "Chat");
        listenSettings.put(PKG, true);
        appSettings.put("settings_qorstream", 0); // stream unless a test asks for the queue
        // The service is created but not bound; tests call its callback directly.
        service = Robolectric.buildService(NotificationListener.class).create().get();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private Notification.Builder note(String title, String text) {
        return new Notification.Builder(app).setSmallIcon(R.drawable.ic_stat_note_icon)
                .setContentTitle(title).setContentText(text);
    }

    private void post(String pkg, Notification.Builder builder) {
        // Each post uses id 1, no tag and the current time, passing the package as both package
        // and op package.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0,
                builder.build(), Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private void post(Notification.Builder builder) {
        post(PKG, builder);
    }

    private Notification forwardedNote() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets work the service posted to the main looper run before notification
        // 1212 is read.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1212);
    }

    /** The message shown by notification 1212, or null when none is shown. */
    private String forwarded() {
        Notification n = forwardedNote();
        // The message is read from EXTRA_INFO_TEXT; a missing notification gives null instead of
        // throwing.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString();
    }

    private String forwardOnce(Notification.Builder builder) {
        post(builder);
        String message = forwarded();
        // The message is read first. Waiting 31 s afterwards lets the 30 s cancel fire, so the
        // next call starts with nothing shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        return message;
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Moves the default time zone so that the local clock now shows the given hour; returns the weekday. */
    private int localHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a whole-hour offset in -12..+11 so the local hour equals the target. For example,
        // target 12 at UTC hour 20 gives floorMod(4, 24) - 12 = -8, so UTC-8 shows 12. Minutes are
        // unchanged.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        // The weekday comes from the local date, which can differ from the UTC date after the
        // shift.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    private void downtime(int start, int end, int day) {
        appSettings.put("settings_downtimestart", start);
        appSettings.put("settings_downtimeend", end);
        // day is a Calendar weekday from 1 to 7, mapped to its per-day flag key.
        appSettings.put("settings_downtime" + DAYS[day - 1], true);
    }

    @Test
    public void monitoredNotificationIsForwardedAsOneLineAndCancelledAfter30s() {
        // A send priority of -1 is copied onto the forwarded notification.
        appSettings.put("settings_sendp", -1);
        post(note("Bob", "Lunch?"));
        Notification n = forwardedNote();
        assertEquals("Bob : Lunch?", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals(-1, n.priority);
        assertEquals(R.layout.note_none, n.contentView.getLayoutId());
        advance(29);
        assertEquals("Bob : Lunch?", forwarded());
        advance(1);
        assertNull(forwarded());
    }

    @Test
    public void queueSpacesMessagesByTheGapAfterTheFirstDelay() {
        appSettings.put("settings_qorstream", 1);
        // The first message is held back (nothing at once) and shown by 2 s. With a gap value of
        // 4, the second appears 15 s after the first: still absent at 16 s, shown at 17 s.
        appSettings.put("settings_qdelay_val", 2);
        appSettings.put("settings_qgap_val", 4);
        post(note("A", "1"));
        post(note("B", "2"));
        assertNull(forwarded());
        advance(2);
        assertEquals("A : 1", forwarded());
        advance(14);
        assertEquals("A : 1", forwarded());
        advance(1);
        assertEquals("B : 2", forwarded());
    }

    @Test
    public void streamSendsEachAtOnce() {
        post(note("A", "1"));
        assertEquals("A : 1", forwarded());
        post(note("B", "2"));
        assertEquals("B : 2", forwarded());
    }

    @Test
    public void fullQueueDropsAndEmptiedQueueStartsAfresh() {
        appSettings.put("settings_qorstream", 1);
        appSettings.put("settings_qmax_val", 0); // at most 2 waiting
        post(note("A", "1"));
        post(note("B", "2"));
        post(note("C", "3"));
        // With no delay set, the first message is shown at once and the next follows 11 s later.
        assertEquals("A : 1", forwarded());
        advance(11);
        assertEquals("B : 2", forwarded());
        advance(11);
        assertEquals("B : 2", forwarded()); // C was dropped
        advance(11);
        post(note("D", "4")); // queue is empty again: sent at once, not after a gap
        assertEquals("D : 4", forwarded());
    }

    @Test
    public void muteNotMonitoredAndOwnPackageAreNotForwarded() {
        // Not marked monitored, so it is dropped.
        post("com.example.other", note("X", "y"));
        assertNull(forwarded());
        // Even when marked monitored, the app's own package is never forwarded.
        listenSettings.put(app.getPackageName(), true);
        post(app.getPackageName(), note("X", "y"));
        assertNull(forwarded());
        appSettings.put("settings_muted", true);
        post(note("X", "y"));
        assertNull(forwarded());
    }

    @Test
    public void screenOffOnlyForwardsOnlyWhileTheScreenIsOff() {
        appSettings.put("settings_screenoffonly", true);
        // Interactive means the screen is on, so with screen-off-only set this note is dropped.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        post(note("X", "on"));
        assertNull(forwarded());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        post(note("X", "off"));
        assertEquals("X : off", forwarded());
    }

    @Test
    public void priorityFilters() {
        // By default LOW is dropped and HIGH passes. showpall lets MIN through, and showpmax false
        // blocks MAX even with showpall on.
        assertNull(forwardOnce(note("X", "low").setPriority(Notification.PRIORITY_LOW)));
        assertEquals("X : high", forwardOnce(note("X", "high").setPriority(Notification.PRIORITY_HIGH)));
        appSettings.put("settings_showpall", true);
        assertEquals("X : min", forwardOnce(note("X", "min").setPriority(Notification.PRIORITY_MIN)));
        appSettings.put("settings_showpmax", false);
        assertNull(forwardOnce(note("X", "max").setPriority(Notification.PRIORITY_MAX)));
    }

    @Test
    public void headerOngoingAndProgressBlockersDropOnlyWhenOn() {
        // A group summary is forwarded until the per-app group-header filter is turned on.
        Notification.Builder header = note("X", "header").setGroup("g").setGroupSummary(true);
        assertEquals("X : header", forwardOnce(header));
        listenSettings.put(PKG + ".setting.filter.groupheaders", true);
        assertNull(forwardOnce(header));

        listenSettings.put(PKG + ".setting.filter.ongoing", true);
        assertNull(forwardOnce(note("X", "ongoing").setOngoing(true)));

        listenSettings.put(PKG + ".setting.filter.progress", true);
        // The progress filter drops a note with a progress bar, while a plain note still passes
        // with every filter on.
        assertNull(forwardOnce(note("X", "busy").setProgress(100, 40, false)));
        assertEquals("X : plain", forwardOnce(note("X", "plain")));
    }

    @Test
    public void ageBlockerDropsNotificationsOlderThanTheSetting() {
        long now = System.currentTimeMillis();
        listenSettings.put(PKG + ".setting.filter.age", true);
        assertEquals("X : new", forwardOnce(note("X", "new").setWhen(now)));
        // At the default limit, a note stamped one minute ago is dropped by the age filter.
        assertNull(forwardOnce(note("X", "old").setWhen(now - 60_000)));
        listenSettings.put(PKG + ".setting.filter.age.val", 60); // 70 s
        assertEquals("X : old", forwardOnce(note("X", "old").setWhen(now - 60_000)));
    }

    @Test
    public void downtimeWithinADayHoldsOnlyOnItsWeekdays() {
        // Local noon. Start 1000 and end 1400 are read as 10:00 to 14:00, since a 1300 start lets
        // the note through below.
        int today = localHour(12);
        appSettings.put("settings_downtimestart", 1000);
        appSettings.put("settings_downtimeend", 1400);
        // Times alone do nothing until a weekday flag is also set.
        assertEquals("X : free", forwardOnce(note("X", "free")));
        appSettings.put("settings_downtime" + DAYS[today % 7], true); // tomorrow only
        assertEquals("X : free", forwardOnce(note("X", "free")));
        downtime(1000, 1400, today);
        assertNull(forwardOnce(note("X", "held")));
        downtime(1300, 1400, today);
        assertEquals("X : later", forwardOnce(note("X", "later")));
    }

    @Test
    public void downtimeOverMidnightUsesTodayInTheEveningAndYesterdayInTheMorning() {
        int today = localHour(23);
        // 22:00 to 06:00 crosses midnight; at 23:00 today's flag holds the note.
        downtime(2200, 600, today);
        assertNull(forwardOnce(note("X", "evening")));

        // Today's flag is cleared before the clock moves, so it cannot leak into the morning
        // check.
        appSettings.put("settings_downtime" + DAYS[today - 1], false);
        today = localHour(3);
        downtime(2200, 600, today); // today's flag does not cover the morning
        assertEquals("X : morning", forwardOnce(note("X", "morning")));
        // (today + 5) % 7 is yesterday's index; for example, Monday is 2, giving index 0, which is
        // sundays.
        appSettings.put("settings_downtime" + DAYS[(today + 5) % 7], true); // yesterday
        assertNull(forwardOnce(note("X", "morning")));
    }

    @Test
    public void downtimeAllDaysAndUnsetTimes() {
        localHour(12);
        // The all-days flag holds notes only once start and end are set; with them unset the note
        // passes.
        appSettings.put("settings_downtimeall", true);
        assertEquals("X : unset", forwardOnce(note("X", "unset")));
        appSettings.put("settings_downtimestart", 1000);
        appSettings.put("settings_downtimeend", 1400);
        assertNull(forwardOnce(note("X", "held")));
    }

    @Test
    public void displayModes() {
        String key = PKG + ".setting.display";
        listenSettings.put(key, 1);
        // Mode 1 puts the text before the title and mode 4 shows only the app name.
        assertEquals("Lunch? : Bob", forwardOnce(note("Bob", "Lunch?")));
        listenSettings.put(key, 4);
        assertEquals("Chat", forwardOnce(note("Bob", "Lunch?")));
        listenSettings.put(key, 3);
        // Mode 3 gives a warning message and resets the stored mode to 0. Mode 0 with a null title
        // shows a placeholder in its place.
        assertEquals("[!][Chat please change display setting for this app]", forwardOnce(note("Bob", "Lunch?")));
        assertEquals(0, listenSettings.getInt(key, -1));
        assertEquals("[!][Chat.Title] : Lunch?", forwardOnce(note(null, "Lunch?")));
    }

    @Test
    public void customTextReplacesEveryVariable() {
        listenSettings.put(PKG + ".setting.display", 6);
        listenSettings.put(PKG + ".setting.display.customtext",
                "%APPNAME: %TITLE %TEXT %TEXT|%SUBTEXT|%INFOTEXT|%TICKERTEXT|%WHEN");
        String message = forwardOnce(note("Bob", "hi").setSubText("work").setTicker("tick"));
        // Every variable is replaced, including repeated ones. %WHEN is a clock time with AM or
        // PM, and an absent info text gets a placeholder.
        assertTrue(message, message.matches(
                "Chat: Bob hi hi\\|work\\|\\[!]\\[Chat.Info]\\|tick\\|\\d\\d:\\d\\d(AM|PM|am|pm)"));
        listenSettings.put(PKG + ".setting.display.customtext", "%TITLE says %TEXT");
        // Variables inside the note's own text stay as they are, so replacement is not applied
        // again to inserted text.
        assertEquals("Tips says Type %TEXT or %TITLE", forwardOnce(note("Tips", "Type %TEXT or %TITLE")));
        listenSettings.put(PKG + ".setting.display.customtext", "");
        // Empty custom text gives a warning that names the app.
        assertEquals("[!][custom text missing - Chat]", forwardOnce(note("Bob", "hi")));
    }

    @Test
    public void lengthLimitsCutAt100AndNewlines() {
        listenSettings.put(PKG + ".setting.display.title.val", 4); // cut at 9 characters, then trimmed
        // "Good day everyone" cut to 9 characters is "Good day " and trimming drops the space.
        assertEquals("Good day : Hello", forwardOnce(note("Good day everyone", "Hello")));
        listenSettings.put(PKG + ".setting.display.title.val", -1);
        String longText = new String(new char[150]).replace('\0', 'x');
        // Text of 150 characters is cut to 100, and a newline is replaced by a space.
        assertEquals(100, forwardOnce(note("T", longText)).length());
        assertEquals("T : one two", forwardOnce(note("T", "one\ntwo")));
    }
}
