package unnamed;

import com.cyledex.screenstream.service.ScreenStreamService;

/** Refreshes what depends on the service beside the status: the options menu and the stream buttons. */
public class FragmentUiRunnable implements Runnable {
    public final StreamControlFragment fragment;

    public FragmentUiRunnable(StreamControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ScreenStreamService service = StreamControlFragment.streamService;
        if ((fragment.getActivity() == null) || (service == null)) {
            return;
        }
        fragment.getActivity().invalidateOptionsMenu();
        fragment.startFab.setEnabled(service.ready);
        fragment.pauseFab.setEnabled(service.ready);
        fragment.stopFab.setEnabled(service.ready);
    }
}
