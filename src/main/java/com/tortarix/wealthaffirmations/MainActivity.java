package com.tortarix.wealthaffirmations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import helpers.PostEmail;

import objects.Affirmation;
import objects.User;

/**
 * Main screen where the affirmation count, the delay and the playback options are chosen before
 * the player starts.
 */
public class MainActivity extends Activity {

	private int position = 0;
	private int numberOfAffirmations = 0;
	boolean developerMode;
	private Boolean firstTime;
	private Boolean checkboxMusic;
	private Affirmation currentAudio;
	private double delay;
	private Boolean checkboxRepeatTwice;
	private User user;
	private String numberOfAffirmationsText;
	private int timeSelected;
	private Button delayView;
	private Button numberOfAffirmationsView;
	ImageView currentImage;
	boolean cancelDownload;
	private ProgressDialog prgDialog;
	public static final int progress_bar_type = 0;

	/**
	 * Defaults used until the user changes them: a one second delay, with music and repeat
	 * switched off.
	 */
	public MainActivity() {
		developerMode = false;
		firstTime = false;
		checkboxMusic = false;
		delay = 1;
		checkboxRepeatTwice = false;
		cancelDownload = false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Spinner spinner = findViewById(R.id.options_spinner);
		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.options_array,
				android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);

		
		// Set up spinner listener
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {

				// A new category changes the list size, so the count is recomputed on every
				// selection.
				position = pos;
			getNumberAffsDisplay();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}
		};
		
		spinner.setOnItemSelectedListener(listener);
		// get initial value of spinner
		position = spinner.getSelectedItemPosition();
		// Create button objects
		delayView = findViewById(R.id.seconddelay);
		// Must be looked up before getNumberAffsDisplay runs below, because that method writes to
		// this button.
		numberOfAffirmationsView = findViewById(R.id.numberaffs);
		ImageButton playButton = findViewById(R.id.startAudioButton);
		//get and display number of affs
		getNumberAffsDisplay();
		//get delay button display value
		delayView.setText(delay + " Second Delay");
// Shows the registration dialog when no e-mail address has been stored yet.
launchBootstrap();
		// Click listener for start button
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPlayerActivity();
			}
		});
	}

	/**
	 * Counts the affirmations for the current spinner position and shows that number. This
	 * replaces any count typed into the numberAffs dialog. A count of 1 shows "Affirmation" and 2
	 * shows "Affirmations".
	 */
	public void getNumberAffsDisplay(){
		numberOfAffirmations = Affirmation.generateAffirmations(this, position).size();
		
		numberOfAffirmationsView.setText(numberOfAffirmations + " "
				+ ((numberOfAffirmations > 1) ? "Affirmations" : "Affirmation"));
	}

	public void checkboxMusicClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();

		if (checked) {
			// music is on
			checkboxMusic = true;
		} else {
			// music is off
			checkboxMusic = false;
		}
	}


	public void checkboxRepeatTwiceClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();

		if (checked) {
			// repeat twice is on
			checkboxRepeatTwice = true;
		} else {
			// repeat twice is off
			checkboxRepeatTwice = false;
		}
	}

	/**
	 * The typed count is not limited to the size of the list. It is passed to the player as it
	 * stands.
	 */
	public void numberAffs(View view) {
		// Create custom alert and listen for okay or cancel changes
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Number Of Affirmations");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// There is no signed flag, so a minus sign cannot be typed. A value too large for an int
		// also fails to parse and keeps the old count.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText("" + numberOfAffirmations);
		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				try {
					numberOfAffirmations = Integer.parseInt(input.getText()
							.toString());
				} catch (NumberFormatException e) {
					// keep the previous value on empty or invalid input
					return;
				}
				numberOfAffirmationsView.setText(numberOfAffirmations
						+ " "
						+ ((numberOfAffirmations > 1) ? "Affirmations"
								: "Affirmation"));
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		builder.show(); // show the modal
	}

	public void secondDelay(View view) {
		// Create custom alert and listen for okay or cancel changes
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Affirmation Delay");
		// secondDelay button starts here
		builder.setMessage("Time Delay After Each Affirmation in Seconds. Hint: Can be a decimal number.");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// Allows digits and a decimal point but no sign, so the delay cannot be negative.
		input.setKeyListener(DigitsKeyListener.getInstance(false, true));
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The delay is a double, so the default shows as "1.0".
		input.setText("" + delay);

		// secondDelay button user input ends here

		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// For example, "2.5" becomes 2.5, which the player waits as 2500 ms.
					delay = Double.parseDouble(input.getText().toString());
				} catch (NumberFormatException e) {
					// keep the previous value on empty or invalid input
					return;
				}
				delayView.setText(delay + " Second Delay");

			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		builder.show(); // show the modal
	}

	/**
	 * The bundle keys must match the extras that PlayerActivity.onCreate reads.
	 */
	private void startPlayerActivity() {
		// pass data to new intent
		Bundle bundle = new Bundle();

		bundle.putInt("numberOfAffirmations", numberOfAffirmations);
		bundle.putBoolean("checkboxMusic", checkboxMusic);
		bundle.putBoolean("checkboxRepeatTwice", checkboxRepeatTwice);
		bundle.putDouble("delay", delay);
		bundle.putInt("position", position);

		// make new intent
		Intent playerIntent = new Intent(MainActivity.this,
					PlayerActivity.class);
		playerIntent.putExtras(bundle);
		startActivity(playerIntent);

	}

	// check for an internet connection
	public boolean isInternetAvailable() {
		// This returns true for any active network, without checking whether it is connected.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

/**
 * This dialog cannot be cancelled. Only Submit closes it, and an address that fails validation
 * opens the dialog again with the message passed in.
 */
public void firstLaunchModal(String message){
	LinearLayout layout = new LinearLayout(this);
	layout.setOrientation(LinearLayout.VERTICAL);
	final EditText firstName = new EditText(this);
	final EditText email = new EditText(this);
	firstName.setHint("Enter your first name.");
	email.setHint("Enter your e-mail address here.");
	layout.addView(email);		
	final CheckBox checkBox = new CheckBox(this);
	checkBox.setText("Opt in for occasional e-mails, updates and tips related to personal finances.");
	
	
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		    ViewGroup.LayoutParams.WRAP_CONTENT,
		    ViewGroup.LayoutParams.WRAP_CONTENT);
	lp.setMargins(10, 10, 10, 10);
	lp.gravity = Gravity.CENTER;
	
	layout.addView(checkBox);
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle("Quick Registration");
	builder.setView(layout);
	builder.setMessage(message);
	builder.setCancelable(false);
	builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String mEmail = email.getText().toString().trim();
			User tempUser = new User("", mEmail);
			PostEmail postEmail = new PostEmail(tempUser);
			if(PostEmail.isValidEmail(mEmail)){
			// The address is saved whether or not the box is checked. Once saved, launchBootstrap
			// skips this dialog on later launches. commit writes synchronously.
			getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("name", "").putString("email", mEmail).commit();
			// The address is posted only when the user opts in.
			if(checkBox.isChecked()){
				postEmail.post();
			}
			
			}else{
				firstLaunchModal("Please Enter a Valid E-mail Address to Continue.");
			}
		}
	});
	
	AlertDialog alertDialog = builder.create();
	alertDialog.show();
	alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	
}
public void launchBootstrap(){
	// A stored non-empty e-mail or developer mode skips registration. The user field is set only
	// in this branch.
	if(!getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("email", "").equals("") || developerMode ){
		//Create a new user
		user = new User(
				getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("name", ""), 
				getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("email", ""));
	}else{
		firstLaunchModal("Quick registration. Enter your e-mail address below to save your settings and receive updates.");
	}
}

}
