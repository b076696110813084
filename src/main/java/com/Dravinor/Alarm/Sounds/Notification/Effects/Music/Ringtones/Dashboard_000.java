/*
 * Builds the dashboard list with one row for each entry of the activity_000_classes array, each
 * row titled by ActivityTitles. A tap starts the activity whose simple class name sits at the same
 * position, looked up by reflection under the app's package name.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The main screen: lists the app's screens and opens the one tapped.
 */
public class Dashboard_000 extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            titles[i] = ActivityTitles.getTitle(this, i);
        }
        ListView list = findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes both the titles and the classes arrays, which have the
                    // same length. A name that resolves to no class only prints the stack trace,
                    // and nothing opens.
                    startActivity(new Intent(Dashboard_000.this, Class.forName(getPackageName() + "." + classes[position])));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
