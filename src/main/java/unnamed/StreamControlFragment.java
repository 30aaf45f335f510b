/*
 * Control screen for a screen-streaming service. It starts and binds the service, keeps one static
 * reference to it, and turns button taps, login results and permission answers into service calls
 * such as start, pause, restart and initProjection. Status comes back two ways: through a
 * non-exported broadcast receiver that reads message extras, and through a five-second timer that
 * refreshes the display and restarts the service when its stream URL changes. onResume and the
 * service connection set up the binding, receiver and timer, and onPause tears them down, so those
 * calls must stay paired. On each connection it also migrates stored preferences across app
 * versions and may ask for screen-capture permission.
 */
package unnamed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.appodeal.ads.Appodeal;
import com.cyledex.screenstream.R;
import com.facebook.AccessToken;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyledex.screenstream.PreferenceActivity;
import com.cyledex.screenstream.ScreenStreamActivity;
import com.cyledex.screenstream.StartupSplashActivity;
import com.cyledex.screenstream.service.ScreenStreamService;

import java.util.Timer;
import java.util.TimerTask;

public class StreamControlFragment extends Fragment implements SurfaceTexture.OnFrameAvailableListener
{
	/**
	 * The receiver creates this when startup checks begin and dismisses it when they end. It stays
	 * null until the first start flag arrives.
	 */
	public ProgressDialog startupDialog = null;
	public ImageView logoImage = null;
	public ImageView previewImage = null;

	public LoginButton facebookLoginButton = null;
	public Button twitchButton = null;
	public Button googleButton = null;
	public Button footerButton = null;
	public Button permissionButton = null;
	public Button restartButton = null;
	public Button rewardButton = null;
	public FloatingActionButton menuFab = null;
	public FloatingActionButton startFab = null;
	public FloatingActionButton pauseFab = null;
	public FloatingActionButton stopFab = null;

	public TextView titleText = null;

	public TextView footerText = null;

	public TextView statusText = null;
	public TextView detailText = null;

	public TextView subtitleText = null;
	public ViewGroup streamContainer = null;

	public ViewGroup previewContainer = null;

	public ViewGroup limitContainer = null;
	public TextView limitText = null;

	public ViewGroup hintContainer = null;
	public TextView hintText = null;

	public ViewGroup optionsContainer = null;

	public TextView permissionText = null;
	public ViewGroup permissionContainer = null;

	public ViewGroup actionContainer = null;

	public ViewGroup infoContainer = null;
	public TextView summaryText = null;

	public ViewGroup noticeContainer = null;
	public TextView noticeText = null;

	/**
	 * Each service connection replaces this timer, cancelling the old one first, and onPause
	 * cancels it.
	 */
	public Timer statusTimer = null;
	/**
	 * Created in onCreate. It gets every activity result whose request code is not 4, so it must
	 * exist before any login flow returns.
	 */
	public CallbackManager callbackManager;

	public FirebaseAnalytics firebaseAnalytics = null;
	/**
	 * Created in the constructor and stopped in onDestroy.
	 */
	public FacebookTokenTracker tokenTracker;

	// ------------------------------------------------------------------------

	public StreamControlFragment()
	{
		// Restart the stream once the Facebook login is gone. onDestroy stops the tracker.
		tokenTracker = new FacebookTokenTracker()
		{
			@Override
			public void onAccessTokenChanged(final AccessToken oldToken, final AccessToken newToken)
			{
				// A null new token means the user logged out. The cached session is cleared and
				// the service restarted, but only while the fragment is attached.
				if ((newToken == null) && isAdded()) {
					FacebookLoginState.session = null;
					FacebookLoginState.sessionInfo = null;
					streamService.restart();
				}
			}
		};
	}

	// ------------------------------------------------------------------------
	
	public static void showRewardedAd(final StreamControlFragment controlFragment) {
		final FragmentActivity activity = controlFragment.getActivity();

		// Provider value 3 goes through RewardedAdHelper. Every other value goes through Appodeal,
		// which shows nothing when no rewarded video is loaded yet.
		if (AppSettings.adProvider == 3) {
			RewardedAdHelper.initialize(activity);

			// When no ad is loaded, this tap only starts a load, and the user has to tap again to
			// see the video.
			if (RewardedAdHelper.rewardedAd.isLoaded()) {
				RewardedAdHelper.rewardedAd.show();
			} else {
				RewardedAdHelper.loadAd(activity, RewardedAdHelper.rewardedAd);
			}
		} else if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
			Appodeal.show(activity, Appodeal.REWARDED_VIDEO, "rewarded_time_extension");
		}
	}

	/**
	 * Safe to call from a background thread such as the status timer, because the update is posted
	 * to the UI thread. It does nothing when the fragment has no activity.
	 */
	public static void refreshStatus(final StreamControlFragment controlFragment)
	{
		if (controlFragment.getActivity() != null) {
			controlFragment.getActivity().runOnUiThread(new StreamStatusUpdater(controlFragment));
		}
	}

	/**
	 * Null messages, for example a missing broadcast extra, are dropped here, so callers can pass
	 * extras straight through.
	 */
	public static void postStatusMessage(final StreamControlFragment controlFragment, final String statusMessage)
	{
		if ((statusMessage != null) && controlFragment.isAdded() && (controlFragment.getActivity() != null)) {
			controlFragment.getActivity().runOnUiThread(new StatusMessageRunnable(controlFragment, statusMessage));
		}
	}

	/**
	 * Returns without prompting when the service is unbound, a projection already exists, or
	 * canCapture is false. The user's answer comes back through onActivityResult.
	 */
	public static void requestScreenCapture(final StreamControlFragment controlFragment)
	{
		ScreenStreamService service = streamService;

		if (service != null) {
			if ((service.projection == null) && service.canCapture) {
				try {
					MediaProjectionManager projectionManager = (MediaProjectionManager)service.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
					Intent permissionRequest = projectionManager.createScreenCaptureIntent();
					// Request code 4 must match the check in onActivityResult, which routes this
					// result away from the login callback manager.
					controlFragment.startActivityForResult(permissionRequest, 4);
				} catch (ActivityNotFoundException e) {
					// If no activity handles the capture intent, the error is only logged, and the
					// next connection or end of startup checks may try again.
					e.printStackTrace();
				}
			}
		}
	}
	
	// ------------------------------------------------------------------------
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		// Request code 4 is the one used in requestScreenCapture.
		if (requestCode == 4) {
			// On approval the returned intent is handed to initProjection before restart, so the
			// restarted service can capture the screen.
			if (resultCode == Activity.RESULT_OK) {
				if (streamService != null) {
					streamService.initProjection(intent);
					streamService.restart();
				}
			} else {
				ScreenStreamService service = streamService;
				if (service != null) {
					// Each refusal is counted. The connection handler and the
					// end-of-startup-checks handler stop asking once this reaches 3.
					service.captureFailures++;
					service.restart();
				}
			}
		} else {
			// All other request codes go to the login callback manager. setFragment in
			// onCreateView sends the login results through this fragment.
			callbackManager.onActivityResult(requestCode, resultCode, intent);
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (previewImage != null) {
			final DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The preview is capped at a third of the screen height. For example, a
			// 1920-pixel-high display gives 1920 * 33 / 100 = 633 pixels. This is recomputed on
			// rotation because the height changes.
			previewImage.setMaxHeight(metrics.heightPixels * 33 / 100);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

		// Builds the same stop action with its package prefix swapped for the .trial one and
		// broadcasts it before this app starts its own service.
		String stopServiceAction = "com.cyledex.screenstream.stopService"
				.replace("com.cyledex.screenstream", "com.cyledex.screenstream.trial");
		Intent stopServiceIntent = new Intent(stopServiceAction);
		getActivity().sendBroadcast(stopServiceIntent);

		// startService runs before bindService because binding with flags 0 does not create the
		// service. The started service also outlives the binding that onPause removes.
		getActivity().startService(new Intent(getActivity(), ScreenStreamService.class));
		getActivity().bindService(new Intent(getActivity(), ScreenStreamService.class), serviceConnection, 0);

		// Facebook login callbacks.
		callbackManager = new com.facebook.internal.CallbackManagerImpl();

		// App Rate.
		final Context context = getActivity();
		// Launch counters for the rating prompt live in their own private preference file. Once
		// dontshowagain is true, nothing is counted or shown again.
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (!(prefs.getBoolean("dontshowagain", false))) {
			final SharedPreferences.Editor editor = prefs.edit();
			// The count goes up on every creation of this fragment, including recreation after a
			// configuration change.
			long launch_count = prefs.getLong("launch_count", 0) + 1;
			editor.putLong("launch_count", launch_count);

			Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
			// A stored 0 means no first-launch time has been recorded yet, so the current time is
			// saved once.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
			}

			// Wait at least n days before opening
			if (launch_count >= 6) {
				// Three days is 259,200,000 ms, which still fits in an int. Example: with a first
				// launch at time T, a sixth creation at T plus 2 days shows nothing, while any
				// creation after T plus 3 days shows the dialog, and it shows again each time
				// until dontshowagain is set.
				if (System.currentTimeMillis() >= (date_firstLaunch + (3 * 24 * 60 * 60 * 1000))) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle(String.format(context.getString(R.string.rate_title), context.getString(R.string.app_name)));
					builder.setMessage(String.format(context.getString(R.string.rate_desc), context.getString(R.string.app_name)));

					// All three listeners get the same editor, so they write to the rating
					// preference file.
					builder.setPositiveButton(context.getString(R.string.rate_now), new RatePositiveListener(context, editor));

					builder.setNeutralButton(context.getString(R.string.rate_later), new RateNeutralListener(editor));

					builder.setNegativeButton(context.getString(R.string.rate_never), new RateNegativeListener(editor));

					DialogHelper.applyStyle(builder.show());
				}
			}
			// builder.show() does not block, so this commit saves the new count before any dialog
			// button is tapped.
			editor.commit();
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu optionsMenu, final MenuInflater optionsMenuInflater)
	{
		optionsMenuInflater.inflate(R.menu.options_menu, optionsMenu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// The view is not attached here. The fragment manager adds it to the container.
		View view = inflater.inflate(R.layout.fragment_stream_control, container, false);
		titleText = view.findViewById(R.id.title_text);
		logoImage = view.findViewById(R.id.logo_image);
		statusText = view.findViewById(R.id.status_text);
		// Shows the title string until the first status broadcast replaces it.
		statusText.setText(R.string.title);
		streamContainer = view.findViewById(R.id.stream_container);
		subtitleText = view.findViewById(R.id.subtitle_text);
		
		previewContainer = view.findViewById(R.id.preview_container);
		previewImage = view.findViewById(R.id.preview_image);
		if (previewImage != null) {
			final DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			previewImage.setMaxHeight(metrics.heightPixels * 33 / 100);
		}

		limitContainer = view.findViewById(R.id.limit_container);
		limitText = view.findViewById(R.id.limit_text);
		
		hintContainer = view.findViewById(R.id.hint_container);
		hintText = view.findViewById(R.id.hint_text);
		
		optionsContainer = view.findViewById(R.id.options_container);
		
		permissionContainer = view.findViewById(R.id.permission_container);
		permissionText = view.findViewById(R.id.permission_text);
		
		actionContainer = view.findViewById(R.id.action_container);
		
		infoContainer = view.findViewById(R.id.info_container);
		summaryText = view.findViewById(R.id.summary_text);
		detailText = view.findViewById(R.id.detail_text);
		footerText = view.findViewById(R.id.footer_text);
		
		noticeContainer = view.findViewById(R.id.notice_container);
		noticeText = view.findViewById(R.id.notice_text);
		restartButton = view.findViewById(R.id.restart_button);
		rewardButton = view.findViewById(R.id.reward_button);
		// Only one of the two time-limit buttons is ever visible: the rewarded-video button when
		// the device supports it and the setting is on, otherwise the restart button.
		if (DeviceUtils.supportsRewardedAds(getActivity()) && AppSettings.rewardedAdsEnabled) {
			rewardButton.setVisibility(View.VISIBLE);
			restartButton.setVisibility(View.GONE);
			noticeText.setText(R.string.reward_notice);
			rewardButton.setText(R.string.reward_button_text);
			rewardButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					if (firebaseAnalytics != null) {
						Bundle bundle = BundleHelper.withString("feature_name", "Time limit: watch video");
						firebaseAnalytics.logEvent("feature", bundle);
					}

					// Logs the feature use first (only when analytics exists), then shows or loads
					// a rewarded ad.
					showRewardedAd(StreamControlFragment.this);
				}
			});
		} else {
			rewardButton.setVisibility(View.GONE);
			restartButton.setVisibility(View.VISIBLE);
			noticeText.setText(R.string.notice);
			restartButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					if (firebaseAnalytics != null) {
						Bundle bundle = BundleHelper.withString("feature_name", "Time limit: restart app");
						firebaseAnalytics.logEvent("feature", bundle);
					}

					// Relaunches the splash activity, then finishes and ends the process with
					// System.exit, so the app starts again in a fresh process.
					Intent startIntent = new Intent(getActivity(), StartupSplashActivity.class);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(startIntent);
					getActivity().finish();
					System.exit(0);
				}
			});
		}
		
		menuFab = view.findViewById(R.id.menu_fab);
		FloatingActionButton previewFab = view.findViewById(R.id.preview_fab);
		
		// Stream control buttons.
		startFab = view.findViewById(R.id.start_fab);
		// Each stream button does nothing while the service is unbound (streamService null).
		startFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (streamService != null) {
					streamService.start();
				}
			}
		});
		
		pauseFab = view.findViewById(R.id.pause_fab);
		pauseFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (streamService != null) {
					streamService.pause();
				}
			}
		});
		
		stopFab = view.findViewById(R.id.stop_fab);
		stopFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (streamService != null) {
					// The stop button resets the stream by calling restart, not a separate stop
					// call.
					streamService.restart();
				}
			}
		});
		
		// User permission button.
		permissionButton = view.findViewById(R.id.permission_button);
		
		// Facebook authorization.
		facebookLoginButton = view.findViewById(R.id.facebook_button);
		// setFragment sends the login result to this fragment's onActivityResult, which passes it
		// to callbackManager and then to the callback below.
		facebookLoginButton.setPublishPermissions(FacebookLoginState.publishPermissions);
		facebookLoginButton.setFragment(this);
		facebookLoginButton.getLoginManager().registerCallback(callbackManager, new FacebookLoginCallback()
		{
			@Override
			public void onCancel()
			{
			}

			@Override
			public void onError(final FacebookLoginError facebookException)
			{
			}

			@Override
			public void onSuccess(final Object resultObject)
			{
				LoginResult result = (LoginResult)resultObject;
				FacebookLoginState.checkPermissions(new PermissionRunnable(this));

				AccessToken accessToken = result.getAccessToken();
				// After login, if the token lacks the publish_to_groups permission, publish
				// permissions are requested again from the current activity and target.
				if ((accessToken != null) && (!accessToken.getPermissions().contains("publish_to_groups"))) {
					FacebookLoginState.requestPublishPermissions(ScreenStreamActivity.currentActivity, ScreenStreamActivity.currentTarget, null);
				}
			}
		});
		
		// Twitch authorization.
		twitchButton = view.findViewById(R.id.twitch_button);
		// The listener is a static field, so the fragment whose view was created last gets the
		// callbacks. isAdded guards against a detached one.
		TwitchAuthHelper.listener = new TwitchAuthHelper.AuthListener()
		{
			@Override
			public void onAuthorized(final String token)
			{
				if (isAdded()) {
					streamService.restart();
				}
			}

			@Override
			public void onLoggedOut()
			{
				if (isAdded()) {
					refreshStatus(StreamControlFragment.this);
					// After a logout the status display is refreshed and the service is given the
					// stopped-state message.
					streamService.setMessage("STATE//STOPPED");
				}
			}
		};
		twitchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The button toggles: it starts authorization when not logged in, otherwise it
				// logs out.
				if (!TwitchAuthHelper.isAuthorized(getActivity())) {
					try {
						TwitchAuthHelper.authorize(getActivity());
					} catch (ActivityNotFoundException e) {
						// Shown when no activity can handle the authorization intent. Nothing else
						// changes.
						final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.root_container), getText(R.string.cannot_login), Snackbar.LENGTH_SHORT);
						snackbar.show();
					}
				} else {
					// Log out: clear the cached login and the saved auth state.
					Context activity = getActivity();
					TwitchAuthHelper.accessToken = null;
					TwitchAuthHelper.refreshToken = null;
					TwitchAuthHelper.userId = null;
					TwitchAuthHelper.userName = null;
					// Removing the saved auth state along with the cached fields means the login
					// is not restored from storage later. The restart then runs with no
					// credentials.
					activity.getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE).edit().remove("AUTH_STATE_TWITCH").apply();
					TwitchAuthHelper.authState = null;

					streamService.restart();
				}
			}
		});

		// Google authorization.
		googleButton = view.findViewById(R.id.google_button);
		// Same static-listener arrangement as Twitch: the most recently created view owns the
		// callbacks.
		GoogleAuthHelper.listener = new GoogleAuthHelper.AuthListener()
		{
			@Override
			public void onAuthorized(final String token)
			{
				if (isAdded()) {
					streamService.restart();
				}
			}

			@Override
			public void onLoggedOut()
			{
				if (isAdded()) {
					refreshStatus(StreamControlFragment.this);
					streamService.setMessage("STATE//STOPPED");
				}
			}
		};
		googleButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Same toggle as Twitch: authorize when not logged in, otherwise clear every
				// cached Google field and the saved state.
				if (!GoogleAuthHelper.isAuthorized(getActivity())) {
					try {
						GoogleAuthHelper.authorize(getActivity());
					} catch (ActivityNotFoundException e) {
						final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.root_container), getText(R.string.cannot_login), Snackbar.LENGTH_SHORT);
						snackbar.show();
					}
				} else {
					// Log out: clear the cached login and the saved auth state.
					Context activity = getActivity();
					GoogleAuthHelper.accessToken = null;
					GoogleAuthHelper.refreshToken = null;
					GoogleAuthHelper.channelId = null;
					GoogleAuthHelper.channelName = null;
					GoogleAuthHelper.broadcastId = null;
					GoogleAuthHelper.streamId = null;
					GoogleAuthHelper.userId = null;
					GoogleAuthHelper.userName = null;
					GoogleAuthHelper.streamUrl = null;
					// Only the Google entry is removed, so a saved Twitch login in the same
					// preference file stays.
					activity.getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE).edit().remove("AUTH_STATE_GOOGLE").apply();
					GoogleAuthHelper.authState = null;

					streamService.restart();
				}
			}
		});
		
		footerButton = view.findViewById(R.id.footer_button);
		
		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the tracker so the logout callback cannot fire for a destroyed fragment.
		tokenTracker.stopTracking();
	}

	@Override
	public void onFrameAvailable(final SurfaceTexture surfaceTexture)
	{
		throw null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem optionsMenuItem)
	{
		// Only copy_url is handled here. It puts the service's stream URL on the clipboard, and
		// every item still reaches super.
		switch (optionsMenuItem.getItemId()) {
		case R.id.copy_url:
			ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Streaming url copied ...", streamService.streamUrl);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getActivity(), R.string.url_copied, Toast.LENGTH_SHORT).show();
			break;
		}
		return super.onOptionsItemSelected(optionsMenuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// onResume registers and binds again, and the new connection starts a new status timer.
		getActivity().unregisterReceiver(statusReceiver);
		// Pairs with the bind in onResume and onCreate. Cancelling the timer stops status polling
		// while the screen is hidden.
		getActivity().unbindService(serviceConnection);
		if (statusTimer != null) {
			statusTimer.cancel();
		}
	}

	@Override
	public void onPrepareOptionsMenu(final Menu optionsMenu)
	{
		ScreenStreamService service = streamService;
		// When the service is unbound or not running, all four items are hidden.
		if ((service == null) || (!service.running)) {
			// Hide the option menu when the service has not started.
			if (optionsMenu.findItem(R.id.copy_url) != null) {
				optionsMenu.findItem(R.id.copy_url).setVisible(false);
			}
			if (optionsMenu.findItem(R.id.status) != null) {
				optionsMenu.findItem(R.id.status).setVisible(false);
			}
			if (optionsMenu.findItem(R.id.start) != null) {
				optionsMenu.findItem(R.id.start).setVisible(false);
			}
			if (optionsMenu.findItem(R.id.pause) != null) {
				optionsMenu.findItem(R.id.pause).setVisible(false);
			}
		} else {
			// The stream URL can be copied only in service states 1, 2 and 4.
			if ((service.state == 1) || (service.state == 2)
					|| (service.state == 4)) {
				if (optionsMenu.findItem(R.id.copy_url) != null) {
					optionsMenu.findItem(R.id.copy_url).setVisible(true);
				}
			} else {
				if (optionsMenu.findItem(R.id.copy_url) != null) {
					optionsMenu.findItem(R.id.copy_url).setVisible(false);
				}
			}
			// status, start and pause stay hidden whether or not the service runs.
			if (optionsMenu.findItem(R.id.status) != null) {
				optionsMenu.findItem(R.id.status).setVisible(false);
			}
			if (optionsMenu.findItem(R.id.start) != null) {
				optionsMenu.findItem(R.id.start).setVisible(false);
			}
			if (optionsMenu.findItem(R.id.pause) != null) {
				optionsMenu.findItem(R.id.pause).setVisible(false);
			}
		}
		super.onPrepareOptionsMenu(optionsMenu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		switch (requestCode) {
		// Request code 1 is for the camera. The loop stops at the first camera entry, whether it
		// was granted or not.
		case 1: {
			if (grantResults.length > 0) {
				for (int permissionIndex = 0; permissionIndex < permissions.length; permissionIndex++) {
					if (permissions[permissionIndex].equals(android.Manifest.permission.CAMERA)) {
						if (grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED) {
							// The permission is checked again before a deferred start is posted to
							// the view's message queue.
							if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
								getView().post(new DeferredStartRunnable(this, false, false));
							}
						}
						break;
					}
				}
			}
			break;
		}
		// Request code 2 is for storage. Granting it restarts the service, and a refusal changes
		// nothing.
		case 2: {
			if (grantResults.length > 0) {
				for (int permissionIndex = 0; permissionIndex < permissions.length; permissionIndex++) {
					if (permissions[permissionIndex].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						if (grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED) {
							ScreenStreamService service = streamService;
							if (service != null) {
								service.restart();
							}
						}
						break;
					}
				}
			}
			break;
		}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Same start-then-bind order as onCreate, because bind flags 0 will not create the
		// service.
		getActivity().startService(new Intent(getActivity(), ScreenStreamService.class));
		getActivity().bindService(new Intent(getActivity(), ScreenStreamService.class), serviceConnection, 0);
		registerStatusReceiver();
	}

	private void registerStatusReceiver()
	{
		// Not exported, so only broadcasts from inside this app reach it. It must be unregistered
		// in onPause, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		ContextCompat.registerReceiver(getActivity(), statusReceiver,
				new IntentFilter("com.cyledex.screenstream.service.receiver"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onSaveInstanceState(final Bundle stateBundle)
	{
	}

	/**
	 * Connects the bound service to the screen: it stores the static service reference, migrates
	 * settings, starts the status timer and decides whether to request screen capture.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Called when the connection with the service has been established, giving us the object we can use to interact with the service.
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// We've bound to ScreenStreamService.ServiceBinder, cast the IBinder and get ScreenStreamService instance.
			ScreenStreamService.ServiceBinder binder = (ScreenStreamService.ServiceBinder)service;
			// The static field is shared by every instance and by the static helpers above. Each
			// of them checks it for null.
			streamService = binder.getService();

			if (getActivity() != null) {
				// Migrate the stored preferences from older app versions.
				SharedPreferences currentPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// If the package lookup fails, packageInfo stays null and both migration and the
				// version update are skipped.
				PackageInfo packageInfo = null;
				try {
					packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (packageInfo != null) {
					int currentVersionCode = packageInfo.versionCode;
					// A stored 0 means no earlier version was recorded, so no migration runs and
					// only the current version is saved.
					int lastVersionCode = currentPreferences.getInt("app_version_code_value", 0);
					
					if (lastVersionCode > 1000) {
						// Stored codes above 1000 lose their first digit. For example, 2155
						// becomes "155", which is 155. Exactly 1000 is left as it is.
						lastVersionCode = Integer.parseInt(String.valueOf(lastVersionCode).substring(1));
					}
					
					if (lastVersionCode > 0) {
						if (lastVersionCode < 19) {
							SharedPreferences.Editor preferencesEditor = currentPreferences.edit();
							// Versions below 19 get all preferences wiped. The later steps still
							// run on the cleared preferences.
							preferencesEditor.clear();
							preferencesEditor.apply();
						}
						
						// Restart the app.
						if ((lastVersionCode < 94) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
							if (lastVersionCode >= 38) {
								// Stop the service.
								streamService.nativeStopEncService();

								// Restart the app.
								Intent restartIntent = new Intent(getActivity().getIntent());
								// FLAG_CANCEL_CURRENT replaces any pending relaunch intent, and
								// FLAG_IMMUTABLE is required by newer platforms.
								PendingIntent intent = PendingIntent.getActivity(getActivity(), 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
								AlarmManager manager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
								manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);

								SharedPreferences.Editor preferencesEditor = currentPreferences.edit();
								preferencesEditor.putInt("app_version_code_value", 94);
								// commit writes synchronously, so the recorded version survives
								// the System.exit that follows.
								preferencesEditor.commit();

								getActivity().finish();
								System.exit(2);
							}
						}

						// Reset the camera effect from "none" to the default.
						if (lastVersionCode < 99) {
							// A missing key defaults to vignette, so only an explicit none is
							// rewritten.
							String effectsValue = currentPreferences.getString("camera_effect_value", "vignette");
							if (effectsValue.equals("none")) {
								SharedPreferences.Editor preferencesEditor = currentPreferences.edit();
								preferencesEditor.putString("camera_effect_value", "vignette");
								preferencesEditor.apply();
							}
						}

						// Remove the turbo option.
						if (lastVersionCode < 155) {
							SharedPreferences.Editor preferencesEditor = currentPreferences.edit();
							preferencesEditor.remove("use_browser_html5_turbo_value");
							preferencesEditor.apply();
						}

						// Remove the audio source option on Android 10 and later.
						if ((lastVersionCode < 181) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
							SharedPreferences.Editor preferencesEditor = currentPreferences.edit();
							preferencesEditor.remove("audio_source_value");
							preferencesEditor.apply();
						}
					}

					// Update the app version code.
					SharedPreferences.Editor preferencesEditor = currentPreferences.edit();
					// The current version is always recorded, so each migration step runs at most
					// once per upgrade.
					preferencesEditor.putInt("app_version_code_value", currentVersionCode);
					preferencesEditor.apply();
				}
			}
			
			// Refresh the status display.
			if (getActivity() != null) {
				// The display refresh runs whether or not migration ran.
				getActivity().runOnUiThread(new FragmentUiRunnable(StreamControlFragment.this));
			}
			
			// A detached fragment needs no refresh timer, and the rest needs its activity.
			if (getActivity() == null) {
				return;
			}

			// Cancelling the old timer keeps repeated connections from stacking several polling
			// timers.
			if (statusTimer != null) {
				statusTimer.cancel();
			}
			statusTimer = new Timer();
			// Runs at once and then every 5000 ms on the Timer's own background thread.
			// refreshStatus posts the UI work back to the main thread.
			statusTimer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					if (isAdded()) {
						// Refresh the status display.
						refreshStatus(StreamControlFragment.this);

						// Check if the stream url changed, restart if required.
						if (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity())
							.getString("network_mode_value", PreferenceActivity.defaultNetworkMode)) != 6) {
							ScreenStreamService service = streamService;
							if (service != null) {
								String lastUrl = service.lastUrl;
								String currentUrl = service.currentUrl();
								// Restarts only when a current URL exists and differs from the
								// last one. A null lastUrl with a non-null current URL also counts
								// as a change.
								if ((currentUrl != null) && (!currentUrl.equals(lastUrl))) {
									streamService.restart();
								}
							}
						}
					}
				}
			}, 0, 5000);
			
			// In network mode 6 the service is restarted unless it is already in state 6 or a
			// message is pending.
			if (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("network_mode_value", PreferenceActivity.defaultNetworkMode)) == 6) {
				if ((streamService.state != 6)
					&& (streamService.pendingMessage == null)) {
					streamService.restart();
				}
			}
			
			// Show the pending message.
			if (streamService.pendingMessage != null) {
				// Shows a message the service kept while no screen was attached.
				postStatusMessage(StreamControlFragment.this, streamService.pendingMessage);
			}

			// Check if the screen need to be captured.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Capture is requested when the state is not 6, or when storage permission is
				// granted, and only while fewer than 3 capture requests have been refused. For
				// example, after a third refusal, captureFailures is 3 and no further prompt
				// appears.
				if (((streamService.state != 6) || (ContextCompat.checkSelfPermission(
					getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) && (streamService.captureFailures < 3)) {
					requestScreenCapture(StreamControlFragment.this);
				}
				// On API 21 and later this runs on every connection, whether or not a capture
				// request was just made, using the service's stored resultCode.
				streamService.initProjection(streamService.resultCode);
			}
		}

		// Called when the connection with the service has been unexpectedly disconnected, and its process has crashed.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// With the reference null, every handler that checks streamService skips its service
			// call until the next connection.
			streamService = null;
		}
	};

	// ------------------------------------------------------------------------

	public static ScreenStreamService streamService = null;

	/**
	 * Reads status extras from service broadcasts: display text, messages, and the start and end
	 * of startup checks.
	 */
	public BroadcastReceiver statusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			Bundle statusData = intent.getExtras();
			if (statusData != null) {
				String statusMessage = statusData.getString("com.cyledex.screenstream.streamingMessage");
				// statusText is null until onCreateView runs, and a missing extra gives null, so
				// either case skips the update.
				if ((statusText != null) && (statusMessage != null)) {
					statusText.setText(statusMessage);
				}
				
				String message = statusData.getString("com.cyledex.screenstream.gstreamerMessage");
				// A missing extra gives null, which postStatusMessage drops.
				postStatusMessage(StreamControlFragment.this, message);
				
				// Startup checks.
				if (statusData.getBoolean("com.cyledex.screenstream.startStartupChecks")) {
					// Each start flag creates a new dialog. The Cancel button and the back key
					// both lead to the cancel listener.
					startupDialog = new ProgressDialog(context);
					startupDialog.setMessage(context.getString(R.string.checking_availability));
					startupDialog.setIndeterminate(true);
					startupDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							dialog.cancel();
						}
					});
					startupDialog.setCancelable(true);
					startupDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							ScreenStreamService service = streamService;
							// Cancels the service's startup task with interruption, unless it is
							// missing or already cancelled.
							if ((service.startupTask != null) && (!service.startupTask.isCancelled())) {
								service.startupTask.cancel(true);
							}
						}
					});
					startupDialog.show();
					// The style is applied after show, once the dialog's views exist.
					DialogHelper.applyStyle(startupDialog);
				}
				if (statusData.getBoolean("com.cyledex.screenstream.endStartupChecks")) {
					// Dismisses only if a start flag created a dialog earlier.
					if (startupDialog != null) {
						startupDialog.dismiss();
					}
					if (isAdded()) {
						// Refresh the display.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new FragmentUiRunnable(StreamControlFragment.this));
						}
						// The UI runnable and the status updater both run after the checks, so the
						// screen shows the post-check state.
						refreshStatus(StreamControlFragment.this);

						// Request Android to start capturing the screen.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// Same capture condition as on service connection: state not 6 or
							// storage granted, and fewer than 3 refusals.
							if (((streamService.state != 6) || (ContextCompat.checkSelfPermission(
								getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) && (streamService.captureFailures < 3)) {
								requestScreenCapture(StreamControlFragment.this);
							}
						}

						// Readies the rewarded-ad helper with the service once the checks are
						// done.
						RewardedAdHelper.prepare(getActivity(), streamService);
					}
				}
			}
		}
	};
}
