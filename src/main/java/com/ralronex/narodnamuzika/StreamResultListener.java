/*
 * Passes StreamResolver callbacks for one AudioItem back to its Radio192121 owner: each result
 * goes on together with that item, and status text is stored in streamMessage only for codes -3
 * and -1.
 */
package com.ralronex.narodnamuzika;

import com.ralronex.narodnamuzika.StreamResolver.ResultListener;

final class StreamResultListener implements ResultListener {
    StreamResultListener(Radio192121 owner, AudioItem audioitem)
    {
        radio = owner;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Radio192121.access$2900(radio, item, trackresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        switch (i)
        {
        case -3:
        case -1:
            radio.streamMessage = s;
            break;
        // Every other status code is ignored.
        default:
            break;
        }
    }

    final Radio192121 radio;
    final AudioItem item;
}
