/*
 * Passes a track result fetcher's callbacks on to its Radio192032 owner. A result goes to
 * access$2900 together with the stored audio item. A message with code -1 or -3 is kept in the
 * owner's lastBad7Html, and any other code is ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192032$15 implements TrackResultFetcher.ResultListener {
    @Override
    public final void onResult(TrackResult tr) {
        Radio192032.access$2900(owner, audioItem, tr);
    }

    @Override
    public final void onMessage(String s, int n) {
        switch (n) {
        default: {
            break;
        }
        case -1:
        case -3: {
            owner.lastBad7Html = s;
            break;
        }
        }
    }

    Radio192032$15(Radio192032 radio, AudioItem audioItem) {
        owner = radio;
        this.audioItem = audioItem;
    }

    final Radio192032      owner;

    final AudioItem audioItem;
}
