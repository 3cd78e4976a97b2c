/*
 * Plays a looping background track at low volume through a single MediaPlayer, looking for
 * name.mp3 in the app assets first and in the app's external files directory otherwise. Once
 * playback starts, play() and stop() fade it in or out on a daemon timer by moving a 0 to 100 step
 * counter that updateVolume() maps to the player's float volume. pause() and resume() share the
 * saved position. The volatile loaded flag, cleared under the handler's lock when the player is
 * released, keeps isplaying(), resume(), stop() and updateVolume() away from a released player.
 */
package handler;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MediaHandlerAudio {

    /**
     * Milliseconds saved by pause() for resume() to seek back to; it is 0 until the first pause.
     */
    private int position = 0;
    private OnStopTrackEventListener mOnStopTrackEventListener;
    /**
     * Current fade step, kept within 0..100 by updateVolume() and moved one step per timer tick by
     * play() and stop().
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

    public MediaHandlerAudio(Context context) {
        this.context = context;


    }
    private MediaPlayer mediaPlayer;
    // Set by load() and cleared once the player is released, after which the handler leaves it alone.
    volatile boolean loaded = false;




    public interface OnStopTrackEventListener {
        public void onStopTrack();
    };

    /**
     * Must run before the other playback methods, since they use mediaPlayer; failures to find or
     * prepare the track are printed or logged, and the method still returns normally.
     */
    public void load(String name) {
        mediaPlayer = new MediaPlayer();
        loaded = true;

        // Built up front for the fallback branch; getExternalFilesDir(null) is the root of the
        // app's own external storage folder.
        String filename = context.getExternalFilesDir(null) + "/" + name + ".mp3";

        AssetManager am = context.getResources().getAssets();
        AssetFileDescriptor fileDescriptor = null;
        try {
            // Falls back to external files when the asset is missing
            am.open(name+".mp3").close();
            Log.i("info", "File Found");
            // The successful open() above only probes for the asset; it is opened again as a
            // descriptor because setDataSource needs the file descriptor with its offset and
            // length inside the packaged app file.
            fileDescriptor = context.getAssets().openFd(name+".mp3");

            long offset = fileDescriptor.getStartOffset();
            long length = fileDescriptor.getLength();


            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), offset, length);
            fileDescriptor.close();
            Log.i("info", "Setting Data Source");

        } catch (IOException e) {
            try {
                // Reached on any IOException from the asset branch, including one thrown after the
                // probe succeeded.
                mediaPlayer.setDataSource(filename);
            } catch  (IOException z) {
                z.printStackTrace();
            }
        }


        try {
            mediaPlayer.prepare();
            // Starts at 0.2 rather than full volume; a later play() or stop() overrides this
            // through updateVolume().
            mediaPlayer.setVolume(.2f,.2f);

            mediaPlayer.start();
            mediaPlayer.setLooping(true);





        } catch (Exception e) {
            Log.i("info", e.toString());
        }
        afterLoad();
    }


    public synchronized boolean isplaying() {

        if (loaded && mediaPlayer.isPlaying()) {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void afterLoad() {

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });

    }

    /**
     * Positive iMilliSeconds fades in from silence, one step per tick over about that long; zero
     * or less sets full volume at once.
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
            // For example, 500 ms gives a 5 ms tick across 100 steps; values under 100 ms divide
            // to 0 and are raised to 1 ms, because Timer.schedule does not accept a zero period.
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

            // Seeks to the position from pause(); when that throws IllegalStateException, only
            // start() is retried.
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
        } catch (IllegalStateException e) {

            mediaPlayer.start();
        }


    }

    public void pause() {
        try {

            mediaPlayer.pause();
            // Taken after pause() so the saved spot is where playback actually stopped.
            position = mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * A positive fadeDuration counts down from step 100 to 0 over about that many milliseconds,
     * then pauses and releases the player from the timer thread.
     */
    public void stop(int fadeDuration)
    {
        if (!loaded) {
            return;
        }
        // Zero releases the player at once. A negative duration silences the track but keeps it
        // looping.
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
                            // Holds the handler's lock so isplaying() and resume() never see a
                            // released player with loaded still true.
                            synchronized (MediaHandlerAudio.this) {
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
                // For example, 3000 ms gives 30 ms per step; under 100 ms the step becomes 1 ms.
                int iStep = (fadeDuration / INT_VOLUME_MAX);

                if (iStep == 0) {
                    iStep = 1;
                }
                timer.schedule(timerTask, iStep, iStep);
            }
        }

    }
    /**
     * Applies change, clamps to 0..100, then computes 1 - ln(100 - step)/ln(100): step 0 is
     * silent, step 90 is 0.5, step 99 is full. At step 100 the log of zero is negative infinity,
     * giving positive infinity, which the clamp turns into 1.0.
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
        // Once the player has been released, ticks still pending from a running timer do nothing.
        if (loaded) {
            mediaPlayer.setVolume(fVolume, fVolume);
        }
    }
}
