/*
 * Checks both media handlers under Robolectric with one shared scenario. Each test loads a
 * handler, and controls then drives it through fade-in, pause, resume and a fade-out stop while
 * reading the shadow of the first MediaPlayer that Host recorded. setUp resets that record before
 * each test, so index 0 is always the handler's own player. A third test checks that the music
 * handler uses a file in the external files folder when given the name "own".
 */
package com.tortarix.wealthaffirmations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import handler.MediaHandler;
import handler.MediaHandlerAudio;
import objects.Affirmation;
import objects.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HandlerTest {

    @Before
    public void setUp() {
        Host.media();
    }

    /**
     * Drives a loaded handler: fade in, pause and resume at the same position, fade out and release;
     * the released handler then answers not playing and ignores pause and resume.
     */
    static void controls(IntConsumer play, Runnable pause, Runnable resume, IntConsumer stop,
            BooleanSupplier isplaying) throws InterruptedException {
        MediaPlayer player = Host.players.get(0);
        ShadowMediaPlayer shadow = shadowOf(player);
        assertTrue(isplaying.getAsBoolean());
        // The fade-in sets volume 0 at once and reaches full volume 1 later, over the 2000 ms
        // passed in.
        play.accept(2000);
        assertEquals(0f, shadow.getLeftVolume(), 0f);
        // The fade runs on the handler's own timer thread, so volume is polled in real time rather
        // than advanced by the looper.
        Host.await(() -> shadow.getLeftVolume() == 1f);
        Host.idle(300);
        pause.run();
        assertFalse(isplaying.getAsBoolean());
        int position = player.getCurrentPosition();
        // The looper idles 300 ms while the player is paused, to show that a paused player does
        // not move.
        Host.idle(300);
        resume.run();
        assertTrue(isplaying.getAsBoolean());
        // Resume must continue from the paused position rather than restart.
        assertEquals(position, player.getCurrentPosition());
        stop.accept(2000);
        // Right after stop the volume is still 1, so the fade-out runs afterwards and ends with
        // the player released (State.END) and the volume near zero.
        assertEquals(1f, shadow.getLeftVolume(), 0f);
        Host.await(() -> shadow.getState() == State.END);
        assertTrue(shadow.getLeftVolume() < 0.01f);
        assertFalse(isplaying.getAsBoolean());
        // On the released player these must do nothing: Host makes the shadow throw on calls a
        // device refuses, so any call that reached the player would fail the test.
        pause.run();
        resume.run();
    }

    @Test
    public void clipHandlerControls() throws Exception {
        MediaHandler clip = new MediaHandler(Host.app());
        // The second argument is a no-op listener, so end-of-clip notices are ignored here.
        clip.load(new Affirmation(1, "", "millionaires"), () -> { });
        controls(clip::play, clip::pause, clip::resume, clip::stop, clip::isplaying);
    }

    @Test
    public void musicHandlerControls() throws Exception {
        MediaHandlerAudio music = new MediaHandlerAudio(Host.app());
        music.load(new User().getBackgroundMusicName());
        controls(music::play, music::pause, music::resume, music::stop, music::isplaying);
    }

    @Test
    public void musicFallsBackToTheExternalFilesFolder() {
        new MediaHandlerAudio(Host.app()).load("own");
        // The expected source is a file path in the app's external files folder with ".mp3"
        // appended, not an apk offset.
        String path = Host.app().getExternalFilesDir(null) + "/own.mp3";
        assertEquals(DataSource.toDataSource(path), shadowOf(Host.players.get(0)).getDataSource());
    }
}
