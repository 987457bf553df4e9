/*
 * Builds and posts a notification whose icon and text depend on the type stored under
 * notifikacijaTip in the app's playerprefs SharedPreferences. Most types pick a random entry from
 * their own string array, while novcici reads a stored index from notifikacijaVal. When the chosen
 * text is empty, nothing is posted. A posted notification opens UnityPlayerActivity with the
 * chosen index as not_id, uses UnityPlayerActivity._notifID as its id, and raises a badge count.
 * UnityPlayerActivity.SpremiNotifikaciju runs on every broadcast.
 */
package com.dorleLia.tallking.game;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.flurry.android.FlurryAgent;

import java.util.Random;

public class NotifReceiver extends BroadcastReceiver {
    String notifikacijaTip;
    private Context mContext;
    /**
     * Counts the notifications posted by this receiver instance; the count is what is sent to the
     * badge.
     */
    private int badgeCount=0;
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext=context;

        // The preferences file name is the package name followed by ".v2.playerprefs".
        SharedPreferences sharedPref = context.getSharedPreferences(mContext.getPackageName()+".v2.playerprefs",Context.MODE_PRIVATE);
        // When the key is missing the value is empty, which falls to the default branch and posts
        // nothing.
        notifikacijaTip = sharedPref.getString("notifikacijaTip","");


        Random rnd = new Random();
        // Starts in 1..3. Only novcici and unknown types keep this value, so for novcici the
        // not_id extra is this random number and not the notifikacijaVal index.
        int poruka=rnd.nextInt(3)+1;
        String kojaporukaJeLepa="";
        // Default icon, kept by the wakeup, novcici and opste types.
        int icon =R.mipmap.ic_notif_wakeup;
        Resources res=mContext.getResources();
        switch (notifikacijaTip) {
            case "play" :                       //0

                String [] arrayPlay=res.getStringArray(R.array.play);
                icon=R.mipmap.ic_notif_play;
                // nextInt(length) already returns an index below the length, so the modulo leaves
                // it unchanged. The array must not be empty, because nextInt(0) throws.
                poruka=rnd.nextInt(arrayPlay.length);
                kojaporukaJeLepa=arrayPlay[poruka%arrayPlay.length];
                // The types play, eat, wc, sleep and wakeup pass 1 to 5 to
                // srvFloatingWidget.chImage.
                srvFloatingWidget.chImage(1);

                break;
            case "eat" :                        //1
                String [] arrayEat=res.getStringArray(R.array.eat);
                icon=R.mipmap.ic_notif_eat;
                poruka=rnd.nextInt(arrayEat.length);
                kojaporukaJeLepa=arrayEat[poruka%arrayEat.length];

                srvFloatingWidget.chImage(2);
                break;
            case "wc" :                         //2
                String [] arrayWc=res.getStringArray(R.array.wc);
                icon=R.mipmap.ic_notif_wc;
                poruka=rnd.nextInt(arrayWc.length);
                kojaporukaJeLepa=arrayWc[poruka%arrayWc.length];

                srvFloatingWidget.chImage(3);
                break;
            case "sleep" :                      //3
                String [] arraySleep=res.getStringArray(R.array.sleep);
                icon=R.mipmap.ic_notif_sleep;
                poruka=rnd.nextInt(arraySleep.length);
                kojaporukaJeLepa=arraySleep[poruka%arraySleep.length];

                srvFloatingWidget.chImage(4);
                break;
            case "wakeup" :                     //4
                String [] arrayWakeup=res.getStringArray(R.array.wakeup);
                poruka=rnd.nextInt(arrayWakeup.length);
                kojaporukaJeLepa=arrayWakeup[poruka%arrayWakeup.length];

                srvFloatingWidget.chImage(5);
                break;
            case "novcici" :                    //5
                String [] arrayNovcici=res.getStringArray(R.array.novcici_1);
                // Defaults to 999 when absent. The entry is used only when the index is below the
                // array length; for example, value 2 with five entries selects the third.
                // Otherwise the text stays empty and nothing is posted.
                int poruka_nov=sharedPref.getInt("notifikacijaVal",999);
                if(poruka_nov<arrayNovcici.length){
                    kojaporukaJeLepa=arrayNovcici[poruka_nov];
                }
                break;
            case "opste" :                      //6
                String [] arrayOpste=res.getStringArray(R.array.opste_1);
                poruka=rnd.nextInt(arrayOpste.length);
                kojaporukaJeLepa=arrayOpste[poruka%arrayOpste.length];
                break;
            default :
                // The text stays empty here, so only the preference sync below runs.
                icon=R.mipmap.ic_launcher;
                break;
            }



        if (!kojaporukaJeLepa.equals("") ) {

            Intent intent_igra = new Intent(mContext, UnityPlayerActivity.class);
            intent_igra.putExtra("not_id", poruka);
            intent_igra.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );

            // Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the
            // extras of the previous pending intent, and FLAG_ONE_SHOT lets it fire once.
            PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent_igra ,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setAutoCancel(true)
                    .setSmallIcon(icon)
                    .setTicker(kojaporukaJeLepa)
                    .setContentTitle(mContext.getResources().getString(R.string.app_name))
                    .setContentText(kojaporukaJeLepa)
                    .setContentIntent(pi)
                    .setLights(Color.RED, 500, 500);

                builder.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.notif_sound));

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id makes each new notification replace the one shown before.
            notificationManager.notify(UnityPlayerActivity._notifID, builder.build());

            FlurryAgent.logEvent("not:1");

            badgeCount++;
            // A failure while setting the badge is caught and printed, so it does not stop the
            // notification, which has already been posted.
            try {
                me.leolin.shortcutbadger.ShortcutBadger.applyCount(mContext, badgeCount);
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }

        // Runs whether or not a notification was posted.
        UnityPlayerActivity.SpremiNotifikaciju(mContext);

    }
}
