/*
 * Hosts the podcast settings screen. onCreate inflates the layout, puts a
 * PodcastPreferencesFragment into the podcast_pref_content container and installs the toolbar as
 * an action bar with a titled up button. Pressing home finishes the activity, and onStop notifies
 * AdManager. The static getDefaultPlayMode reads the saved play mode from default shared
 * preferences.
 */
package com.ralronex.narodnamuzika;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

   protected Toolbar toolbar;

   @Override
   protected void onCreate (Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.podcast_preferences_layout);

      getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

      toolbar = (Toolbar) findViewById(R.id.toolbar);
      // Without a toolbar in the layout, the theme's action bar is kept, and the null check below
      // handles the case where there is none.
      if (toolbar != null) setSupportActionBar(toolbar);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayShowHomeEnabled(true);
         actionBar.setDisplayUseLogoEnabled(false);
         actionBar.setDisplayShowTitleEnabled(true);
         actionBar.setDisplayHomeAsUpEnabled(true);
         
         actionBar.setHomeButtonEnabled(true);
         actionBar.setTitle(R.string.options_menu_preferences);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Home finishes the activity but still falls through to super, whose return value is passed
      // back.
      if (item.getItemId() == android.R.id.home) {
         finish();
      }
     return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
      AdManager.onActivityStop(this);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   public static PlayerMode getDefaultPlayMode(Context context) {

      PlayerMode playMode = PlayerMode.STREAM;
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      if (prefs != null) {
         // A missing key gives STREAM; a stored string that is not a PlayerMode constant name
         // makes valueOf throw IllegalArgumentException.
         String value = prefs.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name());
         playMode = PlayerMode.valueOf(value);
      }
      return playMode;
   }
}
