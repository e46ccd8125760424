/*
 * Tests push notifications from registration through to the content they open. The first test
 * finds the registration service among those the main activity started, runs its onHandleIntent
 * directly, and polls until the server has recorded a device. deliver builds the listener service
 * with a message intent and starts it. Notifications are read from the shadow NotificationManager,
 * and the saved intent of each content intent is built into an activity to check which article it
 * opens. Every wait polls at most 50 times, so a missing result fails its assert instead of
 * hanging.
 */
package com.obbevel.android.aodlib.GoogleCouldMessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Activities.AODSplashActivity;
import com.obbevel.android.aodlib.Managers.AODPushNotificationManager;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodserver.AODContentServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen registers the device for push with the content server, and a push message
 * shows a notification that opens its content.
 */
@RunWith(RobolectricTestRunner.class)
public class AODGCMListenerServiceTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    private static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Delivers a message as the push service would: the stand-in hands the extras to onMessageReceived. */
    private static void deliver(Intent message) {
        // Starts the service with flags 0 and start id 1, the path a delivered message takes.
        Robolectric.buildService(AODGCMListenerService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void registersTheDeviceAndEachPushedArticleOpensFromItsOwnNotification() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();

        // the main screen starts the registration service; the system runs it
        Intent registration = shadowOf(main).getNextStartedService();
        // Skips the other services the main activity started until it reaches the registration
        // service; the result is null if that one never started.
        while (registration != null && (registration.getComponent() == null
                || !registration.getComponent().getClassName().equals(AODGCMRegistrationIntentService.class.getName()))) {
            registration = shadowOf(main).getNextStartedService();
        }
        assertNotNull("the main screen started no registration", registration);
        // Runs onHandleIntent on the test thread, so the registration is sent without a worker
        // thread.
        Robolectric.buildIntentService(AODGCMRegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
        for (int i = 0; i < 50 && mServer.registeredDevices.isEmpty(); i++) {
            AODAppDriver.idle(100);
        }
        assertEquals(1, mServer.registeredDevices.size());

        for (String message : new String[] {"The evening edition is out", "Again"}) {
            // Counts the shown notifications before each delivery, and the wait below ends once
            // the count grows.
            int shown = notifications().size();
            deliver(new Intent().putExtra("from", "123456789012").putExtra("message", message).putExtra("aod", "{\"content\": \"p1\"}"));
            for (int i = 0; i < 50 && notifications().size() == shown; i++) {
                AODAppDriver.idle(100);
            }
        }

        // Two messages for the same content give two notifications; the second does not replace
        // the first.
        assertEquals(2, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("The evening edition is out", shadowOf(notification).getContentText());
        // The small icon is the push drawable.
        assertEquals(R.drawable.push, notification.getSmallIcon().getResId());
        // two waiting notifications: each opens its own content, the second after the first was tapped
        notification.contentIntent.send();
        notifications().get(1).contentIntent.send();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertNotEquals(open.getStringExtra("modelID"), shadowOf(notifications().get(1).contentIntent).getSavedIntent().getStringExtra("modelID"));
        assertEquals(AODContentActivity.class.getName(), open.getComponent().getClassName());
        AODContentActivity content = Robolectric.buildActivity(AODContentActivity.class, open).setup().get();
        AODAppDriver.idle(500);
        // The content activity built from the first notification shows the article pushed as p1.
        assertEquals("Pushed: the evening edition", AODAppDriver.text(content.getWindow().getDecorView(), "pushArticleTitle"));
    }

    @Test
    public void aPushInANewProcessReplacesTheNotificationShowingAndOpensItsOwnArticle() throws Exception {
        mServer = AODAppDriver.startServer();
        AODAppDriver.startApp();
        for (String content : new String[] {"p1", "p2"}) {
            // each push wakes a new process, whose count of notifications starts at 0
            AODPushNotificationManager.sNotificationID = 0;
            deliver(new Intent().putExtra("from", "123456789012").putExtra("message", content).putExtra("aod", "{\"content\": \"" + content + "\"}"));
            // Waits until the notification shown is the one for this push; the message text equals
            // the content key.
            for (int i = 0; i < 50 && (notifications().isEmpty() || !shadowOf(notifications().get(0)).getContentText().equals(content)); i++) {
                AODAppDriver.idle(100);
            }
        }

        // Only one notification remains, and it opens the article of p2, not that of p1.
        assertEquals(1, notifications().size());
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        AODContentActivity content = Robolectric.buildActivity(AODContentActivity.class, open).setup().get();
        AODAppDriver.idle(500);
        assertEquals("Pushed: the morning edition", AODAppDriver.text(content.getWindow().getDecorView(), "pushArticleTitle"));
    }

    @Test
    public void aMessageWithoutContentOpensTheSplashAndOneWithUnusableContentShowsNothing() throws Exception {
        mServer = AODAppDriver.startServer();

        // A content key the server cannot resolve, and an aod value that is not JSON, show no
        // notification.
        deliver(new Intent().putExtra("from", "123456789012").putExtra("message", "No such article").putExtra("aod", "{\"content\": \"none\"}"));
        deliver(new Intent().putExtra("from", "123456789012").putExtra("message", "Not JSON").putExtra("aod", "content none"));
        // A message with no aod value still notifies.
        deliver(new Intent().putExtra("from", "/topics/news").putExtra("message", "Open the app"));
        AODAppDriver.idle(2000);

        // Only the message without aod shows a notification, and it opens the splash activity, not
        // a content page.
        assertEquals(1, notifications().size());
        assertEquals("Open the app", shadowOf(notifications().get(0)).getContentText());
        assertEquals(AODSplashActivity.class.getName(),
                shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
