/*
 * Shows a message as a long Snackbar on the activity's root_container. Afterwards it clears the
 * service's pending message only while that message still equals this one, so a newer message set
 * in the meantime is kept.
 */
package unnamed;

import com.cyledex.screenstream.R;
import com.cyledex.screenstream.service.ScreenStreamService;
import com.google.android.material.snackbar.Snackbar;

/** Shows a service message on the screen and clears it from the service's pending message. */
public class StatusMessageRunnable implements Runnable {
    public final StreamControlFragment fragment;
    public final String message;

    public StatusMessageRunnable(StreamControlFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void run() {
        // A detached fragment has no activity in which to look up root_container, so nothing is
        // shown and the pending message stays.
        if (!fragment.isAdded()) {
            return;
        }
        Snackbar.make(fragment.getActivity().findViewById(R.id.root_container), message, Snackbar.LENGTH_LONG).show();
        ScreenStreamService service = StreamControlFragment.streamService;
        if ((service != null) && message.equals(service.pendingMessage)) {
            service.pendingMessage = null;
        }
    }
}
