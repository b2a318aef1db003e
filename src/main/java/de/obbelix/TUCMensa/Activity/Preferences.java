/*
 * Shows the settings screen from the preferences XML and keeps the summaries of the offset and
 * price category entries in line with their current values. Summaries are filled once on creation
 * and then updated by onSharedPreferenceChanged, which fires only while the listener is
 * registered, between onResume and onPause.
 */
package de.obbelix.TUCMensa.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import de.obbelix.TUCMensa.PriceCategory;
import de.obbelix.TUCMensa.R;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        ListPreference offsetPref = (ListPreference) getPreferenceScreen().findPreference("offset");
        // The summary is the chosen entry's label followed by a unit text.
        CharSequence offsetSummary = offsetPref.getEntry() + " " + getResources().getText(R.string.activity_pref_offset_text);
        offsetPref.setSummary(offsetSummary);

        ListPreference priceCatPref = (ListPreference) getPreferenceScreen().findPreference("preiskat");
        priceCatPref.setSummary(priceCatPref.getEntry());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("offset")) {
            Preference offsetPref = findPreference(key);
            // The stored value is a string; a missing key parses the default "0".
            Integer offsetValue = Integer.parseInt(sharedPreferences.getString(key, "0"));
            CharSequence offsetSummary = offsetValue + " " + getResources().getText(R.string.activity_pref_offset_text);
            offsetPref.setSummary(offsetSummary);
        }

        if (key.equals("preiskat")) {
            Preference priceCatPref = findPreference(key);
            // Label taken from Preise at the category's ordinal; the default "s" gives index 0.
            CharSequence priceCatSummary = getResources().getStringArray(R.array.Preise)[PriceCategory.valueOf(sharedPreferences.getString(key, "s")).ordinal()];
            priceCatPref.setSummary(priceCatSummary);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
