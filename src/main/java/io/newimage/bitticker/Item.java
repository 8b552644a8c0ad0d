package io.newimage.bitticker;

/**
 * One installed app in the app list: its package name, its readable name and whether it was
 * monitored when the list was built.
 */
public class Item {

    public String pkgName;
    public String appName;
    public boolean isOn;

    public Item(String pkgName, String appName, boolean isOn) {
        this.pkgName = pkgName;
        this.appName = appName;
        this.isOn = isOn;
    }
}
