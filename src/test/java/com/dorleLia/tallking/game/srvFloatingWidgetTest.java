/*
 * Exercises the floating head that the activity's onStop starts. Each test stops a launched
 * activity, builds the service from the intent it queued, and takes the three ImageViews it added
 * to the window manager as shadow, close and head, in that order. Screen width and height are read
 * back from the Sirina and Visina preferences the service has written by then. Touches go straight
 * to the head view, and the static chImage changes the mood picture of whichever head is showing.
 */
package com.dorleLia.tallking.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class srvFloatingWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    private ServiceController<srvFloatingWidget> service;
    private ImageView shadow, close, head;
    private int width, height;

    /** The game leaves the screen; Android creates the service it started. */
    @Before
    public void leaveGame() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup().pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(srvFloatingWidget.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(srvFloatingWidget.class, started).create().startCommand(0, 1);
        List<View> views = windowViews();
        assertEquals(3, views.size());
        shadow = (ImageView) views.get(0);
        close = (ImageView) views.get(1);
        head = (ImageView) views.get(2);
        width = PreferenceManager.getDefaultSharedPreferences(app).getInt("Sirina", 0);
        height = PreferenceManager.getDefaultSharedPreferences(app).getInt("Visina", 0);
    }

    /** The overlay views that the service added, in their order. */
    private List<View> windowViews() {
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews());
        // Keeps only ImageViews, so the indices used above depend on the order in which they were
        // added.
        views.removeIf(view -> !(view instanceof ImageView));
        return views;
    }

    private static int picture(ImageView view) {
        // The mipmap id the current drawable was created from, compared against R.mipmap values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        head.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Presses the head, holds it past a tap (the service reads the wall clock), moves it to (x, y). */
    private void drag(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 10, 110);
        Thread.sleep(350);
        touch(MotionEvent.ACTION_MOVE, x, y);
    }

    @Test
    public void headShowsAtTheLeftEdgeAndATapOpensTheGame() {
        assertEquals(R.mipmap.fl_left_side, picture(head));
        assertEquals(0, params(head).x);
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals(View.INVISIBLE, shadow.getVisibility());

        // A down and an up with no pause between them count as a tap.
        touch(MotionEvent.ACTION_DOWN, 10, 110);
        touch(MotionEvent.ACTION_UP, 10, 110);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // NEW_TASK is required when an activity is started from a service context.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service removes all three views.
        service.destroy();
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void dragMovesTheHeadAndDropSnapsItToTheNearerEdge() throws InterruptedException {
        float y = height * 0.65f;
        // The head started at x=0 and the press was at (10, 110), so it follows the finger: x = 0
        // + (60 − 10) = 50 and y = 100 + (y − 110).
        drag(60, y);
        assertEquals(50, params(head).x);
        assertEquals(100 + (int) (y - 110), params(head).y);
        assertEquals(R.mipmap.fl_dragging, picture(head));
        assertEquals(View.VISIBLE, close.getVisibility());
        // At 65% of the height the close target's alpha is about 0.65 × 1.6667 − 0.3334 ≈ 0.75.
        assertEquals(0.65f * 1.6667f - 0.3334f, params(close).alpha, 0.01f);
        assertEquals(params(close).alpha, params(shadow).alpha, 0f);

        touch(MotionEvent.ACTION_UP, 60, y);
        // Dropped at x=60, nearer the left edge, so the head snaps back to 0 and the close target
        // hides.
        assertEquals(0, params(head).x);
        assertEquals(R.mipmap.fl_left_side, picture(head));
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals(0f, params(close).alpha, 0f);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        drag(width * 0.8f, height * 0.3f);
        // At 30% of the height and 80% of the width the expected alpha is exactly 0.5.
        assertEquals(0.5f, params(close).alpha, 0f);
        touch(MotionEvent.ACTION_UP, width * 0.8f, height * 0.3f);
        assertEquals(R.mipmap.fl_right_side, picture(head));
        // Mood pictures keep the side the head was dropped on.
        srvFloatingWidget.chImage(2);
        assertEquals(R.mipmap.fl_right_side_eat, picture(head));

        service.destroy();
        // A fresh service after a new leaveGame starts on the left again, whatever side the last
        // head ended on.
        leaveGame();
        srvFloatingWidget.chImage(1);
        assertEquals(R.mipmap.fl_left_side_play, picture(head));
    }

    @Test
    public void droppingOnTheCloseZoneStopsTheService() throws InterruptedException {
        // Dropping at the bottom centre, where the close alpha reaches 1, stops the service
        // without opening the game.
        drag(width / 2f, height * 0.95f);
        assertEquals(1f, params(close).alpha, 0f);
        touch(MotionEvent.ACTION_UP, width / 2f, height * 0.95f);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }

    @Test
    public void rotationResavesTheScreenSize() {
        RuntimeEnvironment.setQualifiers("land");
        // The land qualifier swaps the screen's dimensions, and the service resaves them on the
        // configuration broadcast, so width and height trade places.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(height, PreferenceManager.getDefaultSharedPreferences(app).getInt("Sirina", 0));
        assertEquals(width, PreferenceManager.getDefaultSharedPreferences(app).getInt("Visina", 0));
    }

    @Test
    public void moodPicturesFollowTheStateWhileTheHeadShows() {
        int[] left = {R.mipmap.fl_left_side_play, R.mipmap.fl_left_side_eat, R.mipmap.fl_left_side_wc,
                R.mipmap.fl_left_side_sleep, R.mipmap.fl_left_side_wakeup};
        // States 1 to 5 map to the play, eat, wc, sleep and wakeup pictures on the left side.
        for (int state = 1; state <= 5; state++) {
            srvFloatingWidget.chImage(state);
            assertEquals(left[state - 1], picture(head));
        }
        // After state 0 the head is still expected to show the wakeup picture set by state 5.
        srvFloatingWidget.chImage(0);
        assertEquals(R.mipmap.fl_left_side_wakeup, picture(head));

        service.destroy();
        // Once destroyed, the old head no longer follows chImage.
        srvFloatingWidget.chImage(1);
        assertNotEquals(R.mipmap.fl_left_side_play, picture(head));
    }
}
