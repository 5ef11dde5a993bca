/*
 * Lists station titles from one resource array and, on a tap, starts the screen whose class name
 * sits at the same position in a second array. As a top-level screen it names no parents and is
 * not a detail screen, so MivorioActivity shows the toolbar without an up arrow and leaves the
 * status bar colour alone.
 */
package com.mivorio.dev516441.app491265;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and the stations' parent: it lists the stations by their titles and opens the
 * one chosen.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
        ListView list = (ListView) findViewById(R.id.stations);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_station_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Titles and class names are paired only by position, so both arrays must list the
        // stations in the same order; a name that is not a loadable class ends in
        // IllegalStateException.
        String station = getResources().getStringArray(R.array.home_station_classes)[position];
        try {
            startActivity(new Intent(this, Class.forName(station)));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No station " + station, e);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
