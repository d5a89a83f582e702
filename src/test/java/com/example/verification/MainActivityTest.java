package com.example.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @Test
    public void openingShowsTheMainScreenAndAsksForTheCamera()
    {
        assertNotNull(activity.findViewById(R.id.textView));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(175, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertEquals(1, activity.getVersionNumber());
        assertEquals("1.0", activity.getVersionName());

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
        assertTrue(content.getChildAt(0) instanceof ZXingScannerView);
        assertTrue(shadowOf(Scan.camera(activity)).isPreviewing());

        Scan.showQrCode(activity, "DOC-42");
        assertEquals("011.0DOC-42", activity.getResultCode());
        Scan.awaitAnswer(activity);
    }

    @Test
    public void pausingStopsTheCamera()
    {
        Scan.tapScanButton(activity);
        Camera camera = Scan.camera(activity);
        controller.pause();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
    }
}
