/*
 * Checks that the Preferences screen shows the chosen price category and offset as summaries, and
 * that Main, resumed afterwards, reloads with them. Switching the category to g brings the guest
 * price, and a 24-hour offset brings the meal written for that day. Both activities are moved
 * through their lifecycles by hand, so Main resumes only after each change is saved.
 */
package de.obbelix.TUCMensa;

import android.preference.ListPreference;
import android.widget.TextView;

import de.obbelix.TUCMensa.Activity.Main;
import de.obbelix.TUCMensa.Activity.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends PlanServerTestBase {
    /**
     * True once Main shows exactly that name and that price text.
     */
    private static boolean shows(Main main, String name, String price) {
        return ((TextView) main.findViewById(R.id.TextViewEssenName)).getText().toString().equals(name)
                && ((TextView) main.findViewById(R.id.TextViewPreis)).getText().toString().equals(price);
    }

    @Test
    public void summariesFollowChangesAndMainReloadsOnResume() throws Exception {
        day(RH, servingDay(0), meal(1, "Suppe", "Heute", "1.50", "2.50", "3.50"));
        // A plan for the serving day 24 hours from now, the day that an offset of 24 reaches.
        day(RH, new ValidDate(24), meal(2, "Braten", "Morgen", "4.00", "5.00", "6.00"));
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        await(() -> shows(main.get(), "Suppe", "1.50 €"));

        main.pause().stop();
        ActivityController<Preferences> prefs = Robolectric.buildActivity(Preferences.class).setup();
        ListPreference offset = (ListPreference) prefs.get().findPreference("offset");
        ListPreference priceCat = (ListPreference) prefs.get().findPreference("preiskat");
        assertEquals("0 Stunden", offset.getSummary().toString());
        assertEquals("Studierende", priceCat.getSummary().toString());
        // Value g is the guest category, whose summary reads Gäste.
        priceCat.setValue("g");
        assertEquals("Gäste", priceCat.getSummary().toString());
        prefs.pause();
        // Main restarts and resumes as on returning from Preferences, and must re-read the
        // category to show the guest price 3.50 €.
        main.restart().resume();
        await(() -> shows(main.get(), "Suppe", "3.50 €"));

        main.pause();
        prefs.resume();
        offset.setValue("24");
        assertEquals("24 Stunden", offset.getSummary().toString());
        prefs.pause().stop().destroy();
        main.resume();
        // The offset moves the shown day to the one written with ValidDate(24), still at the guest
        // price.
        await(() -> shows(main.get(), "Braten", "6.00 €"));
    }
}
