package com.solretra.businessaviationsip;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import app.ui.PreferencesFragment;

import com.gogo.netjetsconnects.R;

/**
 * SettingsActivity is just a host for the PreferencesFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Set up the view and set up the UI to Navigate up
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The action bar is fetched after super.onCreate so the AppCompat theme has created it; a
        // theme without an action bar makes it null and the next line throws.
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.menu_settings);
        actionBar.setDisplayHomeAsUpEnabled(true); // Enable caret up, left navigation

        setContentView(R.layout.activity_settings);

        // Show the preferences fragment in the content area
        FragmentManager manager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment, so it is added
        // on a first create only.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.content, new PreferencesFragment(), null);
            transaction.commit();
        }
    }


    /**
     * Go "Up" if the home is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up finishes this activity rather than navigating to a parent, so it returns to
            // whichever screen launched settings.
            case android.R.id.home:
                finish();
                return true;

            default:
        }

        // Any item other than home falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
