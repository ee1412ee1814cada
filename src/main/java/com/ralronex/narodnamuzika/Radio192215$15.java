/*
 * Result listener tied to one Radio192215 and one AudioItem. It hands each track result, together
 * with the item, to a static helper of Radio192215, and keeps the message text of status types -3
 * and -1 in radio.lastErrorHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192215$15 implements TrackResolver.ResultListener {
    final Radio192215 radio;
    final AudioItem item;

    Radio192215$15(Radio192215 paramRadio192215, AudioItem paramAudioItem) {
        radio = paramRadio192215;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        Radio192215.access$2900(radio, item, result);
    }

    @Override
    public final void onStatus(String result, int type) {
        switch (type) {
            case -3:
            case -1:
                radio.lastErrorHtml = result;
                break;
            // Any other status type is ignored, so lastErrorHtml keeps its earlier value.
            default:
                break;
        }
    }
}
