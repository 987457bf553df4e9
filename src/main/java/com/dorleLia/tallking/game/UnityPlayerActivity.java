package com.dorleLia.tallking.game;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The launcher: hosts the Unity player. When the game leaves the screen it arms the next reminder
 * and starts the floating head.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Fixed ID that NotifReceiver posts under, so each reminder replaces the previous one.
     */
    public static int _notifID = Integer.parseInt(BuildConfig.Notif_ID);
    /**
     * Time from arming a reminder to its broadcast.
     */
    static final long NOTIF_ODLAGANJE = 4 * AlarmManager.INTERVAL_HOUR;

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SpremiNotifikaciju(this);
        startService(new Intent(this, srvFloatingWidget.class));
    }

    /**
     * Arms the next reminder. The same request code replaces an alarm that is still pending.
     */
    public static void SpremiNotifikaciju(Context context) {
        Intent intent = new Intent(context, NotifReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + NOTIF_ODLAGANJE, pi);
    }
}
