/*
 * Plays raw sound resources once through MediaPlayer, each player releasing itself when it
 * completes. A static field remembers only the newest player, so stopAudio can stop and release it
 * before it ends.
 */
package com.norrarix.tire.utils;

import android.media.MediaPlayer;

/**
 * Plays a raw sound once. Only the player started last is kept, for stopAudio.
 */
public class AudioPlayer {
    private static MediaPlayer player;

    /**
     * Id 0 (a resource name that was not found) plays nothing.
     */
    public static void playAudio(int rawResId) {
        if (rawResId == 0)
            return;
        final MediaPlayer mediaPlayer = MediaPlayer.create(Application.getContext(), rawResId);
        if (mediaPlayer == null)
            return;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release(mp);
            }
        });
        player = mediaPlayer;
        mediaPlayer.start();
    }

    public static void stopAudio() {
        MediaPlayer mediaPlayer = player;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            release(mediaPlayer);
        }
    }

    private static void release(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
        // Only the newest player clears the field: an older sound that finishes after a newer one
        // started leaves the field pointing at the newer one.
        if (player == mediaPlayer)
            player = null;
    }
}
