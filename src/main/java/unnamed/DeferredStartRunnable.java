package unnamed;

import com.cyledex.screenstream.service.ScreenStreamService;

/** Starts the stream once the view has handled a permission result, after a restart or as a pause when asked. */
public class DeferredStartRunnable implements Runnable {
    public final StreamControlFragment fragment;
    public final boolean restart;
    public final boolean pause;

    public DeferredStartRunnable(StreamControlFragment fragment, boolean restart, boolean pause) {
        this.fragment = fragment;
        this.restart = restart;
        this.pause = pause;
    }

    @Override
    public void run() {
        ScreenStreamService service = StreamControlFragment.streamService;
        if ((service == null) || !fragment.isAdded()) {
            return;
        }
        if (restart) {
            service.restart();
        }
        if (pause) {
            service.pause();
        } else {
            service.start();
        }
    }
}
