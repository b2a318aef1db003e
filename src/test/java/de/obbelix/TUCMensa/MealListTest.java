/*
 * Checks the MealList fragment that Main shows when the saved view mode is list. Served days
 * appear under date headers with their meals, pull-to-refresh reloads the plan, and an empty plan
 * brings a snackbar whose retry loads again. rows() flattens the visible RecyclerView into strings
 * so a whole screen compares in one check. await polls it because loading happens off the main
 * thread.
 */
package de.obbelix.TUCMensa;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.obbelix.TUCMensa.Activity.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The list view as Main shows it in view mode list, against the plan server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class MealListTest extends PlanServerTestBase {
    /**
     * Set by each test from start() before rows or pixel read its views.
     */
    private Main main;

    @Before
    public void listMode() {
        // Runs before each test starts Main, so Main opens in list mode from the saved preference.
        config().setViewMode(ViewMode.list);
    }

    private static String head(int index) {
        // The header text the list shows for a serving day: full weekday name, a space, then the
        // medium date.
        Calendar day = servingDay(index).getCalClone();
        return new SimpleDateFormat("EEEE").format(day.getTime()) + " "
                + DateFormat.getDateInstance(DateFormat.MEDIUM).format(day.getTime());
    }

    /** The rows shown: a header's text, or a meal's name, price, text and separator. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.mealList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Header rows carry R.id.head and meal rows do not, so null here marks a meal row.
            TextView head = row.findViewById(R.id.head);
            rows.add(head != null ? head.getText().toString() : ((TextView) row.findViewById(R.id.name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.price)).getText() + "|" + ((TextView) row.findViewById(R.id.text)).getText()
                    + (row.findViewById(R.id.separator).getVisibility() == View.VISIBLE ? "|-" : ""));
        }
        return rows;
    }

    /**
     * Reads the top-left pixel of the image in the given child row; row 0 is a header, so meals
     * start at 1.
     */
    private int pixel(int row) {
        ImageView image = ((RecyclerView) main.findViewById(R.id.mealList)).getChildAt(row).findViewById(R.id.image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void listsEveryDayWithMealsUnderItsHeader() throws Exception {
        day(RH, servingDay(0), meal(1, "Suppe", "Linsen (1,3) mit Brot", "1.50", "2.50", "3.50"),
                meal(2, "Pasta", "Nudeln", "frei", "2", "3"));
        // Day 2 has a plan and day 1 has none, so day 1 gets no header at all.
        day(RH, servingDay(2), meal(3, "Dessert", "Pudding", "0.90", "1.20", "1.60"));
        // Only meal 1 gets an image file; the server answers 404 for meal 2's image.
        image(1, 0x00FF00);
        main = start();
        // Suppe, followed by another meal that day, carries the separator, while the last meal of
        // each day has none. The price frei is not a number and shows as ‐.‐‐ €.
        List<String> expected = Arrays.asList(head(0), "Suppe|1.50 €|Linsen mit Brot|-", "Pasta|‐.‐‐ €|Nudeln",
                head(2), "Dessert|0.90 €|Pudding");
        await(() -> rows().equals(expected));
        // Row 1 shows the downloaded image; row 2, whose image the server lacks, shows the
        // placeholder colour.
        await(() -> pixel(1) == 0xFF00FF00 && pixel(2) == 0xFF9E9E9E);
    }

    @Test
    public void pullToRefreshReloadsAndStopsSpinner() throws Exception {
        day(RH, servingDay(0), meal(1, "Suppe", "Alt", "1.50", "2.50", "3.50"));
        main = start();
        await(() -> rows().equals(Arrays.asList(head(0), "Suppe|1.50 €|Alt")));
        day(RH, servingDay(0), meal(1, "Suppe", "Neu", "1.60", "2.50", "3.50"));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        // The spinner is set by hand because onRefresh is called directly rather than through a
        // swipe; the fragment must clear it when the reload ends.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.yourPlaceholder)).onRefresh();
        await(() -> !swipe.isRefreshing() && rows().equals(Arrays.asList(head(0), "Suppe|1.60 €|Neu")));
    }

    @Test
    public void noMealsOffersRetry() throws Exception {
        main = start();
        // With no plan for any day the fragment shows a snackbar with an action, and await waits
        // for that action button.
        await(() -> main.findViewById(android.support.design.R.id.snackbar_action) != null);
        assertEquals("Keine Speisen gefunden", ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        // The plan is written only now, so the retry click must fetch again rather than reuse the
        // empty result.
        day(RH, servingDay(0), meal(1, "Suppe", "Da", "1.50", "2.50", "3.50"));
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        await(() -> rows().equals(Arrays.asList(head(0), "Suppe|1.50 €|Da")));
    }
}
