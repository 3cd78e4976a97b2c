/*
 * Drives MainActivity in Robolectric with helpers that click views and answer dialogs.
 * registeredLaunch stores an e-mail in the PREFERENCE preferences before launching, answer fills a
 * titled dialog's single text field and presses OK, and play presses start and returns the intent
 * it would start. Tests then read the screen labels and the extras the player would receive. One
 * test runs the signup stub server as a child JVM and reads its printed line to check what the app
 * posted.
 */
package com.tortarix.wealthaffirmations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.media();
    }

    static MainActivity registeredLaunch() throws Exception {
        // commit() writes synchronously, so the e-mail is stored before launch reads the
        // preferences.
        prefs().edit().putString("email", "ann@example.com").commit();
        return (MainActivity) Host.launch();
    }

    static android.content.SharedPreferences prefs() {
        return Host.app().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static Intent play(MainActivity main) {
        main.findViewById(R.id.startAudioButton).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the start
        // caused by its own click.
        return shadowOf(main).getNextStartedActivity();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling 0 ms runs callbacks the button posted, such as a follow-up dialog, without
        // advancing time.
        Host.idle(0);
    }

    static void submit(String email, boolean optIn) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The registration layout is expected to hold the e-mail field at child 0 and the opt-in
        // box at child 1.
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) layout.getChildAt(0)).setText(email);
        ((CheckBox) layout.getChildAt(1)).setChecked(optIn);
        ok(dialog);
    }

    static void answer(MainActivity main, int button, String title, String input) {
        main.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title makes sure the input goes to the intended dialog rather than a
        // leftover one.
        assertEquals(title, shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText(input);
        ok(dialog);
    }

    @Test
    public void startShowsTheMainScreen() throws Exception {
        MainActivity main = registeredLaunch();
        Spinner spinner = main.findViewById(R.id.options_spinner);
        // Three categories in this order. The defaults shown are 4 affirmations and a 1.0 second
        // delay, with music and repeat off.
        assertEquals(3, spinner.getCount());
        assertEquals("Billionaires", spinner.getItemAtPosition(0).toString());
        assertEquals("Entrepreneurship", spinner.getItemAtPosition(1).toString());
        assertEquals("Millionaires", spinner.getItemAtPosition(2).toString());
        assertEquals("4 Affirmations", text(main, R.id.numberaffs));
        assertEquals("1.0 Second Delay", text(main, R.id.seconddelay));
        assertFalse(((CheckBox) main.findViewById(R.id.checkbox_music)).isChecked());
        assertFalse(((CheckBox) main.findViewById(R.id.checkbox_repeat)).isChecked());
        assertTrue(main.findViewById(R.id.startAudioButton).isShown());
    }

    @Test
    public void firstLaunchAsksForAValidEmailOnce() throws Exception {
        Host.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quick Registration", shadowOf(dialog).getTitle());
        // The dialog is not cancelable, so it cannot be dismissed without giving an address.
        assertFalse(shadowOf(dialog).isCancelable());
        submit("not an address", false);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // An invalid address brings up a new dialog with an error message rather than reusing the
        // first.
        assertNotSame(dialog, again);
        assertEquals("Please Enter a Valid E-mail Address to Continue.", shadowOf(again).getMessage());
        // The surrounding spaces are trimmed before storing, as the stored value shows.
        submit(" ann@example.com ", false);
        assertEquals("ann@example.com", prefs().getString("email", ""));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        Host.launch();
        // The latest dialog is unchanged after relaunch, so no new registration dialog appears
        // once an e-mail is stored.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void optInPostsTheSubscriberToTheSignupServer() throws Exception {
        // The java launcher runs the stub's source file directly as a separate JVM, and port 0
        // lets the OS pick a free port.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/SignupServer.java", "0").redirectErrorStream(true).start();
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
            // The first printed line is the listening address. Reading it on another thread bounds
            // the wait to 60 seconds.
            String listening = reader.submit(out::readLine).get(60, TimeUnit.SECONDS);
            // Everything from "http" onward becomes the URL that PostEmail posts to.
            System.setProperty("signup.url", listening.substring(listening.indexOf("http")));
            // Queued before the launches, so the next printed line, the first subscriber, is
            // captured.
            Future<String> first = reader.submit(out::readLine);
            Host.launch();
            // Without opt-in nothing is posted, so the stub's subscriber 1 must come from the
            // second registration.
            submit("quiet@example.com", false);
            // Clearing the preferences makes the next launch ask for registration again.
            prefs().edit().clear().commit();
            Host.launch();
            submit("ann@example.com", true);
            // "name=" with nothing after it shows that the posted user's name is the empty string;
            // a null name would arrive as the text "null".
            assertEquals("subscriber 1: {campaign=wealthaffirmations, name=, optintype=android, email=ann@example.com}",
                    first.get(30, TimeUnit.SECONDS));
        } finally {
            System.clearProperty("signup.url");
            stub.destroy();
            // Interrupts the reader thread if a readLine is still waiting.
            reader.shutdownNow();
        }
    }

    @Test
    public void categoryShowsItsCount() throws Exception {
        MainActivity main = registeredLaunch();
        ((Spinner) main.findViewById(R.id.options_spinner)).setSelection(2);
        // Lets the spinner's selection listener run.
        Host.idle(0);
        assertEquals("3 Affirmations", text(main, R.id.numberaffs));
        // The player receives the spinner index as the "position" extra.
        assertEquals(2, play(main).getIntExtra("position", -1));
    }

    @Test
    public void countDialogSetsTheCountAndKeepsItOnBadInput() throws Exception {
        MainActivity main = registeredLaunch();
        answer(main, R.id.numberaffs, "Number Of Affirmations", "1");
        // A count of 1 gets the singular label.
        assertEquals("1 Affirmation", text(main, R.id.numberaffs));
        // Empty input leaves the previous count unchanged.
        answer(main, R.id.numberaffs, "Number Of Affirmations", "");
        assertEquals("1 Affirmation", text(main, R.id.numberaffs));
        assertEquals(1, play(main).getIntExtra("numberOfAffirmations", -1));
    }

    @Test
    public void delayDialogSetsTheDelayAndKeepsItOnBadInput() throws Exception {
        MainActivity main = registeredLaunch();
        answer(main, R.id.seconddelay, "Affirmation Delay", "2.5");
        assertEquals("2.5 Second Delay", text(main, R.id.seconddelay));
        // A lone dot does not parse as a number, so the delay stays at 2.5.
        answer(main, R.id.seconddelay, "Affirmation Delay", ".");
        assertEquals("2.5 Second Delay", text(main, R.id.seconddelay));
        // The delay reaches the player as a double, in seconds.
        assertEquals(2.5, play(main).getDoubleExtra("delay", -1), 0);
    }

    @Test
    public void checkBoxesSetMusicAndRepeat() throws Exception {
        MainActivity main = registeredLaunch();
        // Each click toggles its box. The later second click on music turns it off again while
        // repeat stays on.
        main.findViewById(R.id.checkbox_music).performClick();
        main.findViewById(R.id.checkbox_repeat).performClick();
        Intent on = play(main);
        assertTrue(on.getBooleanExtra("checkboxMusic", false));
        assertTrue(on.getBooleanExtra("checkboxRepeatTwice", false));
        main.findViewById(R.id.checkbox_music).performClick();
        assertFalse(play(main).getBooleanExtra("checkboxMusic", true));
    }

    @Test
    public void internetCheckFollowsTheActiveNetwork() throws Exception {
        MainActivity main = registeredLaunch();
        assertTrue(main.isInternetAvailable());
        // With no active network info, the check reports no connection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(main.isInternetAvailable());
    }
}
