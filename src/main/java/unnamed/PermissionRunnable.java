package unnamed;

/** Runs once the Facebook permissions are checked: a login restarts the stream with it, no session cancels. */
public class PermissionRunnable implements Runnable {
    public final FacebookLoginCallback callback;

    public PermissionRunnable(FacebookLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!FacebookLoginState.isLoggedIn()) {
            callback.onCancel();
        } else if (StreamControlFragment.streamService != null) {
            StreamControlFragment.streamService.restart();
        }
    }
}
