/*
 * Shared Robolectric fixture. media() must run before anything creates a player: it installs fake
 * media info and records every MediaPlayer in a static list that persists across tests in the same
 * JVM. The handlers open clips from the apk, and asset() rebuilds the data-source key they should
 * get. Looper time is advanced with idle, while await polls for work that a handler's background
 * thread does. launch starts whatever the manifest marks as launcher and runs its posted work.
 */
package com.tortarix.wealthaffirmations;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric: media info for every clip, and the start of the manifest's
 * launcher activity.
 */
final class Host {
    /**
     * The length of every fake clip in milliseconds; tests idle by multiples of it to reach clip
     * ends.
     */
    static final int CLIP_MS = 1000;
    /** Every MediaPlayer the app made, in order. */
    static final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Each data source plays for CLIP_MS; a clip opened from the apk is named by its offset. A call in
     * a state the device refuses (such as on a released player) throws, as it does there.
     */
    static void media() {
        // Cleared first so each test's player indexes start at 0.
        players.clear();
        // A player opened from a file descriptor gets the source "offset N", so asset() can
        // rebuild the same key from an asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        // Every source lasts CLIP_MS and has no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
    }

    /** The data source of an asset, as the handlers open it with openFd. */
    static DataSource asset(String path) throws IOException {
        // try-with-resources closes the descriptor once its start offset has been read.
        try (AssetFileDescriptor fd = app().getAssets().openFd(path)) {
            return DataSource.toDataSource("offset " + fd.getStartOffset());
        }
    }

    static void idle(long ms) {
        // Advances the main looper's fake clock and runs callbacks due within ms. It does not wait
        // for real threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits up to five seconds for what a handler's timer thread does. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 tries with a 10 ms real sleep give the five seconds. The final assertTrue checks
        // once more, so a timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest names as the launcher, as the host does. */
    static Activity launch() throws ClassNotFoundException {
        // This is null when the manifest declares no launcher activity, and the next line would
        // then throw a NullPointerException.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs what the lifecycle posted to the main looper, so dialogs and delayed work are in
        // place before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
