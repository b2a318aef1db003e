/*
 * Hosts the meal screen. On creation it reads the stored settings, fills the drawer with one row
 * per Mensa plus a settings entry, and wires a drawer toggle into the action bar. Drawer clicks
 * arrive through onClick; they store the chosen Mensa in Configuration and swap in a meal
 * fragment. onResume reloads that fragment when the price category or the computed valid date has
 * changed. loadFragment picks a list or image fragment from the view mode, which a toolbar item
 * cycles, and cache files older than 48 hours are deleted on destroy.
 */
package de.obbelix.TUCMensa.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.obbelix.TUCMensa.Activity.Fragment.Meal;
import de.obbelix.TUCMensa.Activity.Fragment.MealList;
import de.obbelix.TUCMensa.Configuration;
import de.obbelix.TUCMensa.Mensa;
import de.obbelix.TUCMensa.PriceCategory;
import de.obbelix.TUCMensa.R;
import de.obbelix.TUCMensa.ValidDate;
import de.obbelix.TUCMensa.ViewMode;

import java.io.File;

public class Main extends AppCompatActivity implements DrawerAdapter.OnItemClickListener {
    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private Configuration config;
    private PriceCategory priceCat;
    private DrawerAdapter drawerAdapter;
    /**
     * Day last shown; compared on each resume to detect a change of date.
     */
    private ValidDate validDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitymain);
        setSupportActionBar(findViewById(R.id.toolbar));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        config = new Configuration(sp);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Drawer setup runs only when the layout contains a drawer.
        if (drawerLayout != null) {
            drawerList = findViewById(R.id.list_view_drawer);
            drawerList.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            drawerList.setLayoutManager(layoutManager);
            drawerAdapter = new DrawerAdapter(this, config.getMensa());
            drawerList.setAdapter(drawerAdapter);
            for (Mensa m : Mensa.values()) {
                DrawerAdapterRow drawerAdapterRow = new DrawerAdapterRow();
                // Label taken from the Mensen array at the enum's ordinal, so the array must list
                // the Mensen in declaration order.
                drawerAdapterRow.text = getResources().getStringArray(R.array.Mensen)[m.ordinal()];
                drawerAdapterRow.mensa = m;
                drawerAdapter.addItem(drawerAdapterRow);
            }
            DrawerAdapterPref drawerAdapterPref = new DrawerAdapterPref();
            drawerAdapterPref.text = getString(R.string.activity_main_drawer_config);
            // Added after all Mensa rows, so with six values it sits at position 6.
            drawerAdapter.addItem(drawerAdapterPref);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.string.activity_main_drawer_open,
                    R.string.activity_main_drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    // Redraws the options menu whenever the drawer opens or closes.
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    invalidateOptionsMenu();
                }
            };

            drawerLayout.setDrawerListener(actionBarDrawerToggle);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the toggle icon with the drawer state once restoration has finished.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration config) {
        super.onConfigurationChanged(config);

        actionBarDrawerToggle.onConfigurationChanged(config);
    }

    @Override
    public void onClick(View view, int position) {
        selectItem(position);
    }

    private void selectItem(int position) {
        Mensa mensa = null;

        // Positions follow the drawer order built in onCreate: 0 to 5 are the Mensa values in
        // declaration order, and 6 opens Preferences. Any other position leaves mensa null and
        // only closes the drawer.
        switch (position) {
            case 0:
                mensa = Mensa.cf;
                break;
            case 1:
                mensa = Mensa.rh;
                break;
            case 2:
                mensa = Mensa.st;
                break;
            case 3:
                mensa = Mensa.gc;
                break;
            case 4:
                mensa = Mensa.rg;
                break;
            case 5:
                mensa = Mensa.sb;
                break;
            case 6:
                startActivity(new Intent(this, Preferences.class));
                break;
        }

        if (mensa != null) {
            config.setMensa(mensa);
            loadFragment();
        }
        // The drawer closes on every click, including the settings entry.
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ValidDate oldValidDate = validDate;
        // The offset from settings, in hours, shifts the current time before ValidDate skips ahead
        // to a serving day.
        validDate = new ValidDate(config.getOffset());
        // On the first resume there is no old date, so a fragment is always loaded then. Later it
        // reloads only when the price category changed in Preferences or the day rolled over.
        if (priceCat != config.getPriceCat() || oldValidDate == null || !oldValidDate.isSame(validDate)) {
            priceCat = config.getPriceCat();
            loadFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanUpCache();
    }

    private void cleanUpCache() {
        File[] files = getCacheDir().listFiles();
        // listFiles may return null; that case iterates an empty array instead.
        for (File file : files != null ? files : new File[0]) {
            // 48 * 60 * 60 * 1000 = 172,800,000 ms, i.e. files last modified more than two days
            // ago.
            if (file.lastModified() < (System.currentTimeMillis() - 48 * 60 * 60 * 1000))
                file.delete();
        }
    }

    private void loadFragment() {
        // Image mode also passes the year, 1-based month and day of validDate, so validDate must
        // already be set; onResume sets it before any drawer click can happen.
        Fragment fragment = config.getViewMode() == ViewMode.list ?
                MealList.newInstance(config.getPriceCat(), config.getMensa(), config.getOffset()) :
                Meal.newInstance(config.getPriceCat(), config.getMensa(), config.getOffset(), validDate.getYear(), validDate.getMonth(), validDate.getDay());

        // commitAllowingStateLoss does not throw if the activity state was already saved, but the
        // swap may then be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.yourPlaceholder, fragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activitymain, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance, so the home button opens the drawer.
        if (actionBarDrawerToggle.onOptionsItemSelected(item))
            return true;

        if (item.getItemId() == R.id.listview) {
            // Advances cyclically: image (0) becomes list (1), and list (1) wraps to image because
            // (1 + 1) % 2 = 0.
            int pos = (config.getViewMode().ordinal() + 1) % ViewMode.values().length;
            config.setViewMode(ViewMode.values()[pos]);
            loadFragment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
