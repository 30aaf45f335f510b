/*
 * Runnable that, when run, first releases the rewarded ad presenter and then tells the event
 * listener of the listener's enclosing ad (this$0) that this ad was closed.
 */
package unnamed;

import com.smaato.sdk.rewarded.csm.RewardedCsmAdImpl$a;
import com.smaato.sdk.rewarded.csm.RewardedCsmAdPresenter;

public final class AdClosedRunnable implements Runnable {

    public final RewardedCsmAdImpl$a listener;
    public final RewardedCsmAdPresenter presenter;

    public AdClosedRunnable(final RewardedCsmAdImpl$a listener, final RewardedCsmAdPresenter presenter) {
        this.listener = listener;
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        this.presenter.release();
        this.listener.this$0.eventListener.onAdClosed(this.listener.this$0);
    }
}
