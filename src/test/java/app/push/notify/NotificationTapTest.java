/*
 * Checks that tapping a push notification leads to Dart: it takes the Intent saved in the
 * PendingIntent that PushUtils builds for a JSON payload, checks that the manifest resolves it to
 * an activity, starts PushDispatcher with it, and waits for an event on the notification channel
 * that holds the payload's taskid.
 */
package app.push.notify;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import app.util3.PushUtils;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.fenmeria.comm.push.platform.inke.PushDispatcher;

/**
 * A tapped push notification: its intent opens the app's PushDispatcher, which hands the push to
 * Dart on inke_push_channel_notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {
    private static final String CHANNEL = "inke_push_channel_notification";

    @Test
    public void aTappedNotificationReachesDart() {
        Dart dart = Dart.startApp();
        // Registered before the tap, so events sent on the channel are kept for dart.events to
        // read.
        dart.listen(CHANNEL, null);
        Application app = RuntimeEnvironment.getApplication();

        PendingIntent tap = PushUtils.createPushIntent(app, "{\"taskid\":\"task-1\",\"link\":\"meetfun://room\"}", 1);
        Intent intent = shadowOf(tap).getSavedIntent();
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        Robolectric.buildActivity(PushDispatcher.class, intent).setup();

        // Any event whose text contains task-1 counts as the tapped push.
        assertTrue(dart.pumpUntil(() -> dart.events(CHANNEL).stream().anyMatch(e -> e.toString().contains("task-1"))));
    }
}
