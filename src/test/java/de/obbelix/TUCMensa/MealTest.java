/*
 * Checks the Meal fragment, Main's default image mode, which shows one meal of the first serving
 * day at a time: name, price, text, rating, date and downloaded image. Arrows or horizontal flings
 * step between meals and wrap around at both ends. The refresh menu item reloads the plan and
 * newer images, and the share item sends the current meal as plain text. When no plan is served,
 * an error shows with a retry. Each test starts from three rh meals, only meal 1 having an image.
 */
package de.obbelix.TUCMensa;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import de.obbelix.TUCMensa.Activity.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.DateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The meal view (image mode, the default) as Main shows it, against the plan server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MealTest extends PlanServerTestBase {
    /**
     * Set by each test after any server setup, before the view helpers read it.
     */
    private Main main;

    /**
     * Meal 2's prices frei, empty and x are not numbers, which exercises the price placeholder.
     */
    @Before
    public void threeMeals() throws Exception {
        day(RH, servingDay(0), meal(1, "Suppe", "Linsensuppe (1,3) mit Brot", "1.50", "2.50", "3.50"),
                meal(2, "Pasta", "Nudeln", "frei", "", "x"),
                meal(3, "Dessert", "Pudding", "0.90", "1.20", "1.60"));
        // Meal 1 only; meals 2 and 3 have no image file, so the server answers 404 for them.
        image(1, 0xFF0000);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int pixel() {
        // Top-left pixel of the meal image, as ARGB with full alpha.
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.ImageViewEssen)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Waits for the name and for the image to be visible, since both change only after background
     * loads.
     */
    private void showsMeal(String name) throws InterruptedException {
        await(() -> text(R.id.TextViewEssenName).equals(name)
                && main.findViewById(R.id.ImageViewEssen).getVisibility() == View.VISIBLE);
    }

    /**
     * Sends a down, one move to the midpoint and an up at y 20 within 20 ms to the Content view's
     * parent; a fromX greater than toX is a right-to-left fling.
     */
    private void fling(float fromX, float toX) {
        View root = (View) main.findViewById(R.id.Content).getParent();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 20, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 20, 0));
    }

    @Test
    public void showsFirstServingDayAndStepsWithWrapAround() throws Exception {
        main = start();
        showsMeal("Suppe");
        assertEquals("1.50 €", text(R.id.TextViewPreis));
        assertEquals("Linsensuppe mit Brot", text(R.id.TextViewText));
        // meal() writes the rating as id % 6, so meal 1 has one star.
        assertEquals(1, (int) ((RatingBar) main.findViewById(R.id.TextViewEssenStars)).getRating());
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(servingDay(0).getCalClone().getTime()),
                text(R.id.TextViewEssenDatum));
        assertEquals(0xFFFF0000, pixel());
        // The download leaves the image as 1.png and its server time as 1.mod in the cache folder.
        assertTrue(new File(main.getCacheDir(), "1.png").exists() && new File(main.getCacheDir(), "1.mod").exists());

        main.findViewById(R.id.rightArrow).performClick();
        showsMeal("Pasta");
        // The student price frei is not a number and shows as ‐.‐‐ €.
        assertEquals("‐.‐‐ €", text(R.id.TextViewPreis));
        // No image on the server: the placeholder R.drawable.empty.
        assertEquals(0xFF9E9E9E, pixel());

        main.findViewById(R.id.leftArrow).performClick();
        showsMeal("Suppe");
        // Stepping left from the first meal wraps round to the last, Dessert.
        main.findViewById(R.id.leftArrow).performClick();
        showsMeal("Dessert");
        // A right-to-left fling steps forward, wrapping from Dessert to Suppe; the reverse fling
        // steps back.
        fling(300, 20);
        showsMeal("Suppe");
        fling(20, 300);
        showsMeal("Dessert");
    }

    @Test
    public void refreshDownloadsNewPlanAndNewerImage() throws Exception {
        main = start();
        showsMeal("Suppe");
        day(RH, servingDay(0), meal(1, "Eintopf", "Kartoffeleintopf", "2.00", "3.00", "4.00"));
        // The new file's time lies a minute ahead, so it is newer than the time cached in 1.mod
        // and the refresh downloads it.
        image(1, 0x0000FF).setLastModified(System.currentTimeMillis() + 60_000);

        shadowOf(main).clickMenuItem(R.id.refresh);
        showsMeal("Eintopf");
        assertEquals("Kartoffeleintopf", text(R.id.TextViewText));
        assertEquals(0xFF0000FF, pixel());
    }

    @Test
    public void shareNamesMealAndCanteen() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Send";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "mail";
        main = start();
        // Registers a handler for plain-text send intents so the share submenu has an entry to
        // pick.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        showsMeal("Suppe");

        main.findViewById(R.id.rightArrow).performClick();
        showsMeal("Pasta");
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Opening the share item fills its submenu; item 0 is then picked and the intent it starts
        // is read back.
        menu.performIdentifierAction(R.id.social, 0);
        Class<?> m = Class.forName("android.support.v7.widget.ActivityChooserModel");
        java.lang.reflect.Method g = m.getDeclaredMethod("get", android.content.Context.class, String.class); g.setAccessible(true);
        Object model = g.invoke(null, main, "share_history.xml");
        java.lang.reflect.Method gi = m.getDeclaredMethod("getIntent"); gi.setAccessible(true);
        java.lang.reflect.Method gc = m.getDeclaredMethod("getActivityCount"); gc.setAccessible(true);
        menu.findItem(R.id.social).getSubMenu().performIdentifierAction(0, 0);
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertEquals("text/plain", shared.getType());
        // The text names the current meal, Pasta, and the canteen label that the drawer also
        // shows.
        assertEquals("Heute esse ich Pasta. (Mensa RH) #TUCMensaApp", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noMealsShowsErrorAndRetryLoadsAgain() throws Exception {
        // Renaming the rh folder makes every rh day answer an empty plan while keeping the files
        // for later.
        new File(data.getRoot(), RH).renameTo(new File(data.getRoot(), "later"));
        main = start();
        await(() -> main.findViewById(R.id.TextViewError).getVisibility() == View.VISIBLE);
        assertEquals("Keine Speisen gefunden", text(R.id.TextViewError));
        // The meal content stays hidden while the error shows.
        assertFalse(main.findViewById(R.id.Content).getVisibility() == View.VISIBLE);

        new File(data.getRoot(), "later").renameTo(new File(data.getRoot(), RH));
        // The folder is back before retry is pressed, so the retry finds the plans.
        await(() -> main.findViewById(android.support.design.R.id.snackbar_action) != null);
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        showsMeal("Suppe");
    }
}
