package com.example.verification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does the host's part (Robolectric's) and a user's, and prints what the screen then shows.
 * mvn -q test -Dtest=Launcher -Dcode=TEXT (not in the default test run; start the server stand-in first)
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void run() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: " + Scan.answerTo(activity, System.getProperty("code")));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
    }
}
