/*
 * Tests checkLivePermission on the permission channel for CAMERA with RECORD_AUDIO. When they are
 * not held, the plugin is expected to show a QXAlertDialog first: Agree leads to a system request
 * for both, and Refuse to an answer with opened false. Because the answer comes after a button
 * press, the test sends the call itself through the engine's DartExecutor with a callback that
 * stores the raw reply, presses the button, and decodes the reply later. When both are already
 * held, a plain call answers opened true with no dialog.
 */
package com.sybetro.meetfun.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sybetro.meetfun.nativeui.QXAlertDialog;

import dart.Dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    private static final String CHANNEL = "yimi.permission.flutter.bridge";
    private static final String[] LIVE = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private Dart dart;

    @Before
    public void startApp() {
        dart = Dart.startApp();
    }

    /** Sends the call as Dart does, then presses the dialog's Agree or Refuse; the reply comes later. */
    private AtomicReference<ByteBuffer> callAndAnswerDialog(String method, boolean agree) {
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        // The call is encoded with StandardMethodCodec as a Dart invokeMethod with no arguments
        // would be; reply::set keeps the envelope bytes for later decoding.
        dart.activity.getFlutterEngine().getDartExecutor().sendFromDart(CHANNEL,
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, null)), reply::set);
        // Waits for a QXAlertDialog that is showing, so an older or hidden dialog is never
        // clicked.
        dart.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof QXAlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Button button = findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                agree ? "Agree" : "Refuse");
        assertNotNull(button);
        button.performClick();
        return reply;
    }

    /**
     * Depth-first over the view tree, returning the first Button whose text matches exactly;
     * contentEquals compares the CharSequence text without converting it. Null when no button
     * matches.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Object opened(AtomicReference<ByteBuffer> reply) {
        dart.pumpUntil(() -> reply.get() != null);
        // decodeEnvelope yields the result of a success envelope and throws for an error envelope,
        // so an error reply fails the test here.
        return ((Map<String, Object>) StandardMethodCodec.INSTANCE.decodeEnvelope(reply.get())).get("opened");
    }

    @Test
    public void checkLivePermissionAsksAndAnswersWhatTheSystemGranted() throws Exception {
        AtomicReference<ByteBuffer> reply = callAndAnswerDialog("checkLivePermission", true);
        ShadowActivity activity = shadowOf(dart.activity);
        // The shadow activity records the request once the plugin asks; it stays unanswered until
        // onRequestPermissionsResult is delivered below.
        dart.pumpUntil(() -> activity.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertArrayEquals(LIVE, request.requestedPermissions);

        // The answer is read from what the system then holds.
        shadowOf(dart.activity.getApplication()).grantPermissions(LIVE);
        dart.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(true, opened(reply));
    }

    @Test
    public void heldPermissionsAreOpenedWithoutAskingAndRefusingTheDialogIsNot() {
        shadowOf(dart.activity.getApplication()).grantPermissions(LIVE);
        // With both held, the plain call answers at once, as no dialog waits for a click.
        assertEquals(true, dart.call(CHANNEL, "checkLivePermission", null)
                .<Map<String, Object>>value().get("opened"));

        shadowOf(dart.activity.getApplication()).denyPermissions(LIVE);
        // Denied and refused, the reply is opened false.
        assertEquals(false, opened(callAndAnswerDialog("checkLivePermission", false)));
    }
}
