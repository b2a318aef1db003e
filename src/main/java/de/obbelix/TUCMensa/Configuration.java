/*
 * Gives typed access to the SharedPreferences keys offset, preiskat, mensa and viewmode, each
 * stored as a string. Getters parse on every call, with defaults of 0 hours, price category s,
 * Mensa rh and image mode. Setters write the enum name and save with apply, which returns before
 * the write reaches disk.
 */
package de.obbelix.TUCMensa;

import android.content.SharedPreferences;

public class Configuration {
    private final SharedPreferences settings;

    public Configuration(SharedPreferences sp) {
        settings = sp;
    }

    public Integer getOffset() {
        return Integer.parseInt(settings.getString("offset", "0"));
    }

    public PriceCategory getPriceCat() {
        return PriceCategory.valueOf(settings.getString("preiskat", "s"));
    }

    public Mensa getMensa() {
        return Mensa.valueOf(settings.getString("mensa", "rh"));
    }

    public void setMensa(Mensa m) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("mensa", m.toString());
        editor.apply();
    }

    public ViewMode getViewMode() {
        return ViewMode.valueOf(settings.getString("viewmode", "image"));
    }

    public void setViewMode(ViewMode v) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("viewmode", v.toString());
        editor.apply();
    }
}
