/*
 * Builds the start screen as one plain list: the station titles first, then the store link titles,
 * all in resource order. A tapped position below the number of station classes starts that station
 * by class name, and any later position is turned into a store link index by subtracting that
 * number. The options menu has one entry, which opens PodcastPreferences.
 */
package com.ralronex.narodnamuzika;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists the stations (R.array.station_classes, titled by
 * R.array.station_titles) and then the store links; a tap opens the station or runs the link. The
 * stations' Up returns here (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The item id given to the menu entry in onCreateOptionsMenu and matched again in
     * onOptionsItemSelected.
     */
    private static final int MENU_PREFERENCES = 1;

    private String[] stationClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onItemClick maps a position to a class by index; the list shows
        // station_titles in the same order, so the two arrays are taken to line up.
        stationClasses = getResources().getStringArray(R.array.station_classes);
        List<String> entries = new ArrayList<String>();
        for (String title : getResources().getStringArray(R.array.station_titles)) {
            entries.add(title);
        }
        for (String title : getResources().getStringArray(R.array.store_link_titles)) {
            entries.add(title);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the stations belong to store links: with 5 station classes, position 6
        // gives store index 1, which runs Market144465.
        if (position < stationClasses.length) {
            // The intent names the class as a string, so the string must match an activity of this
            // package.
            startActivity(new Intent().setClassName(this, stationClasses[position]));
        } else {
            openStoreLink(position - stationClasses.length);
        }
    }

    private void openStoreLink(int index) {
        // Only indexes 0 to 4 match a case; any other index matches none, and the tap does
        // nothing.
        switch (index) {
            case 0:
                new Market144464().runIntent(this);
                break;
            case 1:
                new Market144465().runIntent(this);
                break;
            case 2:
                new Market144466().runIntent(this);
                break;
            case 3:
                new Market144467().runIntent(this);
                break;
            case 4:
                new Market144468().runIntent(this);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.options_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_PREFERENCES) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
