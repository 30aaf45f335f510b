/*
 * Drives MovableLayout and Timber directly, without the app's activities. The layout is added to
 * the window manager as an overlay and fed synthetic touches, to check where a drag puts it and
 * when a touch still counts as a click. Timber is called once before and once after allowDebugging
 * is turned on.
 */
package com.cyledex.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.cyledex.screenstream.ui.MovableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.xmode.locationsdk.bsdk.Timber;

/** MovableLayout and Timber, through their own code. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Down time and event time are both 0 and the meta state is 0. The result is whether the view
     * handled the event.
     */
    private static boolean touch(View view, int action, float x, float y) {
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void movableLayoutIsDraggedInsideTheDisplayAndStillClicks() {
        MovableLayout layout = new MovableLayout(app);
        // A one-element array lets the lambda count clicks, since a lambda may only capture
        // effectively final locals.
        final int[] clicks = {0};
        Button button = new Button(app);
        button.setOnClickListener(v -> clicks[0]++);
        layout.addView(button, 100, 50);
        layout.setAdditionalPlacement(1);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(100, 50, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        ((WindowManager)app.getSystemService(Context.WINDOW_SERVICE)).addView(layout, params);
        shadowOf(Looper.getMainLooper()).idle();
        Rect display = new Rect();
        layout.getWindowVisibleDisplayFrame(display);
        // With placement 1 the layout is expected to sit centred across the display when attached.
        // For example, a 1080-wide display gives (1080 - 100) / 2 = 490, where 100 is the layout's
        // width.
        assertEquals((display.width() - 100) / 2, params.x);

        // A drag from (10,10) to (40,30) must move the window by the same 30 and 20: x grows by
        // 30, y goes from 0 to 20, and the drag does not count as a click.
        touch(layout, MotionEvent.ACTION_DOWN, 10, 10);
        touch(layout, MotionEvent.ACTION_MOVE, 40, 30);
        touch(layout, MotionEvent.ACTION_UP, 40, 30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((display.width() - 100) / 2 + 30, params.x);
        assertEquals(20, params.y);
        assertEquals(0, clicks[0]);

        // With y put 40 above the display's top, the next down touch alone is expected to pull the
        // window back to 0.
        params.y = -40;
        touch(layout, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(0, params.y);
        // A move of only 5 and 4 pixels is expected to still count as a click when the finger
        // lifts.
        touch(layout, MotionEvent.ACTION_MOVE, 15, 14);
        touch(layout, MotionEvent.ACTION_UP, 15, 14);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void timberToastsOnlyWhenDebuggingIsAllowed() {
        // Before allowDebugging is set nothing may be toasted; after it is set, the text must
        // appear as a long toast.
        Timber.toastString(app, "hidden");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("allowDebugging", true).commit();
        Timber.toastString(app, "shown");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
