/*
 * Holds the streaming state for bound screens and moves it through startup checks, play, pause and
 * stop. Settings are read into fields on create and on each restart. restart stops the pipeline,
 * cancels a running check and queues a new one on a single worker thread. The check validates the
 * target for the network mode and sets ready, running and the message. Messages go out as
 * broadcasts limited to this package, with start and end flags around each check. While the
 * pipeline plays, a main-thread timer counts played time against FREE_STREAMING_TIME, summed
 * across plays.
 */
package com.cyledex.screenstream.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.cyledex.screenstream.PreferenceActivity;
import com.cyledex.screenstream.R;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import discovery.CastDevice;
import discovery.DeviceDiscovery;

/**
 * The stream service: reads the settings, runs the startup checks for the network mode, drives the
 * pipeline and tells the main screen its state through broadcasts on
 * com.cyledex.screenstream.service.receiver.
 */
public class ScreenStreamService extends Service {

    /** Free streaming time of a process; a watched rewarded video gives it again. */
    public static final long FREE_STREAMING_TIME = 10 * 60 * 1000;

    /**
     * Returned from onBind, so a bound client can call the service's methods directly.
     */
    public class ServiceBinder extends Binder {
        public ScreenStreamService getService() {
            return ScreenStreamService.this;
        }
    }

    private final IBinder binder = new ServiceBinder();
    /**
     * A single thread runs checks one at a time in submit order. shutdownNow in onDestroy
     * interrupts a running check.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so timeLimit runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires when the free time is used up. It stops the pipeline and sets unsupportedDevice, which
     * makes every later start return early, because nothing in this class clears it.
     */
    private final Runnable timeLimit = new Runnable() {
        @Override
        public void run() {
            nativeStopEncService();
            unsupportedDevice = true;
            setMessage("ERROR//message_time_limit");
        }
    };

    /**
     * The network mode id from settings: 3 streams to an RTMP platform, 6 records to a folder, 4
     * also looks up cast devices, and any other mode uses the HTTP address.
     */
    public int state;
    public int resolution;
    public String address;
    public String streamUrl;
    public String lastUrl;
    public String streamSession;
    public String message;
    public String defaultMessage;
    public String pendingMessage;
    /**
     * One of STOPPED, PLAYING or PAUSED, set by nativeStopEncService, start and pause.
     */
    public String pipelineState = "STOPPED";
    public boolean ready;
    public boolean running;
    public boolean usbSupported;
    public boolean warnOnMobileData;
    public boolean unsupportedDevice;
    /**
     * Played milliseconds summed over all plays; playingSince is the uptime at the latest start.
     */
    public long streamedTime;
    private long playingSince;
    /**
     * Volatile so a thread reading it sees the latest task set by the synchronized restart.
     */
    public volatile Future<?> startupTask;

    public final boolean canCapture = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * Projection is needed on the same versions that can capture, Lollipop and later.
     */
    public final boolean projectionRequired = canCapture;
    public MediaProjection projection;
    public Intent projectionIntent;
    public int resultCode;
    public int captureFailures;

    public String castDeviceType;
    public CastDevice castDevice;

    @Override
    public void onCreate() {
        super.onCreate();
        defaultMessage = getString(R.string.STOPPED);
        readSettings();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stopping first banks the played time and removes the pending limit before the worker is
        // interrupted.
        nativeStopEncService();
        executor.shutdownNow();
        super.onDestroy();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void readSettings() {
        SharedPreferences preferences = preferences();
        // A stored value that is not a number makes parseInt throw NumberFormatException.
        state = Integer.parseInt(preferences.getString("network_mode_value", PreferenceActivity.defaultNetworkMode));
        resolution = Integer.parseInt(preferences.getString("resolution_value", "720"));
        usbSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY);
        // False only when the device supports USB accessories and the user chose USB.
        warnOnMobileData = !(usbSupported && preferences.getBoolean("use_usb_value", false));
        // In mode 6 the address is the recording folder; otherwise it is the first IPv4 HTTP
        // address, or null without one.
        address = (state == 6) ? recordingPath() : httpAddress();

        // In mode 4 the cast devices found make casting possible, to the chosen one or a browser.
        castDevice = null;
        castDeviceType = null;
        // Outside mode 4, or with no devices found, both cast fields stay null.
        if ((state == 4) && !DeviceDiscovery.getDevices().isEmpty()) {
            String selected = preferences.getString("media_router_selected_value", null);
            // This fallback is kept when the saved name matches no device, as with the browser
            // entry or no saved choice.
            castDeviceType = "Browser";
            for (CastDevice device : DeviceDiscovery.getDevices()) {
                // If several devices share the name, the last one in the list wins.
                if (device.getFriendlyName().equals(selected)) {
                    castDevice = device;
                    castDeviceType = device.getType();
                }
            }
        }
    }

    /** The live platform: one of rtmp_service_values. */
    public String getStreamPlatform() {
        return preferences().getString("rtmp_service_value", "youtube");
    }

    private String recordingPath() {
        // Defaults to a recordings folder under the app's external files directory.
        return preferences().getString("file_recording_path_value", new File(getExternalFilesDir(null), "recordings").getPath());
    }

    private String httpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if ((inetAddress instanceof Inet4Address) && !inetAddress.isLoopbackAddress()) {
                        return "http://" + inetAddress.getHostAddress() + ":" + preferences().getString("server_port_value", "8080");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null here becomes message_no_network in the startup check.
        return null;
    }

    /** The target of the mode set now: the HTTP address with the mode's path, the platform's URL with its key, or the recording path. */
    public String currentUrl() {
        SharedPreferences preferences = preferences();
        // The mode is read afresh rather than taken from state, so it follows settings changed
        // since the last readSettings.
        int mode = Integer.parseInt(preferences.getString("network_mode_value", PreferenceActivity.defaultNetworkMode));
        switch (mode) {
            case 3:
                String platform = getStreamPlatform();
                // The result is the URL and the key joined by a slash. An empty URL gives a
                // leading slash and an empty key gives a trailing one, both of which the check
                // rejects.
                return preferences.getString(platform + "_rtmp_stream_url_value", "") + "/"
                        + preferences.getString(platform + "_rtmp_stream_key_value", "");
            case 6:
                return recordingPath();
            default:
                String http = httpAddress();
                return (http == null) ? null : http + "/" + mode;
        }
    }

    public synchronized void restart() {
        // Stopping first banks the played time. cancel(true) interrupts a running check, which
        // then leaves the fields unset.
        nativeStopEncService();
        if (startupTask != null) {
            startupTask.cancel(true);
        }
        // The settings are reread before submitting, so the check sees the new state.
        readSettings();
        startupTask = executor.submit(new Runnable() {
            @Override
            public void run() {
                runStartupChecks();
            }
        });
    }

    private void runStartupChecks() {
        sendStatus("com.cyledex.screenstream.startStartupChecks");
        // These are cleared first, so start refuses to play while a check runs.
        ready = false;
        running = false;
        streamSession = null;
        String url = currentUrl();
        String error = null;
        if (state == 3) {
            if (url.startsWith("/") || url.endsWith("/")) {
                error = "message_stream_key_missing";
            }
        } else if (state == 6) {
            File folder = new File(url);
            // The folder must exist or be creatable, and it must be writable.
            if (!(folder.isDirectory() || folder.mkdirs()) || !folder.canWrite()) {
                error = "message_path_not_writable";
            }
        } else if (url == null) {
            error = "message_no_network";
        } else {
            try {
                new ServerSocket(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1, url.lastIndexOf('/')))).close();
            } catch (IOException | RuntimeException e) {
                error = "message_port_in_use";
            }
        }
        // A cancelled check sets nothing, but still ends so that the screen dismisses its dialog.
        if (!Thread.currentThread().isInterrupted()) {
            // Both URLs are set even when the check failed.
            lastUrl = url;
            streamUrl = url;
            if (error == null) {
                streamSession = url;
                ready = true;
                running = true;
                setMessage("STATE//STOPPED");
            } else {
                setMessage("ERROR//" + error);
            }
        }
        // Sent in every case, so each start flag gets its end.
        sendStatus("com.cyledex.screenstream.endStartupChecks");
    }

    private void sendStatus(String flag) {
        // setPackage keeps the broadcast within this app.
        sendBroadcast(new Intent("com.cyledex.screenstream.service.receiver").setPackage(getPackageName()).putExtra(flag, true));
    }

    /** Takes TYPE//KEY, KEY naming a string resource; an ERROR waits in pendingMessage until the screen shows it. */
    public void setMessage(String value) {
        // The limit of 2 keeps any later "//" inside the key; callers here all pass TYPE//KEY.
        String[] parts = value.split("//", 2);
        // getIdentifier returns 0 when no string resource has that name, and the key is then shown
        // as it is.
        int id = getResources().getIdentifier(parts[1], "string", getPackageName());
        String text = (id != 0) ? getString(id) : parts[1];
        Intent status = new Intent("com.cyledex.screenstream.service.receiver").setPackage(getPackageName());
        // An error is flagged for the screen only when its text differs from the current message,
        // so repeats are not raised again. streamingMessage goes out on every call.
        if (parts[0].equals("ERROR") && !text.equals(message)) {
            pendingMessage = text;
            status.putExtra("com.cyledex.screenstream.gstreamerMessage", text);
        }
        message = text;
        sendBroadcast(status.putExtra("com.cyledex.screenstream.streamingMessage", text));
    }

    public void start() {
        // Play needs a passed check, no time-limit stop, and no play already running.
        if (unsupportedDevice || !ready || pipelineState.equals("PLAYING")) {
            return;
        }
        pipelineState = "PLAYING";
        playingSince = SystemClock.uptimeMillis();
        // The delay is the time left. For example, 4 minutes already streamed leaves a 6-minute
        // delay. A negative delay counts as zero.
        handler.postDelayed(timeLimit, FREE_STREAMING_TIME - streamedTime);
        setMessage("STATE//PLAYING");
    }

    public void pause() {
        if (pipelineState.equals("PLAYING")) {
            stopClock();
            pipelineState = "PAUSED";
            setMessage("STATE//PAUSED");
        }
    }

    private void stopClock() {
        if (pipelineState.equals("PLAYING")) {
            // Counted only while PLAYING, so pausing and then stopping does not add the time
            // twice. For example, start at uptime 1000 and stop at 61000 adds 60000.
            streamedTime += SystemClock.uptimeMillis() - playingSince;
        }
        // Each start posts the timer again with the smaller remainder.
        handler.removeCallbacks(timeLimit);
    }

    /** Stands for the native encoder: the pipeline is in use while it plays or pauses. */
    public boolean nativeIsPipelineUsed() {
        return !pipelineState.equals("STOPPED");
    }

    public void nativeStopEncService() {
        stopClock();
        pipelineState = "STOPPED";
    }

    public void initProjection(Intent intent) {
        projectionIntent = intent;
        // The kept consent is taken as granted with RESULT_OK.
        initProjection(Activity.RESULT_OK);
    }

    /** Makes the projection from the kept consent, once one was given. */
    public void initProjection(int resultCode) {
        this.resultCode = resultCode;
        // A projection is made once per service. Without a consent intent only resultCode is
        // stored.
        if ((projection == null) && (projectionIntent != null)) {
            MediaProjectionManager projectionManager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = projectionManager.getMediaProjection(resultCode, projectionIntent);
        }
    }
}
