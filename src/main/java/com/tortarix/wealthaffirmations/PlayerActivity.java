/*
 * Plays a shuffled run of affirmation clips, one after another with a pause between them. onCreate
 * reads the settings passed in the intent, builds a queue of 1-based clip indices with
 * generatePlayOrder, and starts playback. Each time onMediaReady is called, it waits the chosen
 * delay and then plays the next index from the queue. When the queue is empty or the stop button
 * is pressed, playerFinish stops the music, releases the wake lock and opens the finished screen.
 * The playing flag and the playOrder queue are the state shared between these steps.
 */
package com.tortarix.wealthaffirmations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import handler.MediaHandler;
import handler.MediaHandlerAudio;
import handler.MediaHandlerInterface;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

import objects.Affirmation;
import objects.User;

public class PlayerActivity extends Activity implements MediaHandlerInterface{
	/**
	 * Set to false by the stop button so that a delayed call already posted does not play another
	 * clip.
	 */
	private Boolean playing;
	TextView affirmationView;
	private ImageButton buttonpause;
	private CountDownTimer cdTimer;
	private WakeLock wl;
	int count = 0;
	
	Random rng = new Random();
	ArrayList<Affirmation> affirmations = new ArrayList<Affirmation>();
	
	/**
	 * Queue of 1-based indices into affirmations; playAffirmation removes entries from the front.
	 */
	ArrayList<Integer> playOrder = new ArrayList<Integer>();
	private double delay;
	private String currentAudioSlug;
	private MediaHandler audio;
	private MediaHandlerAudio backgroundMusic;
	int timeRemaining;
	
	public PlayerActivity(){
		playing = true;
		currentAudioSlug = "";
		audio = new MediaHandler(this);
		backgroundMusic = new MediaHandlerAudio(this);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    	// A partial wake lock keeps the CPU running while the screen is off; it is acquired in
    	// startPlaying and released in playerFinish.
    	wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:MyWakeLock");
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
       
    	setContentView(R.layout.activity_player);
        
		affirmationView = findViewById(R.id.affirmationtext);
    	
    	Intent intent = getIntent();
    	//get position from main activity
    	int position = intent.getIntExtra("position", 0);
    	affirmations = Affirmation.generateAffirmations(this, position);
    	// If the extra is missing, one clip per loaded affirmation is queued.
    	int numberOfAffirmations = intent.getIntExtra("numberOfAffirmations", affirmations.size());
    	position = intent.getIntExtra("position", 0);
    	Boolean checkboxMusic = intent.getBooleanExtra("checkboxMusic", false);
    	Boolean checkboxRepeatTwice = intent.getBooleanExtra("checkboxRepeatTwice", false);
    	delay = intent.getDoubleExtra("delay", 1);
    	playOrder = generatePlayOrder(numberOfAffirmations, playOrder, checkboxRepeatTwice);

    	ImageButton buttonstop = findViewById(R.id.buttonstop);
    	// Stop button click listener
    	buttonstop.setOnClickListener(new View.OnClickListener() {
    	 
    	    // When clicked, stop playback and finish
    	    public void onClick(View view) {
    	    	
    	    playing = false;
    	    try{
    	    	// Exceptions from stopping are ignored so that playerFinish is still reached.
    	    	audio.stop(10);
    	    }catch(Exception e){}
    	    try{
    	    	backgroundMusic.stop(15);
    	    }catch(Exception e){}
    	    	playerFinish();
    	    }
    	});

    	startPlaying(checkboxMusic);
		
	}
	
	
	public void startPlaying(Boolean checkboxMusic){
		wl.acquire();
		if(checkboxMusic){
			User tempUser = new User();
			backgroundMusic.load(tempUser.getBackgroundMusicName());
		}
		playAffirmation();
	}
	public void onMediaReady(){
		//as soon as an affirmation is done play the next one after the delay
		 if(playOrder.size() > 0){
			   Handler handler = new Handler(); 
			    handler.postDelayed(new Runnable() { 
			         public void run() { 
			         	if(playing){
			    		 playAffirmation();
			    		 }
			        } 
			   }, (long) (delay * 1000));
		 }
		 else{
			playerFinish(); 
		 }
	}
	public void playAffirmation(){
		
		count++;
		Log.i("information", count + "");
		
		int pos = playOrder.get(0);
		playOrder.remove(0);
		
		// Queue entries run from 1 to size, hence the minus one.
		Affirmation  audioClip = affirmations.get(pos - 1);
		audio.load(audioClip, this);
		
		 affirmationView.setText(audioClip.getAffirmation());
		 
		 
	}
	
	private void playerFinish(){
		try{
			backgroundMusic.stop(15);
		}catch(Exception e){}
		// The check stops release from being called on a lock that is not held, such as when
		// playerFinish runs a second time.
		if(wl != null && wl.isHeld()){
			wl.release();
		}
		Intent finishedIntent = new Intent(
				this,
				FinishedPlayer.class);

		startActivity(finishedIntent);
		this.finish();
	}
    
	
	/**
	 * Appends passes of a random permutation until the queue reaches numberAffs. A pass is cut off
	 * at the value that ended the previous pass, and a new pass begins. With repeat on, each value
	 * is added twice, so the length can overshoot by one: for 3, it adds x,x then y,y, giving 4.
	 */
	private ArrayList<Integer> generatePlayOrder(int numberAffs, ArrayList<Integer> temp, boolean repeatAffirmations){
		//determine max value
		int maxValue = affirmations.size();
		//get the last value
		int lastValue = 0;
		if(temp.size() > 0){
			lastValue = temp.get(temp.size() - 1);
		}
		for(int x : generateRandomNumbers(maxValue, lastValue)){
			//get a random number, check it is not equal to the last one
			if(x != lastValue){
				if(temp.size() < numberAffs){
					if(repeatAffirmations){
						temp.add(x);
						temp.add(x);
					}else{
						temp.add(x);
					}
				}else{
					return temp;
				}
			}else{
				temp = generatePlayOrder(numberAffs, temp, repeatAffirmations);
				break;
			}
		}
		temp = generatePlayOrder(numberAffs, temp, repeatAffirmations);
		return temp;
	}
	/**
	 * Draws values in 1..maxValue until all of them are present; LinkedHashSet keeps the draw
	 * order, which yields a shuffled permutation. A maxValue of 0 gives an empty set.
	 */
	private Set<Integer> generateRandomNumbers(int maxValue, int lastValue){
	    Set<Integer> generated = new LinkedHashSet<Integer>();
	    while (generated.size() < maxValue)
	    {
	        Integer next = rng.nextInt(maxValue) + 1;
	        generated.add(next);
	    }
		return generated;
	}
}
