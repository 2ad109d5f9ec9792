/*
 * Plays one short sound at a time, either from an app resource or from a file, through a single
 * shared MediaPlayer. Each play call releases the previous player before creating a new one, and
 * the completion listener releases the player when the sound ends. All access to the shared player
 * goes through class-level synchronized methods.
 */
package app.support;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

import pl.teltenor.espiro.kolektor.EspiroApplication;

public class SoundPlayer {
    /**
     * Holds the only active player, or null when nothing is playing or creation failed.
     */
    private static MediaPlayer player;

    private static void onResourceCompleted(MediaPlayer mp) {
        SoundPlayer.release();
    }

    private static void onFileCompleted(MediaPlayer mp) {
        SoundPlayer.release();
    }

    public static synchronized void playResource(int id) {
        SoundPlayer.release();

        // MediaPlayer.create returns null when the resource cannot be prepared. In that case
        // nothing plays and player stays null.
        player = MediaPlayer.create(EspiroApplication.getInstance(), id);

        if (player != null) {
            // play sound
            player.setOnCompletionListener(mediaPlayer -> onResourceCompleted(mediaPlayer));
            player.start();
        }
    }

    /**
     * Interrupts any sound already playing, then plays the file once.
     */
    public static synchronized void playFile(File file) {
        SoundPlayer.release();

        player = MediaPlayer.create(EspiroApplication.getInstance(), Uri.fromFile(file));

        if (player != null) {
            // play sound
            player.setOnCompletionListener(mediaPlayer -> onFileCompleted(mediaPlayer));
            player.start();
        }
    }

    /**
     * Safe to call repeatedly. A second call finds player null and does nothing.
     */
    public static synchronized void release() {
        if (player != null) {
            if (player.isPlaying())
                player.stop();

            player.release();
            player = null;
        }
    }
}
