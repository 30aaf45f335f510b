/*
 * Opens the app the way the launcher does. The manifest's launcher activity runs first, and the
 * activity it starts next becomes the ScreenStreamActivity that tests drive. A real
 * ScreenStreamService is created up front and its binder registered with Robolectric, so the
 * activity's bind reaches it. Tests then alternate between actions and three helpers: settle runs
 * queued main-thread work and waits on the service's startup task, answer replies to a pending
 * for-result request, and screen renders the visible views as text for assertions.
 */
package com.cyledex.screenstream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyledex.screenstream.service.ScreenStreamService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import unnamed.StreamControlFragment;

/**
 * Opens the app as its user does, from the manifest's launcher intent, and plays the host's part
 * that Robolectric leaves out: the real ScreenStreamService, created and handed to the bind.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run before the constructor body, so the service already exists when its
     * binder is registered below.
     */
    public final ScreenStreamService service = Robolectric.buildService(ScreenStreamService.class).create().get();
    public final ActivityController<ScreenStreamActivity> controller;
    public final ScreenStreamActivity activity;
    public final StreamControlFragment fragment;

    @SuppressWarnings("unchecked")
    public AppHost() throws Exception {
        // Robolectric does not connect bindService calls by itself. Mapping the service's
        // component to its binder makes the activity's bind deliver this very service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenStreamService.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is taken from the launch intent's component, so the start follows
        // whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcher = (Class<? extends Activity>)Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // The main activity is built from the intent the splash activity started, so any extras it
        // put there reach the activity under test.
        controller = Robolectric.buildActivity(ScreenStreamActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        activity = controller.get();
        fragment = (StreamControlFragment)activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
        settle();
    }

    /** Lets the refresh timer, the service's startup checks and the main looper run until they are quiet. */
    public void settle() throws Exception {
        // Ten rounds each run the main looper, wait up to five seconds on the startup task and
        // sleep 30 ms. Work queued in one round, such as a timer tick or a broadcast, can then run
        // in a later round. The task is read anew each time because a restart may replace it. A
        // task that fails or runs past five seconds makes settle throw.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Future<?> task = service.startupTask;
            try {
                if (task != null) {
                    task.get(5, TimeUnit.SECONDS);
                }
            } catch (CancellationException e) {
                // a later restart took its place
            }
            Thread.sleep(30);
        }
        // A last idle runs whatever the final sleep let be posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity that the app started for a result last, as the user would there. */
    public void answer(int resultCode, Intent data) throws Exception {
        // Each call takes one pending for-result request from Robolectric's record, so repeated
        // answers reply to different requests. With none left, the call returns null and reading
        // its intent throws NullPointerException.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, data);
        settle();
    }

    /** The visible texts and buttons, in layout order. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden branch is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Floating action buttons carry no text, so their content description is shown in
        // brackets, with " (disabled)" added while disabled. This is how "[Start]" comes out.
        if (view instanceof FloatingActionButton) {
            out.append("[").append(view.getContentDescription()).append(view.isEnabled() ? "" : " (disabled)").append("]\n");
        } else if ((view instanceof TextView) && (((TextView)view).getText().length() > 0)) {
            // Button is a TextView, so it is recognised inside this branch. Buttons get brackets
            // and other texts a bare line. Empty texts are left out, and no TextView or floating
            // button is descended into.
            boolean button = view instanceof android.widget.Button;
            out.append(button ? "[" : "").append(((TextView)view).getText()).append(button ? "]\n" : "\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                describe(((ViewGroup)view).getChildAt(i), out);
            }
        }
    }

    public void close() {
        // The activity goes through pause, stop and destroy in that order. The idle then runs
        // callbacks that the teardown posted before the next test starts.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
