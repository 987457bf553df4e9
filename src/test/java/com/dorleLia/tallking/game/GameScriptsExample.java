/*
 * Drives the whole app once under Robolectric and prints what each step yields instead of
 * asserting it. It launches the activity from its launcher intent, stores a reminder type and
 * fires the armed alarm, registers three products with InappHelper and buys two of them. It then
 * stops the activity so the floating-head service can be built from its queued intent, and
 * downloads a sheet from a local HTTP server. Every step shares one Application and its shadowed
 * system services, so the order matters: SpremiNotifikaciju must arm an alarm before fireReminder
 * runs, and the service intent exists only after stop().
 */
package com.dorleLia.tallking.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorleLia.tallking.game.gsheet.DownloadWebpageTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The README's example: Android (Robolectric here) starts the app, and this plays the part of the
 * game's scripts, which run in the Unity engine and call these classes. The plain test command
 * does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private InappHelper billing;

    @Test
    public void play() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class, launcher).setup();
        // setup() has run onCreate, so the first child of the content frame is the view passed to
        // setContentView, the UnityPlayer.
        View shown = ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Opened " + game.get().getLocalClassName() + ", showing " + shown.getClass().getName());

        // The game stores the reminder's type, then asks for the next reminder.
        app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putString("notifikacijaTip", "eat").commit();
        // Under Robolectric the alarm, set four hours ahead, is only recorded; nothing is
        // broadcast until fireReminder fires it by hand.
        UnityPlayerActivity.SpremiNotifikaciju(game.get());
        fireReminder();
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(UnityPlayerActivity._notifID);
        System.out.println("Reminder: " + reminder.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + reminder.extras.getCharSequence(Notification.EXTRA_TEXT));

        billing = new InappHelper(game.get(), game.get());
        billing.setInterstitialHelperInterface(new InappHelper.InappHelperInterface() {
            public void get_inAPP_basic_info(String ime, String id, String cena, String title, String opis) {
                System.out.println("Billing: product " + ime + " (" + id + "): " + title + ", " + cena + ", " + opis);
            }
            public void get_inAPP_kupljen(String id, String ime) {
                System.out.println("Billing: bought " + ime + " (" + id + ")");
            }
            public void get_inAPP_status_promenjen(String id, Boolean status, String ime) {
                System.out.println("Billing: " + ime + " (" + id + ") owned: " + status);
            }
            public void BillingSpreman() {
                System.out.println("Billing: ready");
                // Requesting product details from inside the readiness callback is what produces
                // the product lines printed above.
                billing.inAPP_IncijalizacijaPodataka();
            }
            public void OnError() {
                System.out.println("Billing: error");
            }
        });
        // The fourth argument marks a consumable: in InappHelperTest the product registered with
        // true is consumed after purchase and the false ones are acknowledged.
        billing.dodaj_inAPP("coins", "coins_pack", "inapp", true);
        billing.dodaj_inAPP("noads", "no_ads", "inapp", false);
        billing.dodaj_inAPP("vip", "vip_month", "subs", false);
        ShadowLooper.idleMainLooper();
        // A second pass is needed because the details requested during the first pass post their
        // replies back to the main looper.
        ShadowLooper.idleMainLooper();
        // Cleared so the loop below prints only what the two purchases log.
        ShadowLog.clear();
        billing.inAPP_Kupi("no_ads");
        billing.inAPP_Kupi_ime("coins");
        ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("!!!")) {
            System.out.println("Billing log: " + item.msg);
        }
        billing.proveri_status_artikla("no_ads");

        // The game leaves the screen; Android creates the service the activity started.
        game.pause().stop();
        // Robolectric does not start services itself, so the intent queued by onStop's
        // startService is taken and the service is built from it.
        Robolectric.buildService(srvFloatingWidget.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ImageView head = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // The last ImageView wins, which is the head, since the service adds shadow, close and
            // head in that order.
            if (view instanceof ImageView) head = (ImageView) view;
        }
        System.out.println("Floating head on screen: " + head.isShown() + ", at x=" + ((WindowManager.LayoutParams) head.getLayoutParams()).x
                + ", showing " + picture(head));
        // The receiver arms a new alarm each time it fires, so there is one to fire again here.
        fireReminder();
        System.out.println("After the next reminder the head shows " + picture(head));

        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer sheets = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sheets.createContext("/", exchange -> {
            byte[] body = "/*O_o*/\ngoogle.visualization.Query.setResponse({\"table\":{\"rows\":[{\"c\":[{\"v\":\"tip of the day\"}]}]}});"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        sheets.start();
        // A one-element array because the lambda may only capture an effectively final local.
        boolean[] done = {false};
        new DownloadWebpageTask(json -> {
            System.out.println("Sheet: " + json);
            done[0] = true;
        }).execute("http://127.0.0.1:" + sheets.getAddress().getPort() + "/sheet");
        // The download runs off this thread, but its callback is delivered on the main looper, so
        // the loop sleeps and idles it, giving up after about 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        sheets.stop(0);
    }

    private void fireReminder() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    private String picture(ImageView view) {
        // Maps the drawable back to the name of the resource it was created from, such as
        // fl_left_side.
        return app.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
