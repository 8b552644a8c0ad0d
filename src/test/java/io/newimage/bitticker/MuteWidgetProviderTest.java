/*
 * Robolectric tests for the home-screen mute widget. Tapping its button flips the stored
 * "settings_muted" flag and switches its eye icon. The settings screen's mute switch also
 * refreshes the widget. The custom shadow sends provider-wide updates to each widget of the
 * provider, so the rendered view can be read back by widget id.
 */
package io.newimage.bitticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MuteWidgetProviderTest.UpdateByProvider.class)
public class MuteWidgetProviderTest {

    /**
     * Robolectric hands updateAppWidget(ComponentName, RemoteViews) to a widget service that it
     * does not have; this applies the views to each widget of that provider, as Android does.
     */
    @Implements(AppWidgetManager.class)
    public static class UpdateByProvider extends ShadowAppWidgetManager {
        @RealObject
        private AppWidgetManager manager;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up every widget id of the provider and updates them through the per-id method,
            // which the base shadow renders.
            manager.updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences appSettings = new AppPreferences(app);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private int eye(int widgetId) {
        // Widget updates and click broadcasts run on the main looper, so it is idled before the
        // rendered icon is read.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView button = widgets.getViewFor(widgetId).findViewById(R.id.mute_button);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapFlipsMuteAndTheEyeAndRefreshFollowsTheSettingsScreen() {
        appSettings.put("settings_muted", true);
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // as a home screen that rebuilds on update
        int id = widgets.createWidget(MuteWidgetProvider.class, R.layout.mute_widget_layout);
        // Muted is stored before the widget is created, so the first render shows the closed eye.
        assertEquals(R.drawable.ic_bitticker_eye_closed, eye(id));

        // A tap flips the stored flag and redraws the icon to match; a second tap flips both back.
        widgets.getViewFor(id).findViewById(R.id.mute_button).performClick();
        assertEquals(R.drawable.ic_bitticker_eye_open, eye(id));
        assertFalse(appSettings.getBoolean("settings_muted", true));
        widgets.getViewFor(id).findViewById(R.id.mute_button).performClick();
        assertEquals(R.drawable.ic_bitticker_eye_closed, eye(id));
        assertTrue(appSettings.getBoolean("settings_muted", false));

        SettingsManagement settings = Robolectric.buildActivity(SettingsManagement.class).setup().get();
        // Unmuting from the settings screen also redraws the widget with the open eye. The next
        // widget tap starts from the stored value and mutes again.
        settings.findViewById(R.id.switch_mute).performClick();
        assertFalse(appSettings.getBoolean("settings_muted", true));
        assertEquals(R.drawable.ic_bitticker_eye_open, eye(id));
        widgets.getViewFor(id).findViewById(R.id.mute_button).performClick();
        assertEquals(R.drawable.ic_bitticker_eye_closed, eye(id));
    }
}
