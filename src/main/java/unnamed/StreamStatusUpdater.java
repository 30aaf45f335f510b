/*
 * Refreshes the stream control screen from the static streamService held by StreamControlFragment,
 * and does nothing when that service is null. It writes the status text, then picks one layout:
 * the limit notice, a storage permission prompt, a setup or screen capture prompt, an
 * unsupported-device notice, or the action view. The action view's preview image, subtitle and
 * hints are chosen from the service's numeric state, its platform or cast device type, and
 * preferences. A last block shows the account button and the start, pause and stop buttons that
 * match a platform login. All work is direct view updates on the fragment, so it has to run on the
 * UI thread while those views exist, and several steps check isAdded or getActivity for a detached
 * fragment.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.cyledex.screenstream.R;
import com.cyledex.screenstream.ScreenStreamActivity;
import com.cyledex.screenstream.service.ScreenStreamService;

/**
 * Holds only the fragment; all stream data is read from the static
 * StreamControlFragment.streamService, so each run reflects the service as it is at that moment.
 */
public class StreamStatusUpdater implements Runnable {
    public final StreamControlFragment fragment;

    public StreamStatusUpdater(StreamControlFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The deprecated NetworkInfo lookup and Settings tables used below would otherwise raise
     * warnings across the whole method.
     */
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @Override
    public void run() {

        // Read once so every version check below, which chooses between the pre-Lollipop and later
        // prompts, uses the same value.
        int currentAPI = Build.VERSION.SDK_INT;

        // With a null service nothing is touched, so the views keep whatever an earlier run set.
        if (StreamControlFragment.streamService != null) {
            // Set status text, use message if available, or use general message
            if ((StreamControlFragment.streamService.message != null ? StreamControlFragment.streamService.message :
                    StreamControlFragment.streamService.defaultMessage) != null) {
                // The service's message takes priority over defaultMessage; when both are null the
                // status text is left unchanged rather than cleared.
                fragment.statusText.setText(StreamControlFragment.streamService.message != null ?
                        StreamControlFragment.streamService.message : StreamControlFragment.streamService.defaultMessage);
            }

            // Show current state
            if (StreamControlFragment.streamService.state != 6 &&
                    StreamControlFragment.streamService.streamSession == null) {
                // First layout: any state other than 6 with no streamSession shows the limit
                // notice and disables all three buttons; this branch runs even when the fragment
                // has no activity.
                fragment.permissionContainer.setVisibility(View.GONE);
                fragment.actionContainer.setVisibility(View.VISIBLE);
                fragment.limitContainer.setVisibility(View.VISIBLE);
                fragment.streamContainer.setVisibility(View.GONE);
                fragment.hintContainer.setVisibility(View.GONE);
                if (fragment.limitText != null) {
                    fragment.limitText.setText(R.string.message_free_introduction);
                }
                // Disable buttons
                if (fragment.startFab != null) {
                    // Each button is null-checked on its own, so a missing one is skipped without
                    // affecting the others.
                    fragment.startFab.setEnabled(false);
                }
                if (fragment.pauseFab != null) {
                    fragment.pauseFab.setEnabled(false);
                }
                if (fragment.stopFab != null) {
                    fragment.stopFab.setEnabled(false);
                }

            } else if (fragment.getActivity() != null) {
                // Ask for storage permission when it is missing in state 6
                if (StreamControlFragment.streamService.state == 6 &&
                        ContextCompat.checkSelfPermission(fragment.getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Reached only when the first layout did not apply and the fragment has an
                    // activity; state 6 without write storage permission replaces the actions with
                    // a tap-to-request prompt.
                    fragment.actionContainer.setVisibility(View.GONE);
                    fragment.permissionContainer.setVisibility(View.VISIBLE);
                    fragment.permissionText.setText(R.string.message_storage_permission_denied);

                    // Add listener to permission view
                    fragment.permissionContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Permission is checked again at tap time because it may have been
                            // granted after this listener was set; the request asks for both read
                            // and write storage under request code 2.
                            if (ContextCompat.checkSelfPermission(fragment.getActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        }
                    });

                } else if (!StreamControlFragment.streamService.ready || (StreamControlFragment.streamService.projectionRequired &&
                        StreamControlFragment.streamService.projectionIntent == null)) {

                    // Not ready yet, show instructions
                    fragment.actionContainer.setVisibility(View.GONE);
                    // Not ready means the service's ready flag is false, or it needs a projection
                    // and has no projectionIntent yet; all three buttons are disabled at the end
                    // of this branch.
                    fragment.permissionContainer.setVisibility(View.VISIBLE);
                    // Below Lollipop the prompt opens the activity's instructions; from Lollipop
                    // on it asks for screen capture through requestScreenCapture.
                    if (currentAPI < Build.VERSION_CODES.LOLLIPOP) {
                        fragment.permissionText.setText(fragment.getString(R.string.message_instructions_required, fragment.getString(R.string.message_all_versions_know_more)));
                        // Add listener to permission view
                        fragment.permissionContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // getActivity may return null by the time of the tap, so the cast
                                // result is checked before use.
                                ScreenStreamActivity activity = ((ScreenStreamActivity) fragment.getActivity());
                                if (activity != null) {
                                    activity.showInstructions(v);
                                }
                            }
                        });

                        // Starting at -1 makes a failed lookup count as not enabled; only a value
                        // of exactly 1 hides the options.
                        int adb = -1;
                        try {
                            // ADB_ENABLED is read from Settings.Secure before Jelly Bean MR1 and
                            // from Settings.Global from then on.
                            if (currentAPI < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                adb = Settings.Secure.getInt(fragment.getActivity().getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
                            } else {
                                adb = Settings.Global.getInt(fragment.getActivity().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // e.g. adb stays -1 after an exception, or reads 0 when the setting is
                        // off, and both cases show optionsContainer.
                        if (adb == 1) {
                            fragment.optionsContainer.setVisibility(View.GONE);
                        } else {
                            fragment.optionsContainer.setVisibility(View.VISIBLE);
                        }

                    } else {
                        fragment.permissionText.setText(R.string.message_capture_permission_required);
                        // Add listener to permission view
                        fragment.permissionContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The screen capture request is delegated to the fragment's static
                                // helper with this fragment.
                                StreamControlFragment.requestScreenCapture(fragment);
                            }
                        });
                    }

                    // Disable buttons
                    if (fragment.startFab != null) {
                        fragment.startFab.setEnabled(false);
                    }
                    if (fragment.pauseFab != null) {
                        fragment.pauseFab.setEnabled(false);
                    }
                    if (fragment.stopFab != null) {
                        fragment.stopFab.setEnabled(false);
                    }

                } else {
                    // Ready layout: the permission prompt and the options are hidden whatever
                    // follows.
                    fragment.permissionContainer.setVisibility(View.GONE);
                    fragment.optionsContainer.setVisibility(View.GONE);

                    // An unsupported device shows only the notice; the preview, the cast click
                    // handler and the mobile data hint below are all skipped.
                    if (StreamControlFragment.streamService.unsupportedDevice) {
                        fragment.actionContainer.setVisibility(View.GONE);
                        fragment.noticeContainer.setVisibility(View.VISIBLE);
                    } else {
                        // Show actions and hide notices
                        fragment.noticeContainer.setVisibility(View.GONE);
                        fragment.actionContainer.setVisibility(View.VISIBLE);
                        // menuFab is hidden whenever the actions show, and nothing in this method
                        // shows it again.
                        fragment.menuFab.hide();

                        // The preview block needs subtitleText present and the fragment attached,
                        // since it reads resources and preferences through the fragment and its
                        // activity.
                        if (fragment.subtitleText != null && fragment.isAdded()) {
                            String platform;
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
                            fragment.limitContainer.setVisibility(View.GONE);
                            fragment.hintContainer.setVisibility(View.GONE);


                            // infoContainer and detailText show only below Lollipop, though the
                            // USB hints further down can still make infoContainer visible on later
                            // versions.
                            if (currentAPI < Build.VERSION_CODES.LOLLIPOP) {
                                fragment.infoContainer.setVisibility(View.VISIBLE);
                                fragment.detailText.setVisibility(View.VISIBLE);
                            } else {
                                fragment.infoContainer.setVisibility(View.GONE);
                                fragment.detailText.setVisibility(View.GONE);
                            }

                            // Summary and footer are cleared and hidden first, so a hint set by an
                            // earlier run does not linger when the current state sets none.
                            fragment.summaryText.setText(null);
                            fragment.summaryText.setVisibility(View.GONE);
                            fragment.footerText.setText(null);
                            fragment.footerText.setVisibility(View.GONE);


                            // Live stream to an online platform
                            if (StreamControlFragment.streamService.state == 3) {
                                // The account variant of the text is used for facebook, for
                                // twitch, and for youtube only when its sign-in is enabled; every
                                // other platform, including youtube with sign-in off, gets the
                                // plain text.
                                if (StreamControlFragment.streamService.getStreamPlatform().equals("facebook") ||
                                        StreamControlFragment.streamService.getStreamPlatform().equals("twitch") ||
                                        ((StreamControlFragment.streamService.getStreamPlatform().equals("youtube") &&
                                                DialogHelper.isYoutubeSignInEnabled(fragment.getActivity())))) {
                                    // getStreamPlatform is called again for each comparison here
                                    // and below, so its result must not be null in state 3.
                                    fragment.subtitleText.setText(R.string.message_incompatible_stream_account);
                                } else {
                                    fragment.subtitleText.setText(R.string.message_incompatible);
                                }

                                // Each known platform gets its own logo and background color; any
                                // other platform name falls back to the generic connection image.
                                platform = StreamControlFragment.streamService.getStreamPlatform();
                                if (platform.equals("twitch")) {
                                    fragment.previewImage.setImageResource(R.drawable.stream_twitch_logo);
                                    fragment.previewImage.setBackgroundColor(Color.parseColor("#6441a5"));
                                } else if (platform.equals("youtube")) {
                                    fragment.previewImage.setImageResource(R.drawable.stream_youtube_logo);
                                    fragment.previewImage.setBackgroundColor(Color.parseColor("#282828"));
                                } else if (platform.equals("facebook")) {
                                    fragment.previewImage.setImageResource(R.drawable.stream_facebook_logo);
                                    fragment.previewImage.setBackgroundColor(Color.parseColor("#4867aa"));
                                } else if (platform.equals("ustream")) {
                                    fragment.previewImage.setImageResource(R.drawable.stream_ustream_logo);
                                    fragment.previewImage.setBackgroundColor(Color.parseColor("#414246"));
                                } else {
                                    fragment.previewImage.setImageResource(R.drawable.stream_connection);
                                    fragment.previewImage.setBackgroundColor(Color.parseColor("#e1d228"));
                                }

                                // Show casting device
                            } else if (StreamControlFragment.streamService.state == 4 &&
                                    StreamControlFragment.streamService.castDeviceType != null) {
                                // In state 4 a non-null castDeviceType selects the cast view;
                                // castDevice, when set, supplies its friendly name, otherwise the
                                // browser message is shown.
                                if (StreamControlFragment.streamService.castDevice != null) {
                                    fragment.subtitleText.setText(fragment.getString(R.string.message_cast_device, StreamControlFragment.streamService.castDevice.getFriendlyName()));
                                } else {
                                    fragment.subtitleText.setText(R.string.message_cast_browser);
                                }

                                // Two device type names get specific images, compared
                                // case-sensitively; any other type gets the generic icon.
                                if ("Chromecast".equals(StreamControlFragment.streamService.castDeviceType)) {
                                    fragment.previewImage.setImageResource(R.drawable.stream_chromecast);
                                    fragment.previewImage.setBackgroundColor(Color.parseColor("#fafafa"));
                                } else if ("Roku".equals(StreamControlFragment.streamService.castDeviceType)) {
                                    fragment.previewImage.setImageResource(R.drawable.stream_roku);
                                    fragment.previewImage.setBackgroundColor(Color.parseColor("#ffffff"));
                                } else {
                                    fragment.previewImage.setImageResource(R.drawable.stream_ok_icon);
                                    fragment.previewImage.setBackgroundColor(Color.parseColor("#ffffff"));
                                }

                            } else if (StreamControlFragment.streamService.state == 4) {
                                // State 4 without a cast device type shows the adaptive HTTP view
                                // with the service address formatted into the subtitle.
                                fragment.subtitleText.setText(fragment.getString(R.string.message_choose_http_adaptive, StreamControlFragment.streamService.address));
                                fragment.previewImage.setImageResource(R.drawable.stream_http_adaptive_logo);
                                fragment.previewImage.setBackgroundColor(Color.parseColor("#1dc5cf"));
                                // Show hint when the native pipeline is not used
                                if (!StreamControlFragment.streamService.nativeIsPipelineUsed()) {
                                    fragment.footerText.setText(R.string.message_http_bug);
                                    fragment.footerText.setVisibility(View.VISIBLE);
                                    fragment.footerText.setMovementMethod(LinkMovementMethod.getInstance());
                                }

                                // Show hint for using USB
                                if (StreamControlFragment.streamService.usbSupported && preferences.getBoolean("use_usb_value", false)) {
                                    // The USB hint needs both usbSupported and the use_usb_value
                                    // preference; it makes infoContainer visible even on Lollipop
                                    // and later, where it was hidden above.
                                    fragment.infoContainer.setVisibility(View.VISIBLE);
                                    // Only in state 4 is the network message string nested as an
                                    // argument of the USB message; states 2 and 1 show the USB
                                    // message alone.
                                    fragment.summaryText.setText(fragment.getString(R.string.message_http_usb, fragment.getString(R.string.message_http_network)));
                                    fragment.summaryText.setVisibility(View.VISIBLE);
                                }

                            } else if (StreamControlFragment.streamService.state == 2) {
                                // States 2 and 1 share the subtitle format and differ only in
                                // preview image, background color and footer text.
                                fragment.subtitleText.setText(fragment.getString(R.string.message_choose_http, StreamControlFragment.streamService.address));
                                fragment.previewImage.setImageResource(R.drawable.stream_http_logo);
                                fragment.previewImage.setBackgroundColor(Color.parseColor("#55cb6b"));
                                // Show hint when the native pipeline is not used
                                if (!StreamControlFragment.streamService.nativeIsPipelineUsed()) {
                                    fragment.footerText.setText(R.string.message_http_software_bug);
                                    fragment.footerText.setVisibility(View.VISIBLE);
                                    fragment.footerText.setMovementMethod(LinkMovementMethod.getInstance());
                                }

                                // Show hint for using USB
                                if (StreamControlFragment.streamService.usbSupported && preferences.getBoolean("use_usb_value", false)) {
                                    fragment.infoContainer.setVisibility(View.VISIBLE);
                                    fragment.summaryText.setText(R.string.message_http_usb);
                                    fragment.summaryText.setVisibility(View.VISIBLE);
                                }

                            } else if (StreamControlFragment.streamService.state == 1) {
                                fragment.subtitleText.setText(fragment.getString(R.string.message_choose_http, StreamControlFragment.streamService.address));
                                fragment.previewImage.setImageResource(R.drawable.stream_http_direct_logo);
                                fragment.previewImage.setBackgroundColor(Color.parseColor("#ffffff"));
                                // Show hint when the native pipeline is not used
                                if (!StreamControlFragment.streamService.nativeIsPipelineUsed()) {
                                    fragment.footerText.setText(R.string.message_software_encoder_bug);
                                    fragment.footerText.setVisibility(View.VISIBLE);
                                    fragment.footerText.setMovementMethod(LinkMovementMethod.getInstance());
                                }

                                // Show hint for using USB
                                if (StreamControlFragment.streamService.usbSupported && preferences.getBoolean("use_usb_value", false)) {
                                    fragment.infoContainer.setVisibility(View.VISIBLE);
                                    fragment.summaryText.setText(R.string.message_http_usb);
                                    fragment.summaryText.setVisibility(View.VISIBLE);
                                }

                            } else if (StreamControlFragment.streamService.state == 6) {
                                // State 6 shows only the error subtitle and image; it sets no
                                // footer or USB hint.
                                fragment.subtitleText.setText(fragment.getString(R.string.message_choose_error,
                                        StreamControlFragment.streamService.address));
                                fragment.previewImage.setImageResource(R.drawable.stream_error);
                                fragment.previewImage.setBackgroundColor(Color.parseColor("#ec6060"));
                            } else {
                                // Any other state only sets the adaptive logo and leaves
                                // subtitleText as an earlier run set it.
                                fragment.previewImage.setImageResource(R.drawable.stream_http_adaptive_logo);
                                fragment.previewImage.setBackgroundColor(Color.parseColor("#1dc5cf"));
                            }

                            // Show selected resolution
                            if (fragment.footerButton != null) {
                                // The position of the service's resolution in the values array
                                // picks the label at the same position in the entries array, so
                                // both must list resolutions in the same order; e.g. with values
                                // {"720","1080"} and a resolution of 1080, index 1 selects the
                                // second entry.
                                String[] ids = fragment.getResources().getStringArray(R.array.resolution_values);
                                int index = 0;
                                for (CharSequence id : ids) {
                                    if (Integer.parseInt(id.toString()) == StreamControlFragment.streamService.resolution) {
                                        break;
                                    }
                                    index++;
                                }

                                String[] resolutions = fragment.getResources().getStringArray(R.array.resolution_entries);
                                String resolution = resolutions[index];
                                fragment.footerButton.setText(fragment.getString(R.string.title_resolution) + ": " + resolution);
                            }

                        }

                        // Set action to open media router picker
                        if (StreamControlFragment.streamService.castDeviceType != null) {
                            // ready is checked at tap time because the service can change after
                            // this listener is attached; the activity is cast to
                            // ScreenStreamActivity to open its device picker.
                            fragment.streamContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (StreamControlFragment.streamService.ready) {
                                        ((ScreenStreamActivity) fragment.getActivity()).devicePicker.showPicker();
                                    }
                                }
                            });

                        } else {
                            // Clearing the listener when there is no cast device type removes one
                            // set by an earlier run.
                            fragment.streamContainer.setOnClickListener(null);
                        }

                        // Show hint when connected over mobile data
                        if (fragment.isAdded()) {
                            ConnectivityManager connectivityManager = (ConnectivityManager)
                                    fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                            // A null result, as on a device without a mobile network, skips the
                            // hint.
                            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                            if (networkInfo != null && networkInfo.isConnected()) {
                                // The metered hint needs warnOnMobileData and excludes states 6
                                // and 3; hintContainer is shown even when hintText is null and its
                                // text cannot be set.
                                if (StreamControlFragment.streamService.warnOnMobileData &&
                                        StreamControlFragment.streamService.state != 6 &&
                                        StreamControlFragment.streamService.state != 3) {
                                    fragment.hintContainer.setVisibility(View.VISIBLE);
                                    if (fragment.hintText != null) {
                                        fragment.hintText.setText(R.string.message_metered_connection);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Set permission button
            if (fragment.isAdded()) {
                // This block runs whenever the fragment is attached, whichever layout was chosen
                // above, and permissionButton is hidden in every case.
                fragment.permissionButton.setVisibility(View.GONE);

                // Show account buttons for live streams to online platforms
                if (StreamControlFragment.streamService.state == 3 &&
                        StreamControlFragment.streamService.getStreamPlatform().equals("facebook")) {
                    // State 3 on facebook shows only the Facebook login button; the twitch and
                    // youtube branches below follow the same pattern with their own login helpers.
                    fragment.facebookLoginButton.setVisibility(View.VISIBLE);
                    fragment.twitchButton.setVisibility(View.GONE);
                    fragment.googleButton.setVisibility(View.GONE);
                    // Logged in: avatar and name show only when available; on a supported device
                    // start shows if the native pipeline is unused or PAUSED, pause shows only
                    // when PLAYING, and stop always shows.
                    if (FacebookLoginState.isLoggedIn()) {
                        // Show avatar
                        if (FacebookLoginState.avatarUrl != null) {
                            fragment.logoImage.setVisibility(View.VISIBLE);
                            // Glide loads the avatar into logoImage with the shared avatar
                            // options; the fragment's context is used here, after isAdded was
                            // checked above.
                            Glide.with(fragment.getContext()).load(FacebookLoginState.avatarUrl)
                                    .apply(ImageOptions.avatarOptions())
                                    .into(fragment.logoImage);
                        } else {
                            fragment.logoImage.setVisibility(View.GONE);
                        }
                        // Show user name
                        if (FacebookLoginState.userName != null) {
                            fragment.titleText.setVisibility(View.VISIBLE);
                            fragment.titleText.setText(FacebookLoginState.userName);
                        } else {
                            fragment.titleText.setVisibility(View.GONE);
                        }
                        // Show buttons
                        if (!StreamControlFragment.streamService.unsupportedDevice) {
                            // e.g. with the native pipeline in use and pipelineState "PLAYING",
                            // pause and stop show but start does not; any other state string with
                            // the pipeline in use shows only stop.
                            if (!StreamControlFragment.streamService.nativeIsPipelineUsed() ||
                                    StreamControlFragment.streamService.pipelineState.equals("PAUSED")) {
                                if (fragment.startFab != null) {
                                    fragment.startFab.show();
                                }
                            } else {
                                if (StreamControlFragment.streamService.pipelineState.equals("PLAYING")) {
                                    if (fragment.pauseFab != null) {
                                        fragment.pauseFab.show();
                                    }
                                }
                            }
                            if (fragment.stopFab != null) {
                                fragment.stopFab.show();
                            }
                        }
                        // Not logged in, hide buttons
                    } else {
                        // Logged out: the buttons are hidden and the login error message is set
                        // only when the native pipeline is not used; with the pipeline in use the
                        // buttons keep their current visibility.
                        fragment.logoImage.setVisibility(View.GONE);
                        fragment.titleText.setVisibility(View.GONE);
                        if (!StreamControlFragment.streamService.nativeIsPipelineUsed()) {
                            if (fragment.startFab != null) {
                                fragment.startFab.hide();
                            }
                            if (fragment.pauseFab != null) {
                                fragment.pauseFab.hide();
                            }
                            if (fragment.stopFab != null) {
                                fragment.stopFab.hide();
                            }
                            // Report login error
                            StreamControlFragment.streamService.setMessage("ERROR//live_stream_facebook_login_error");
                        }
                    }

                } else if (StreamControlFragment.streamService.state == 3 &&
                        StreamControlFragment.streamService.getStreamPlatform().equals("twitch")) {
                    fragment.facebookLoginButton.setVisibility(View.GONE);
                    fragment.twitchButton.setVisibility(View.VISIBLE);
                    fragment.googleButton.setVisibility(View.GONE);
                    if (TwitchAuthHelper.isLoggedIn(fragment.getActivity())) {
                        // Show avatar
                        if (TwitchAuthHelper.avatarUrl != null) {
                            fragment.logoImage.setVisibility(View.VISIBLE);
                            Glide.with(fragment.getContext()).load(TwitchAuthHelper.avatarUrl)
                                    .apply(ImageOptions.avatarOptions())
                                    .into(fragment.logoImage);
                        } else {
                            fragment.logoImage.setVisibility(View.GONE);
                        }
                        // Show user name
                        if (TwitchAuthHelper.userName != null) {
                            fragment.titleText.setVisibility(View.VISIBLE);
                            fragment.titleText.setText(TwitchAuthHelper.userName);
                        } else {
                            fragment.titleText.setVisibility(View.GONE);
                        }
                        // The twitch and google buttons switch their label between close and
                        // authorize by login state, while the Facebook button's text is never set
                        // here.
                        fragment.twitchButton.setText(R.string.button_stream_close);
                        // Show buttons
                        if (!StreamControlFragment.streamService.unsupportedDevice) {
                            if (!StreamControlFragment.streamService.nativeIsPipelineUsed() ||
                                    StreamControlFragment.streamService.pipelineState.equals("PAUSED")) {
                                if (fragment.startFab != null) {
                                    fragment.startFab.show();
                                }
                            } else {
                                if (StreamControlFragment.streamService.pipelineState.equals("PLAYING")) {
                                    if (fragment.pauseFab != null) {
                                        fragment.pauseFab.show();
                                    }
                                }
                            }
                            if (fragment.stopFab != null) {
                                fragment.stopFab.show();
                            }
                        }
                    } else {
                        fragment.logoImage.setVisibility(View.GONE);
                        fragment.titleText.setVisibility(View.GONE);
                        fragment.twitchButton.setText(R.string.button_stream_auth);
                        if (!StreamControlFragment.streamService.nativeIsPipelineUsed()) {
                            if (fragment.startFab != null) {
                                fragment.startFab.hide();
                            }
                            if (fragment.pauseFab != null) {
                                fragment.pauseFab.hide();
                            }
                            if (fragment.stopFab != null) {
                                fragment.stopFab.hide();
                            }
                            // Report login error
                            StreamControlFragment.streamService.setMessage("ERROR//live_stream_twitch_login_error");
                        }
                    }

                } else if (StreamControlFragment.streamService.state == 3 &&
                        StreamControlFragment.streamService.getStreamPlatform().equals("youtube") &&
                        DialogHelper.isYoutubeSignInEnabled(fragment.getActivity())) {
                    // youtube gets the account views only when its sign-in setting is enabled;
                    // otherwise it falls through to the last branch.
                    fragment.facebookLoginButton.setVisibility(View.GONE);
                    fragment.twitchButton.setVisibility(View.GONE);
                    fragment.googleButton.setVisibility(View.VISIBLE);
                    if (GoogleAuthHelper.isLoggedIn(fragment.getActivity())) {
                        // Show avatar
                        if (GoogleAuthHelper.avatarUrl != null) {
                            fragment.logoImage.setVisibility(View.VISIBLE);
                            Glide.with(fragment.getContext()).load(GoogleAuthHelper.avatarUrl)
                                    .apply(ImageOptions.avatarOptions())
                                    .into(fragment.logoImage);
                        } else {
                            fragment.logoImage.setVisibility(View.GONE);
                        }
                        // Show user name
                        if (GoogleAuthHelper.userName != null) {
                            fragment.titleText.setVisibility(View.VISIBLE);
                            fragment.titleText.setText(GoogleAuthHelper.userName);
                        } else {
                            fragment.titleText.setVisibility(View.GONE);
                        }
                        fragment.googleButton.setText(R.string.button_stream_close);
                        // Show buttons
                        if (!StreamControlFragment.streamService.unsupportedDevice) {
                            if (!StreamControlFragment.streamService.nativeIsPipelineUsed() ||
                                    StreamControlFragment.streamService.pipelineState.equals("PAUSED")) {
                                if (fragment.startFab != null) {
                                    fragment.startFab.show();
                                }
                            } else {
                                if (StreamControlFragment.streamService.pipelineState.equals("PLAYING")) {
                                    if (fragment.pauseFab != null) {
                                        fragment.pauseFab.show();
                                    }
                                }
                            }
                            if (fragment.stopFab != null) {
                                fragment.stopFab.show();
                            }
                        }
                    } else {
                        fragment.logoImage.setVisibility(View.GONE);
                        fragment.titleText.setVisibility(View.GONE);
                        // Logged out, the google button offers authorization, with the same button
                        // hiding and error reporting as the other platforms.
                        fragment.googleButton.setText(R.string.button_stream_google_auth);
                        if (!StreamControlFragment.streamService.nativeIsPipelineUsed()) {
                            if (fragment.startFab != null) {
                                fragment.startFab.hide();
                            }
                            if (fragment.pauseFab != null) {
                                fragment.pauseFab.hide();
                            }
                            if (fragment.stopFab != null) {
                                fragment.stopFab.hide();
                            }
                            // Report login error
                            StreamControlFragment.streamService.setMessage("ERROR//live_stream_youtube_login_error");
                        }
                    }

                } else {
                    // Hide buttons
                    fragment.facebookLoginButton.setVisibility(View.GONE);
                    // Every case outside the three platform branches hides all account buttons,
                    // while logoImage and titleText are left as an earlier run set them.
                    fragment.twitchButton.setVisibility(View.GONE);
                    fragment.googleButton.setVisibility(View.GONE);
                }
            }
        }
    }
}
