/*
 * Dialog click handler that resets the app's settings to defaults. It first returns to the main
 * settings screen when a sub-screen is on the fragment back stack. It then removes, in one editor
 * on the default shared preferences, a fixed list of keys plus keys built from the stream service
 * id array and from the landscape option ids. Overlays listed in the comma-separated overlay id
 * preference are deleted. The edits are applied, PreferenceActivity.resetDone is set and a toast
 * confirms the reset.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.cyledex.screenstream.PreferenceActivity;
import com.cyledex.screenstream.R;

import java.util.Set;

/**
 * Neither the dialog nor the clicked button index is examined, so any dialog button this listener
 * is attached to triggers the full reset.
 */
public class ResetPreferencesListener implements DialogInterface.OnClickListener {
    /** The settings screen whose preferences are reset. */
    public final PreferenceActivity activity;

    public ResetPreferencesListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Back to main settings
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Only the top back stack entry is popped, and only when the stack is nonempty, so an
            // empty stack never reaches onBackPressed.
            activity.onBackPressed();
        }

        // Every removal below goes into one editor and takes effect together when apply runs near
        // the end.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Remove preferences
        SharedPreferences.Editor editor = preferences.edit();

        // Framerate
        editor.remove("framerate_value");

        // Server port value
        editor.remove("server_port_value");

        // File recording path value
        editor.remove("file_recording_path_value");

        // Stream URL values
        String[] streamIds = activity.getResources().getStringArray(R.array.rtmp_service_values);
        // Each id from the stream service array yields two keys; e.g. an id "twitch" removes
        // "twitch_rtmp_stream_url_value" and "twitch_rtmp_stream_key_value".
        for (String id : streamIds) {
            if (id.equals("youtube")) {
                editor.remove(id + "_rtmp_stream_url_value");
            } else if (id.equals("twitch")) {
                editor.remove(id + "_rtmp_stream_url_value");
            } else {
                editor.remove(id + "_rtmp_stream_url_value");
            }
            editor.remove(id + "_rtmp_stream_key_value");
        }

        // Facebook values
        editor.remove("facebook_post_id_value");
        editor.remove("facebook_title_value");
        editor.remove("facebook_description_value");
        editor.remove("facebook_privacy_level_value");

        // General settings values
        editor.remove("use_hardware_video_encoding_value");
        editor.remove("hard_video_format_value");
        editor.remove("hard_video_format_for_rtmp_value");
        editor.remove("hard_video_format_for_http_value");
        editor.remove("hard_video_format_for_file_value");
        editor.remove("soft_video_format_value");
        editor.remove("soft_video_format_for_rtmp_value");
        editor.remove("soft_video_format_for_http_value");
        editor.remove("soft_video_format_for_file_value");
        editor.remove("video_effect_value");
        editor.remove("camera_effect_value");
        editor.remove("reverse_color_value");
        editor.remove("fix_abnormal_rotation_value");
        editor.remove("show_touches_value");
        editor.remove("auto_rotate_value");
        editor.remove("resolution_scale_value");
        editor.remove("bitrate_mpeg4_soft_value");
        editor.remove("bitrate_mpeg4_hard_value");
        editor.remove("bitrate_mpeg4_hard_2_value");
        editor.remove("bitrate_mpeg4_hard_3_value");
        editor.remove("bitrate_h264_soft_value");
        editor.remove("bitrate_h264_hard_value");
        editor.remove("bitrate_h264_hard_2_value");
        editor.remove("bitrate_h264_hard_3_value");
        editor.remove("bitrate_vp8_soft_value");
        editor.remove("bitrate_vp8_hard_value");
        editor.remove("quality_value");
        editor.remove("authenticate_value");
        editor.remove("auth_user_value");
        editor.remove("auth_pass_value");
        editor.remove("use_browser_html5_method_value");
        editor.remove("use_browser_html5_turbo_value");
        editor.remove("audio_source_value");
        editor.remove("bitrate_microphone_audio_value");
        editor.remove("bitrate_uri_audio_value");
        editor.remove("bitrate_uri_mixed_audio_value");
        editor.remove("bitrate_internal_audio_value");
        editor.remove("bitrate_internal_mixed_audio_value");
        editor.remove("volume_microphone_audio_value");
        editor.remove("volume_file_audio_value");
        editor.remove("volume_uri_audio_value");
        editor.remove("volume_internal_audio_value");
        editor.remove("keep_internal_audio_value");
        editor.remove("background_mirroring_value");

        // Other values
        editor.remove("tcp_stream_format_value");
        editor.remove("upnp_stream_format_value");
        editor.remove("file_recording_format_value");
        editor.remove("media_router_selected_value");
        editor.remove("stream_multicast_value");
        editor.remove("allow_camera_value");
        editor.remove("start_camera_with_stream_value");
        editor.remove("camera_size_value");
        editor.remove("camera_location_value");
        editor.remove("camera_facing_value");
        editor.remove("camera_number_value");
        editor.remove("use_usb_value");
        editor.remove("overlay_image_path_value");
        editor.remove("overlay_image_position_value");
        editor.remove("allow_stream_control_value");
        editor.remove("stream_control_location_value");
        editor.remove("stream_control_transparency_value");
        editor.remove("start_countdown_value");
        editor.remove("stop_with_screen_lock_value");
        editor.remove("hide_controls_with_recording_value");
        editor.remove("enable_chat_value");
        editor.remove("chat_location_value");
        editor.remove("chat_text_size_value");
        editor.remove("chat_height_value");
        editor.remove("chat_width_value");

        // Orientation values
        Set<Integer> orientationIds = PreferenceActivity.landscapeOptions.keySet();
        // Keys are suffixed with each integer key of landscapeOptions, e.g. a key 2 gives
        // "force_landscape_value_2"; only ids present in that map at reset time are removed.
        for (int id : orientationIds) {
            editor.remove("force_landscape_value_" + id);
        }

        // Screen parameters
        editor.remove("screen_drawing_pen_color_value");
        editor.remove("use_adaptive_bitrate_value");
        editor.remove("use_youtube_sign_in");
        editor.remove("apps_to_show_mode_value");

        // Delete internal overlays
        String oldOverlayIds = preferences.getString("overlays_id_value", null);
        if (oldOverlayIds != null) {
            // A value such as "3,,7," splits into "3", "" and "7" (trailing empty strings are
            // dropped); the empty piece is skipped below and every other piece must parse as an
            // int.
            String[] overlayIdArray = oldOverlayIds.split(",");
            for (String overlayId : overlayIdArray) {
                if (overlayId != null && !overlayId.isEmpty()) {
                    // Overlay deletion happens right away for each id, unlike the key removals,
                    // which wait for apply.
                    DeviceUtils.deleteOverlay(activity, Integer.parseInt(overlayId));
                }
            }
            // The list key is removed only when it existed; with no stored list no overlay is
            // deleted.
            editor.remove("overlays_id_value");
        }

        // Audio source URI
        editor.remove("audio_source_file_value");
        editor.remove("audio_source_uri_value");

        // Apply changes
        editor.apply();

        // Set reset state
        PreferenceActivity.resetDone = true;

        // apply writes to disk asynchronously, so this toast can appear before the file is
        // updated, though the in-memory preferences already lack the removed keys.
        Toast.makeText(activity, R.string.message_reset_settings, Toast.LENGTH_SHORT).show();
    }
}
