/*
 * Stand-in for the Tray library's AppPreferences, which no registry here serves: the app-wide
 * settings, kept in a module of their own (see TrayPreferences).
 */
package net.grandcentrix.tray;

import android.content.Context;

public class AppPreferences extends TrayPreferences {

    public AppPreferences(Context context) {
        super(context, "appPreferences", 1);
    }
}
