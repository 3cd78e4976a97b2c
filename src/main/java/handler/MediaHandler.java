/*
 * Plays one affirmation's MP3 from the app assets through a single MediaPlayer and fades its
 * volume in or out on a background timer. load() creates the player, starts it at full volume and
 * hooks a completion listener that releases it and reports back through MediaHandlerInterface.
 * play() and stop() drive a 0 to 100 step counter that updateVolume() maps to the player's float
 * volume, while pause() and resume() share the saved position. The volatile loaded flag keeps
 * isplaying(), resume(), stop() and updateVolume() off a player that has been released.
 */
package handler;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import objects.Affirmation;

public class MediaHandler {

    /**
     * Playback position in milliseconds, recorded by pause() and sought back to by resume(); it
     * starts at 0, so a resume before any pause seeks to the start.
     */
    private int position = 0;
    private OnStopTrackEventListener mOnStopTrackEventListener;
    /**
     * Fade step counter, clamped to 0..100 by updateVolume(); play() and stop() set its starting
     * point and their timer tasks move it one step per tick.
     */
    private int iVolume;

    private Context context;
    private boolean internal = false;
    private static final int INT_VOLUME_MAX = 100;

    private static final int INT_VOLUME_MIN = 0;


    private static final float FLOAT_VOLUME_MAX = 1.0F;

    private static final float FLOAT_VOLUME_MIN = 0.0F;


    public void setOnStopTrackEventListener(OnStopTrackEventListener eventListener) {
        mOnStopTrackEventListener = eventListener;
    }

    public MediaHandler(Context context) {
        this.context = context;


    }
    private MediaPlayer mediaPlayer;
    // Set by load() and cleared once the player is released, after which the handler leaves it alone.
    volatile boolean loaded = false;




    public interface OnStopTrackEventListener {
        public void onStopTrack();
    };

    /**
     * An IOException while opening the asset is only printed, after which prepare() throws and
     * that exception is logged, so the call returns normally either way.
     */
    public void load(Affirmation affirmation,MediaHandlerInterface mediaHandlerInterface) {
        mediaPlayer = new MediaPlayer();
        loaded = true;

        // For example, pre "millionaires" and id 3 give "millionaires/3.mp3", matching the folder
        // and line number set by Affirmation.generateAffirmations().
        String filename = affirmation.getPre()+"/" + affirmation.getId() + ".mp3";

        AssetFileDescriptor fileDescriptor = null;
        try {
            // openFd gives a descriptor into the packaged app file, so the start offset and length
            // are needed to play only this entry; the descriptor is closed once setDataSource has
            // taken it.
            fileDescriptor = context.getAssets().openFd(filename);

            long offset = fileDescriptor.getStartOffset();
            long length = fileDescriptor.getLength();


            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), offset, length);
            fileDescriptor.close();

        } catch (IOException e) {
            e.printStackTrace();
        }


        try {
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(FLOAT_VOLUME_MAX, FLOAT_VOLUME_MAX);
            mediaPlayer.start();

        } catch (Exception e) {
            Log.i("info", e.toString());
        }
        // Registered after start(), so the completion listener covers the run of the track that
        // just began.
        afterLoad(mediaHandlerInterface);
    }


    /**
     * Checks loaded first, so a released player is never asked isPlaying(); it shares the
     * handler's lock with the release in the completion and fade callbacks.
     */
    public synchronized boolean isplaying() {

        if (loaded && mediaPlayer.isPlaying()) {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void afterLoad(final MediaHandlerInterface mediaHandlerInterface) {



        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing and clearing loaded under the handler's lock means isplaying() and
                // resume() see either a live player or loaded false, never a released player with
                // loaded still true.
                synchronized (MediaHandler.this) {
                    mp.release();
                    loaded = false;
                }
                // Called outside the lock, after the player has already been released.
                mediaHandlerInterface.onMediaReady();
            }
        });

    }

    /**
     * Fades in over roughly iMilliSeconds: the volume starts at step 0 and a daemon timer adds one
     * step per tick until step 100, then cancels itself. Zero or a negative value jumps straight
     * to full volume.
     */
    public void play(int iMilliSeconds) {
         if (iMilliSeconds > 0) {
            iVolume = INT_VOLUME_MIN;
        }
        else {
            iVolume = INT_VOLUME_MAX;
        }
        updateVolume(0);
        if (iMilliSeconds > 0) {
            final Timer timer = new Timer(true);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    updateVolume(1);
                    if (iVolume == INT_VOLUME_MAX) {
                        timer.cancel();
                        timer.purge();
                    }
                }
            };
            // For example, 2000 ms gives a 20 ms tick, so 100 ticks take about 2 s; anything under
            // 100 ms divides to 0 and is raised to 1 ms, since Timer.schedule rejects a zero
            // period.
            int iStep = (iMilliSeconds / INT_VOLUME_MAX);
            if (iStep == 0) {
                iStep = 1;
            }
            timer.schedule(timerTask, iStep, iStep);
        }
    }


    public synchronized void resume() {

        if (!loaded) {
            return;
        }
        try {

            // Returns to the spot saved by pause(); if seekTo throws IllegalStateException,
            // start() is tried on its own.
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
        } catch (IllegalStateException e) {

            mediaPlayer.start();
        }


    }

    public void pause() {
        try {

            mediaPlayer.pause();
            // Read after pausing, so the saved position matches where playback halted.
            position = mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * A positive fadeDuration fades from step 100 down to 0 over about that many milliseconds,
     * then pauses and releases the player on the timer thread.
     */
    public void stop(int fadeDuration)
    {
        if (!loaded) {
            return;
        }
        // Zero releases the player at once. A negative duration only sets silence and releases
        // nothing.
        if (fadeDuration == 0){
            if (isplaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.release();
            loaded = false;
        }
        else {
            if (fadeDuration > 0) {
                iVolume = INT_VOLUME_MAX;
            } else {
                iVolume = INT_VOLUME_MIN;
            }
            updateVolume(0);
            if (fadeDuration > 0) {
                final Timer timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        updateVolume(-1);
                        if (iVolume == INT_VOLUME_MIN) {
                            // Takes the same lock as isplaying() and resume(), so the release and
                            // the flag change are seen together; the nested isplaying() call
                            // re-enters this lock.
                            synchronized (MediaHandler.this) {
                                if (isplaying()) {
                                    mediaPlayer.pause();
                                }
                                mediaPlayer.release();
                                loaded = false;
                            }
                            timer.cancel();
                            timer.purge();
                        }
                    }
                };
                // Same tick rule as play(): 1000 ms gives 10 ms per step, and anything under 100
                // ms becomes 1 ms.
                int iStep = (fadeDuration / INT_VOLUME_MAX);

                if (iStep == 0) {
                    iStep = 1;
                }
                timer.schedule(timerTask, iStep, iStep);
            }
        }

    }
    /**
     * Moves the step by change, clamps it to 0..100, and maps it through 1 - ln(100 -
     * step)/ln(100). Step 0 gives 0.0, step 50 about 0.15 and step 99 gives 1.0; step 100 takes
     * the log of zero, which is negative infinity, so the result is positive infinity and is
     * clamped to 1.0.
     */
    private synchronized void updateVolume(int change) {
        iVolume = iVolume + change;
        if (iVolume < INT_VOLUME_MIN) {
            iVolume = INT_VOLUME_MIN;
        }
        else if (iVolume > INT_VOLUME_MAX) {
            iVolume = INT_VOLUME_MAX;
        }
        float fVolume = 1 - ((float) Math.log(INT_VOLUME_MAX - iVolume) / (float) Math.log(INT_VOLUME_MAX));
        if (fVolume < FLOAT_VOLUME_MIN) {
            fVolume = FLOAT_VOLUME_MIN;
        }
        else if (fVolume > FLOAT_VOLUME_MAX) {
            fVolume = FLOAT_VOLUME_MAX;
        }
        // Skips the player once it has been released, so late ticks from a running timer leave it
        // alone.
        if (loaded) {
            mediaPlayer.setVolume(fVolume, fVolume);
        }
    }
}
