package com.ralronex.narodnamuzika;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the stations were built with (banner and content ads placed in a
 * station's contentAdLayout, refreshed on resume and restart). That service is not rebuilt: every
 * member the app calls is here, under each name the stations call it, and does nothing, so no
 * ad is shown.
 */
public final class AdManager {
    public static void addBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void addContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    public static void attachBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void noteActivityRestart() {
    }

    public static void notifyRestart() {
    }

    public static void onActivityRestart() {
    }

    public static void onActivityRestarted() {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onRestart() {
    }

    public static void refresh() {
    }

    public static void refreshAds() {
    }

    public static void reload() {
    }

    public static void reset() {
    }

    public static void resetAds() {
    }

    public static void restart() {
    }

    public static void resume() {
    }

    public static void setUpAds(Activity activity, LinearLayout adLayout) {
    }

    public static void setup(Activity activity, LinearLayout adLayout) {
    }

    public static void setupAd(Activity activity, LinearLayout adLayout) {
    }

    public static void setupAdView(Activity activity, LinearLayout adLayout) {
    }

    public static void setupAds(Activity activity, LinearLayout adLayout) {
    }

    public static void setupBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void setupBannerAd(Activity activity, LinearLayout adLayout) {
    }

    public static void setupContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void setupContentAds(Activity activity, LinearLayout adLayout) {
    }

    public static void show(Activity activity, LinearLayout adLayout) {
    }

    public static void showAd(Activity activity, LinearLayout adLayout) {
    }

    public static void showAds(Activity activity, LinearLayout adLayout) {
    }

    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void showInterstitial() {
    }
}
