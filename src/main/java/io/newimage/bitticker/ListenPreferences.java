/*
 * Tray-backed preference store named listenPreferences, version 1, holding each app's listen flag
 * keyed by package name.
 */
package io.newimage.bitticker;

import android.content.Context;

import net.grandcentrix.tray.TrayPreferences;

public class ListenPreferences extends TrayPreferences {

    private final static int VERSION = 1;

    public ListenPreferences(Context context) {
        super(context, "listenPreferences", VERSION);
    }
}
