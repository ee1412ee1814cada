/*
 * Shows the preferences from podcast_preferences and keeps each list preference's summary equal to
 * its selected entry. The play-mode summary is set on each resume. While resumed, the fragment
 * listens to default shared preferences and refreshes the summary of whichever ListPreference
 * changed.
 */
package com.ralronex.narodnamuzika;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
   private ListPreference playModePreference;

   @Override
   public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      // Inflate the preference screen and attach it to this fragment.
      addPreferencesFromResource(R.xml.podcast_preferences);
      // The cast requires the XML to declare DEFAULT_PLAY_MODE as a ListPreference, and onResume
      // depends on this field being set.
      playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
   }

   @Override
   public void onPause() {
      super.onPause();
      // This pairs with the registration in onResume, so changes are handled only between resume
      // and pause.
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (prefs != null) {
         prefs.unregisterOnSharedPreferenceChangeListener(this);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // The summary is set here because the listener only reacts to changes made after
      // registration.
      playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (prefs != null) {
         prefs.registerOnSharedPreferenceChangeListener(this);
      }
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // findPreference may return another type or null; instanceof rejects both, so such keys are
      // ignored.
      Preference pref = findPreference(key);
      if (pref instanceof ListPreference) {
         ListPreference listPref = (ListPreference) pref;
         pref.setSummary(listPref.getEntry());

      }

   }
}
