package com.ralronex.narodnamuzika;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
   private ListPreference playModePreference;

   @Override
   public final void a() {
      // The preference manager exists only after super.onCreate.
      if (this.a == null) {
         throw new RuntimeException("This should be called after super.onCreate.");
      }
      // Inflate the preference screen and attach it to this fragment.
      PreferenceScreen screen = this.a.a(d, this.a.c);
      PreferenceManager manager = this.a;
      boolean screenChanged;
      // Replacing the screen releases the old one first so only one screen stays attached.
      if (screen != manager.c) {
         if (manager.c != null) {
            manager.c.l();
         }
         manager.c = screen;
         screenChanged = true;
      } else {
         screenChanged = false;
      }
      if (screenChanged && screen != null) {
         b = true;
         // A bind message is posted only when none is pending already, so it is never queued
         // twice.
         if (c && !e.hasMessages(1)) {
            e.obtainMessage(1).sendToTarget();
         }
      }
      // Throws ClassCastException if the DEFAULT_PLAY_MODE entry is not a ListPreference.
      playModePreference = (ListPreference) this.a.c.b("DEFAULT_PLAY_MODE");
   }

   @Override
   public void onPause() {
      super.onPause();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (prefs != null) {
         // This is paired with the registration in onResume, so changes are only heard while the
         // fragment is visible.
         prefs.unregisterOnSharedPreferenceChangeListener(this);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // The summary is refreshed on resume, because changes made while paused were not heard.
      playModePreference.a((CharSequence) playModePreference.f().toString());
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (prefs != null) {
         prefs.registerOnSharedPreferenceChangeListener(this);
      }
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      Preference pref = a(key);
      // Only list preferences get their summary updated; other keys are ignored.
      if (pref instanceof ListPreference) {
         ListPreference listPref = (ListPreference) pref;
         pref.a(listPref.f());

      }

   }
}
