package com.example.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acme.AcmeServer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity, already
     * taken through create, start and resume by setup().
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @Test
    public void openingShowsTheMainScreenAndAsksForTheCamera()
    {
        assertNotNull(activity.findViewById(R.id.textView));
        // Opening the activity is enough to trigger the camera permission request; no user action
        // precedes it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(175, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertEquals(1, activity.getVersionNumber());
        assertEquals("1.0", activity.getVersionName());

        // Both outcomes are fed in turn, and each must leave its own log line under the activity's
        // debug tag.
        activity.onRequestPermissionsResult(175, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(175, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowLog.getLogsForTag("Debug_MainActivity").stream().anyMatch(log -> log.msg.startsWith("permission was granted")));
        assertTrue(ShadowLog.getLogsForTag("Debug_MainActivity").stream().anyMatch(log -> log.msg.startsWith("permission denied")));
    }

    @Test
    public void scanningDecodesTheCodeAndHandsItOnWithTheVersion() throws Exception
    {
        Scan.tapScanButton(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Tapping scan swaps the content's first child for the scanner view, whose camera must
        // already be previewing.
        assertTrue(content.getChildAt(0) instanceof ZXingScannerView);
        assertTrue(shadowOf(Scan.camera(activity)).isPreviewing());

        Scan.showQrCode(activity, "DOC-42");
        // The expected code ends with the scanned text and also contains the version name 1.0.
        assertEquals("011.0DOC-42", activity.getResultCode());
        // No server runs here, so this only lets the answer screen return before the test ends.
        Scan.awaitAnswer(activity);
    }

    @Test
    public void pausingStopsTheCamera()
    {
        Scan.tapScanButton(activity);
        Camera camera = Scan.camera(activity);
        // Pausing must stop the preview and release the camera, or the camera stays held after the
        // screen leaves.
        controller.pause();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void aKnownDocumentOfAnExpiredVersionOffersTheDownload() throws Exception
    {
        HttpServer server = AcmeServer.start(8484);
        try {
            Scan.answerTo(activity, "DOC-0002");
        } finally {
            server.stop(0);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Votre application a expir\u00e9 depuis " + yesterday));

        // Clears earlier starts, so the null check below sees only what the negative button did.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the click handling posted by performClick.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://downloads.example/images/APK/appverification.apk", download.getDataString());
    }

    @Test
    public void anUnknownDocumentIsAReadError() throws Exception
    {
        HttpServer server = AcmeServer.start(8484);
        try {
            assertTrue(Scan.answerTo(activity, "DOC-9999").startsWith("Erreur de lecture ou format inconnu"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutServerOrNetworkTheConnectionIsAtFault() throws Exception
    {
        // Nothing listens on 8484 here, so the request fails to connect.
        assertTrue(Scan.answerTo(activity, "DOC-0001").startsWith("Eurreur de connection"));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app reports the phone as offline rather than a connection
        // error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(Scan.answerTo(activity, "DOC-0001").startsWith("Votre mobile est hors connexion"));
    }
}
