/*
 * Checks the reminder cycle: launching and stopping the activity arms the alarm in onStop,
 * fireReminder delivers the broadcast through the shadow alarm manager, and the test inspects the
 * notification posted under _notifID. What gets posted is steered by a type string and an optional
 * integer written beforehand to the game's preferences file.
 */
package com.dorleLia.tallking.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow only records alarms; they fire when fireReminder calls fireAlarm.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Launches the game from its launcher intent, then sends it to the background. */
    private void openAndLeaveGame() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class, launcher).setup();
        game.pause().stop();
    }

    private void storeReminder(String type, Integer value) {
        android.content.SharedPreferences.Editor prefs =
                app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit();
        prefs.putString("notifikacijaTip", type);
        // A null value leaves notifikacijaVal unwritten.
        if (value != null) prefs.putInt("notifikacijaVal", value);
        // commit() writes synchronously, so the values are in place before the alarm is fired.
        prefs.commit();
    }

    /** Fires the armed alarm as Android would; returns the posted notification, or null. */
    private Notification fireReminder() {
        ShadowAlarmManager.ScheduledAlarm armed = alarms.peekNextScheduledAlarm();
        assertNotNull("no reminder armed", armed);
        alarms.fireAlarm(armed);
        ShadowLooper.idleMainLooper();
        // Every firing must arm the next reminder, even when nothing is posted, which the
        // unknown-type test relies on.
        assertNotNull("next reminder not armed", alarms.peekNextScheduledAlarm());
        return shadowOf(notifications).getNotification(UnityPlayerActivity._notifID);
    }

    private String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void launcherOpensTheGameShowingUnitysPlayer() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class, launcher).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
    }

    @Test
    public void reminderPostsALineOfItsTypeAndTapOpensTheGame() {
        storeReminder("play", null);
        openAndLeaveGame();
        Notification n = fireReminder();

        // Only checks that the text is one of the lines in the play array.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.play)).contains(text(n)));
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.mipmap.ic_notif_play, n.getSmallIcon().getResId());

        // The saved intent is the one wrapped in the notification's tap PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void coinsReminderTakesTheStoredLineAndOnlyAnExistingOne() {
        storeReminder("novcici", 1);
        openAndLeaveGame();
        // A value of 1 expects the line at index 1 of novcici_1.
        assertEquals(app.getResources().getStringArray(R.array.novcici_1)[1], text(fireReminder()));

        // Cleared so that the null expected below cannot be masked by the first notification still
        // being held.
        notifications.cancelAll();
        // No relaunch is needed: the first firing already armed the next alarm, which reads the
        // new value.
        storeReminder("novcici", 3);
        assertNull(fireReminder());
    }

    @Test
    public void unknownTypePostsNothingButRearms() {
        storeReminder("dance", null);
        openAndLeaveGame();
        // fireReminder still asserts the re-arm before returning null.
        assertNull(fireReminder());
    }
}
