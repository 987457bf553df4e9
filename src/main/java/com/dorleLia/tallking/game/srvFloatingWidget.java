/*
 * Runs a floating overlay head that the user can drag over other apps, together with a hidden
 * close target at the bottom of the screen. onCreate measures the display, stores its width and
 * height in default shared preferences, adds three overlay windows and attaches a touch listener;
 * the config-change receiver refreshes the stored size after rotation. The touch listener reads
 * that size back to turn raw touch coordinates into screen fractions. A short tap opens
 * UnityPlayerActivity and stops the service, a drop in the bottom-centre zone stops it, and any
 * other drop snaps the head to the nearer side edge. The static head view and side flag let
 * chImage swap mood images from outside the service.
 */
package com.dorleLia.tallking.game;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class srvFloatingWidget extends Service {

    /**
     * Matches the system configuration-change action; the receiver listening for it is registered
     * at runtime in onCreate.
     */
    private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
    /**
     * Latest display size in pixels, filled by VratiSirinuIVisinu and then copied into
     * preferences.
     */
    int width;
    int height;
    Display display;
    /**
     * True when the last drop snapped the head to the right edge; chImage reads it to choose
     * right- or left-facing images.
     */
    private static boolean desno = false;
    /**
     * Time in milliseconds of the last ACTION_DOWN, used on ACTION_UP to tell a tap from a drag.
     */
    private long vreme;
    /**
     * Layout for the head; params2 is the close icon and params3 the full-width bottom shadow.
     */
    private WindowManager.LayoutParams params;
    private WindowManager.LayoutParams params2;
    private WindowManager.LayoutParams params3;

    private WindowManager windowManager;
    /**
     * Static so chImage can reach the view without a service instance; it is null until onCreate
     * runs and again after onDestroy.
     */
    private static ImageView chatHead;
    private ImageView chatHeadExit;
    private ImageView chatHeadExitBCG;


    /**
     * The service itself, used as the Context inside the touch listener and by the preference
     * helpers, so those helpers need onCreate to have set it first.
     */
    private Service serv = null;

    /**
     * Measured width of the head, subtracted from the screen width when snapping to the right
     * edge.
     */
    private int sirinaChatHead = 0;

//    state =  0 no mood
//    state =  1 play mood
//    state =  2 eat mood
//    state =  3 wc mood
//    state =  4 sleep mood
//    state =  5 wake up mood
    public static void  chImage(int state)
    {
        // Does nothing before onCreate, after onDestroy or while the head is hidden. State 0, or
        // any value outside 1..5, leaves the current image unchanged.
        if (chatHead!=null) {

            if (chatHead.isShown()) {

                // ako je shown

                if (desno) {

                    // desna strana
                    switch (state) {
                        // Right-facing variants; the left branch below maps the same states to
                        // left-facing images.
                        case 1:
                            chatHead.setImageResource(R.mipmap.fl_right_side_play);
                            break;
                        case 2:
                            chatHead.setImageResource(R.mipmap.fl_right_side_eat);
                            break;
                        case 3:
                            chatHead.setImageResource(R.mipmap.fl_right_side_wc);
                            break;
                        case 4:
                            chatHead.setImageResource(R.mipmap.fl_right_side_sleep);
                            break;
                        case 5:
                            chatHead.setImageResource(R.mipmap.fl_right_side_wakeup);
                            break;
                    }


                } else {


                    switch (state) {
                        case 1:
                            chatHead.setImageResource(R.mipmap.fl_left_side_play);
                            break;
                        case 2:
                            chatHead.setImageResource(R.mipmap.fl_left_side_eat);
                            break;
                        case 3:
                            chatHead.setImageResource(R.mipmap.fl_left_side_wc);
                            break;
                        case 4:
                            chatHead.setImageResource(R.mipmap.fl_left_side_sleep);
                            break;
                        case 5:
                            chatHead.setImageResource(R.mipmap.fl_left_side_wakeup);
                            break;
                    }


                }


            }


        }

    }


    public srvFloatingWidget() {
    }

    /**
     * Only started use is supported; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {


        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // Set before the Sacuvaj calls below, which read serv.
        serv = this;

        // Needed before VratiSirinuIVisinu, which asks the window manager for its display.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BCAST_CONFIGCHANGED);

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mBroadcastReceiver,intentFilter);

        VratiSirinuIVisinu();
        Sacuvaj("Visina",height);
        Sacuvaj("Sirina",width);

        chatHead = new ImageView(this);
        chatHead.setImageResource(R.mipmap.fl_left_side);
        // Not laid out yet, so getWidth() would be 0; measure the wrapped image instead.
        chatHead.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        sirinaChatHead = chatHead.getMeasuredWidth();

        chatHeadExitBCG = new ImageView(this);
        chatHeadExitBCG.setBackgroundResource(R.mipmap.fl_bottom_shadow);

        chatHeadExit = new ImageView(this);
        chatHeadExit.setImageResource(R.mipmap.fl_x_close);

        // Close icon: not focusable, so key input still reaches the app underneath; it starts
        // fully transparent and fades in only while the head is dragged.
        params2 = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params2.gravity = Gravity.BOTTOM | Gravity.CENTER;
        params2.alpha = 0.0f;

        // Same as params2 but with full screen width, so the shadow spans the bottom edge.
        params3 = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params3.gravity = Gravity.BOTTOM | Gravity.CENTER;
        params3.alpha = 0.0f;

        // The shadow is added first so the close icon sits over it.
        windowManager.addView(chatHeadExitBCG, params3);
        windowManager.addView(chatHeadExit, params2);

        // Both stay hidden until ACTION_DOWN shows them.
        chatHeadExit.setVisibility(View.INVISIBLE);
        chatHeadExitBCG.setVisibility(View.INVISIBLE);


        // TOP|LEFT gravity makes params.x and params.y pixel offsets from the top-left corner; the
        // head starts on the left edge, matching the left-side image.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;
        // desno is static and outlives a stopped service, so a new head resets it.
        desno = false;

        windowManager.addView(chatHead, params);

        chatHead.setOnTouchListener(new View.OnTouchListener() {
            // Head position and raw touch point captured at ACTION_DOWN; each move offsets from
            // these.
            private int initialX = 0;
            private int initialY = 0;
            private float initialTouchX = 0;
            private float initialTouchY = 0;

            // Whether the dragging image has already been set during the current drag.
            private boolean PrstDole = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {


                try {
                    // Read on every event, so sizes updated by the rotation receiver take effect
                    // on the next touch.
                    int visina = VratiVrednost("Visina");
                    int sirina = VratiVrednost("Sirina");

                    int act = event.getAction();

                    if (act == MotionEvent.ACTION_DOWN) {

                        chatHeadExit.setVisibility(View.VISIBLE);
                        chatHeadExitBCG.setVisibility(View.VISIBLE);

                        vreme = System.currentTimeMillis();

                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();


                        // Consuming DOWN is what lets this view receive the following MOVE and UP
                        // events.
                        return true;

                    } else if (act == MotionEvent.ACTION_UP) {

                        PrstDole = false;

                        // These transparent values take effect in the updateViewLayout calls
                        // further down.
                        params2.alpha = 0.0f;
                        params3.alpha = 0.0f;

                        // A release within 300 ms of DOWN counts as a tap even if the finger
                        // moved, e.g. 250 ms opens the app.
                        if (System.currentTimeMillis() - vreme < 300) {

                            // kratak dodir otvara aplikaciju

                            Intent intent = new Intent(serv, UnityPlayerActivity.class);
                            // Required because the activity is started from a Service context
                            // rather than an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            Log.i("Floating","Stop SRV / Start App");

                            // Stopping leads to onDestroy, which removes all three overlay views.
                            serv.stopSelf();
                        } else {

                            // Raw coordinates divided by the stored screen size give 0..1
                            // fractions.
                            float nas_x = event.getRawX();
                            float nas_y = event.getRawY();
                            float frac_x = nas_x/sirina;
                            float frac_y = nas_y/visina;

                            // Close zone is the bottom 15% of height and middle 40% of width; on
                            // 1080x1920 that is y above 1632 and x between 324 and 756.
                            if (frac_y>0.85 && frac_x>0.3 && frac_x<0.7){

                                Log.i("Floating","Stop SRV");

                                serv.stopSelf();

                            }else {

                                // Snaps to whichever half holds the release point, replacing the
                                // dragging image with the resting side image.
                                if (frac_x < 0.5) {

                                    Log.i("Floating","Left");

                                    chatHead.setImageResource(R.mipmap.fl_left_side);
                                    //Put face closer to edge
                                    params.x = 0;
                                    desno = false;

                                } else {

                                    Log.i("Floating","Right");

                                    // The head's right edge meets the screen edge, e.g. 1080 - 120
                                    // = 960.
                                    chatHead.setImageResource(R.mipmap.fl_right_side);
                                    //Put face closer to edge
                                    params.x = sirina - sirinaChatHead;
                                    desno = true;
                                }
                            }


                            // Applies the new head position and resets the close views to
                            // transparent before hiding them.
                            windowManager.updateViewLayout(chatHead, params);
                            windowManager.updateViewLayout(chatHeadExit, params2);
                            windowManager.updateViewLayout(chatHeadExitBCG, params3);
                            chatHeadExit.setVisibility(View.INVISIBLE);
                            chatHeadExitBCG.setVisibility(View.INVISIBLE);

                        }

                        return true;
                    } else if (act == MotionEvent.ACTION_MOVE) {


                        // Switches to the dragging image once per drag; ACTION_UP clears the flag.
                        if (!PrstDole) {
                            chatHead.setImageResource(R.mipmap.fl_dragging);
                            PrstDole = true;


                        }

                        // Moves by the finger's raw delta, e.g. head at x 0 touched at 50 and
                        // dragged to 250 gives x 200.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(chatHead, params);

                        float nas_y_m = event.getRawY();
                        float frac_y_m = nas_y_m/visina;


                        // Close-target opacity follows the finger's height: 0.5 in the top half,
                        // 1.0 below 80%, and linear between them.
                        if (frac_y_m<0.5)
                        {

                            params2.alpha = 0.5f;
                            params3.alpha = 0.5f;

                        }else {

                            if (frac_y_m>0.8)
                            {

                                params2.alpha = 1.0f;
                                params3.alpha = 1.0f;

                            }else
                            {

                                // Line through (0.5, 0.5) and (0.8, 1.0), so it joins both flat
                                // ranges; e.g. 0.65 gives 0.75.
                                params2.alpha = frac_y_m*1.6667f-0.3334f;
                                params3.alpha = frac_y_m*1.6667f-0.3334f;

                            }


                        }


                        windowManager.updateViewLayout(chatHeadExit, params2);
                        windowManager.updateViewLayout(chatHeadExitBCG, params3);

                        return true;

                    }

                } catch (Exception e) {
                }
                // Any other action, or an exception in the handler, returns false so the event is
                // not consumed.
                return false;
            }
        });


    }


    // An ACTION_CONFIGURATION_CHANGED intent is sent when the device orientation changes
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the registered action is expected, but the check keeps other intents from
            // re-measuring.
            if (action.equals(BCAST_CONFIGCHANGED)) {
                Log.d("Servis","received->"+BCAST_CONFIGCHANGED);

                // postavimo Visinu i Sirinu da bude u preferences u storage
                VratiSirinuIVisinu();
                // Rewrites the stored size so the touch handler's fractions use the rotated
                // dimensions.
                Sacuvaj("Visina",height);
                Sacuvaj("Sirina",width);

                // Orientation is only logged; the stored size above is what the handler uses.
                int orientation = getResources().getConfiguration().orientation;
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    Log.d("Servis","LANDSCAPE");
                }
                else {
                    Log.d("Servis","PORTRAIT");
                }

            }
        }
    };


    // pokrece se u onCreate i pri promeni konfiguracije
    public void VratiSirinuIVisinu()
    {
        display = windowManager.getDefaultDisplay();

        // getSize exists from API 13 on, so older devices use the deprecated getters.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated
        } else {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
    }

    @Override
    public void onDestroy() {

        unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();

        // The null check keeps the views from being removed twice, and nulling the static head
        // makes chImage do nothing afterwards.
        if (chatHead != null) {
            windowManager.removeView(chatHead);
            windowManager.removeView(chatHeadExit);
            windowManager.removeView(chatHeadExitBCG);
            chatHead = null;
        }
    }

    /**
     * apply() updates the in-memory preferences at once, so VratiVrednost sees the value straight
     * away even before it reaches disk.
     */
    public void Sacuvaj(String str,int vrednost)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(serv);
        sharedPrefs.edit().putInt(str,vrednost).apply();

    }
    /**
     * Returns 0 for a key that was never saved; onCreate saves both sizes before the touch
     * listener is attached.
     */
    public int VratiVrednost(String str)
    {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(serv);
        return sharedPrefs.getInt(str,0);

    }
}
