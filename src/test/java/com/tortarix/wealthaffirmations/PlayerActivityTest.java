/*
 * Tests PlayerActivity against Host's fake media. player() turns the main screen's start intent
 * into a running player, shown() maps the text on screen back to an affirmation id, and finished()
 * checks the hand-off to FinishedPlayer with the wake lock released. Timing tests count the
 * MediaPlayers created and idle the looper by clip lengths and delays. The stop test also polls
 * for fades on timer threads and collects any exception thrown there.
 */
package com.tortarix.wealthaffirmations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import objects.Affirmation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Before
    public void setUp() {
        Host.media();
    }

    /** Presses play on the main screen and opens the player it starts. */
    static PlayerActivity player(MainActivity main) {
        Intent intent = MainActivityTest.play(main);
        // Confirms that start targets PlayerActivity, then builds the player from that same
        // intent, so the extras set on the main screen reach it.
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    static PlayerActivity play(boolean music) throws Exception {
        MainActivity main = MainActivityTest.registeredLaunch();
        if (music) {
            main.findViewById(R.id.checkbox_music).performClick();
        }
        return player(main);
    }

    /** The id of the affirmation the player shows. */
    static int shown(PlayerActivity player) {
        // Reads the player's affirmationView and affirmations fields directly.
        String text = player.affirmationView.getText().toString();
        for (Affirmation affirmation : player.affirmations) {
            if (affirmation.getAffirmation().equals(text)) {
                return affirmation.getId();
            }
        }
        throw new AssertionError("not an affirmation: " + text);
    }

    static Intent finished(PlayerActivity player) {
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(FinishedPlayer.class.getName(), next.getComponent().getClassName());
        assertTrue(player.isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        return next;
    }

    @Test
    public void playShowsEachTextWhileItsClipPlaysThenWaitsTheDelay() throws Exception {
        MainActivity main = MainActivityTest.registeredLaunch();
        ((Spinner) main.findViewById(R.id.options_spinner)).setSelection(2);
        Host.idle(0);
        MainActivityTest.answer(main, R.id.seconddelay, "Affirmation Delay", "2.5");
        PlayerActivity player = player(main);
        // The wake lock is held while playing.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        HashSet<Integer> ids = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Each clip gets a new MediaPlayer, so the list size counts the clips started so far.
            assertEquals(i + 1, Host.players.size());
            MediaPlayer clip = Host.players.get(i);
            assertTrue(clip.isPlaying());
            int id = shown(player);
            ids.add(id);
            // The clip's source is the asset for the shown id, matched through its apk offset.
            assertEquals(Host.asset("millionaires/" + id + ".mp3"), shadowOf(clip).getDataSource());
            // Idles to the end of the clip, after which its player is released.
            Host.idle(Host.CLIP_MS - clip.getCurrentPosition());
            assertEquals(State.END, shadowOf(clip).getState());
            // With a 2.5 s delay, no new player exists after 2499 ms, and one more millisecond
            // starts the next clip.
            Host.idle(2499);
            assertEquals(i + 1, Host.players.size());
            Host.idle(1);
        }
        // Three distinct ids: each of the three Millionaires affirmations played once.
        assertEquals(3, ids.size());
    }

    @Test
    public void playOrderNeverPlaysAClipTwiceInARowAndDoublesWithRepeat() {
        // Repeated 20 times because the order is random.
        for (int run = 0; run < 20; run++) {
            List<Integer> order = order(10, false);
            assertEquals(10, order.size());
            for (int i = 1; i < order.size(); i++) {
                assertNotEquals(order.get(i - 1), order.get(i));
            }
            List<Integer> twice = order(9, true);
            // With repeat, entries come in equal pairs: positions 0 and 1 match, 1 and 2 differ,
            // and so on, giving ten entries for a count of 9.
            assertEquals(10, twice.size());
            for (int i = 1; i < twice.size(); i++) {
                assertEquals(i % 2 == 1, twice.get(i - 1).equals(twice.get(i)));
            }
        }
    }

    static List<Integer> order(int count, boolean repeat) {
        Intent intent = new Intent(Host.app(), PlayerActivity.class)
                .putExtra("numberOfAffirmations", count).putExtra("checkboxRepeatTwice", repeat);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        List<Integer> order = new ArrayList<>();
        // The first clip is already showing when setup returns, so the order is the shown id
        // followed by the rest of playOrder.
        order.add(shown(player));
        order.addAll(player.playOrder);
        return order;
    }

    @Test
    public void musicLoopsTheNamedAsset() throws Exception {
        play(true);
        MediaPlayer music = Host.players.get(0);
        // Music opens the asset music.mp3 named through User and is set to loop.
        assertEquals(Host.asset("music.mp3"), shadowOf(music).getDataSource());
        assertTrue(music.isLooping());
        // It still plays after three clip lengths, so looping outlasts the clip duration.
        Host.idle(3 * Host.CLIP_MS);
        assertTrue(music.isPlaying());
    }

    @Test
    public void stopFadesOutClipAndMusicAndFinishes() throws Exception {
        // Collects exceptions from background threads, such as fade timers, which would not
        // otherwise fail the test.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        PlayerActivity player = play(true);
        // With music on, the music player is created before the first clip's.
        MediaPlayer music = Host.players.get(0);
        MediaPlayer clip = Host.players.get(1);
        player.findViewById(R.id.buttonstop).performClick();
        finished(player);
        // Both fades end in release on their timer threads, so await polls in real time.
        Host.await(() -> shadowOf(clip).getState() == State.END && shadowOf(music).getState() == State.END);
        Host.idle(10 * Host.CLIP_MS);
        // No further clip starts after stop, even after ten clip lengths.
        assertEquals(2, Host.players.size());
        // Gives late timer ticks a moment to throw before the previous handler is restored.
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void finishedScreenOpensWhenThePlayOrderRunsOut() throws Exception {
        PlayerActivity player = play(false);
        // Four clips of 1000 ms, each followed by the default 1 s delay, take 4 × 2000 = 8000 ms.
        Host.idle(4 * 2 * Host.CLIP_MS);
        assertEquals(4, Host.players.size());
        FinishedPlayer done = Robolectric.buildActivity(FinishedPlayer.class, finished(player)).setup().get();
        // The finished layout's first child is the text checked against the string resource.
        TextView text = (TextView) ((ViewGroup) done.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(done.getString(R.string.finished), text.getText().toString());
    }
}
