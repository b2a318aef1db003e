/*
 * Checks Main's navigation drawer, its fragment choice and its cache cleanup under Robolectric.
 * The drawer lists six canteens and a settings row. A canteen row saves the choice and reloads the
 * meal fragment, and the listview menu item swaps between Meal and MealList and saves the view
 * mode. Destroying Main removes cache files older than 48 hours. config() reads back what Main
 * wrote to the default preferences.
 */
package de.obbelix.TUCMensa;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import de.obbelix.TUCMensa.Activity.Fragment.Meal;
import de.obbelix.TUCMensa.Activity.Fragment.MealList;
import de.obbelix.TUCMensa.Activity.Main;
import de.obbelix.TUCMensa.Activity.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends PlanServerTestBase {
    /**
     * The fragment that Main has placed in its content placeholder, where it swaps Meal and
     * MealList.
     */
    private static Fragment fragment(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.yourPlaceholder);
    }

    /**
     * The drawer's RecyclerView; its children are the rows in display order.
     */
    private static RecyclerView drawer(Main main) {
        return main.findViewById(R.id.list_view_drawer);
    }

    @Test
    public void startShowsDrawerAndFragmentForSavedSettings() {
        Main main = start();
        String[] rows = {"Mensa CF", "Mensa RH", "Mensa ST", "Mensa GC", "Mensa RG", "Mensa SB", "Einstellungen"};
        // getChildCount counts only rows that are laid out, so this checks that all seven are on
        // screen.
        assertEquals(rows.length, drawer(main).getChildCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) drawer(main).getChildAt(i).findViewById(R.id.text)).getText().toString());
            // The saved canteen, rh by default, is the disabled row.
            assertEquals(i != 1, drawer(main).getChildAt(i).isEnabled());
        }
        Meal meal = (Meal) fragment(main);
        // Meal takes the canteen, price category and day offset from its arguments; with fresh
        // preferences these are rh, the student category s and 0.
        assertEquals(Mensa.rh, meal.getArguments().getSerializable("mensa"));
        assertEquals(PriceCategory.s, meal.getArguments().getSerializable("priceCat"));
        assertEquals(0, meal.getArguments().getInt("offset"));
    }

    @Test
    public void canteenRowSavesItReloadsAndClosesDrawer() throws Exception {
        // The day is written under plan 7, the plan whose meal the cf row's reload is expected to
        // show.
        day("7", servingDay(0), meal(1, "Cafeteria-Essen", "Brot", "1", "2", "3"));
        Main main = start();
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // Opened without animation so the click below happens with the drawer fully open.
        drawerLayout.openDrawer(GravityCompat.START, false);

        // Row 0 is Mensa CF; clicking it disables that row and enables the rh row.
        drawer(main).getChildAt(0).performClick();
        assertEquals(Mensa.cf, config().getMensa());
        assertFalse(drawer(main).getChildAt(0).isEnabled());
        assertTrue(drawer(main).getChildAt(1).isEnabled());
        // The reload runs in the background, so the test polls until the cf meal name appears.
        await(() -> ((TextView) main.findViewById(R.id.TextViewEssenName)).getText().toString().equals("Cafeteria-Essen"));
        assertEquals(Mensa.cf, fragment(main).getArguments().getSerializable("mensa"));
        // The drawer slides shut as frames are drawn; here the test draws them.
        await(() -> {
            drawerLayout.computeScroll();
            return !drawerLayout.isDrawerOpen(GravityCompat.START);
        });
    }

    @Test
    public void preferencesRowOpensPreferences() {
        Main main = start();
        // Row 6 is Einstellungen, which starts Preferences and leaves the saved canteen unchanged.
        drawer(main).getChildAt(6).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
        assertEquals(Mensa.rh, config().getMensa());
    }

    @Test
    public void listviewMenuTogglesAndKeepsViewMode() {
        Main main = start();
        // Fragment transactions are posted, so the main looper is idled before the fragment is
        // checked.
        shadowOf(main).clickMenuItem(R.id.listview);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof MealList);
        assertEquals(ViewMode.list, config().getViewMode());
        // A second Main started now reads the saved view mode and opens MealList directly.
        assertTrue(fragment(start()) instanceof MealList);

        shadowOf(main).clickMenuItem(R.id.listview);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof Meal);
        assertEquals(ViewMode.image, config().getViewMode());
    }

    @Test
    public void destroyDeletesCacheFilesOlderThan48Hours() throws Exception {
        // setup runs create, start and resume, so Main is live before the files are placed in its
        // cache folder.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        File cache = controller.get().getCacheDir();
        File old = new File(cache, "old.png"), recent = new File(cache, "recent.png");
        assertTrue(old.createNewFile() && recent.createNewFile());
        long now = System.currentTimeMillis();
        // 49 and 47 hours lie on either side of the 48-hour limit.
        old.setLastModified(now - Duration.ofHours(49).toMillis());
        recent.setLastModified(now - Duration.ofHours(47).toMillis());

        // Running the lifecycle through to destroy must delete the old file and keep the recent
        // one.
        controller.pause().stop().destroy();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
