package unnamed;

import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.google.android.exoplayer2.util.EventDispatcher;

/** DRM session error */
public final class DrmSessionErrorEvent implements EventDispatcher.Event<DefaultDrmSessionEventListener> {
  public final Exception error;

  /**
   * Creates an event for DRM session errors.
   *
   * @param error The corresponding exception.
   */
  public DrmSessionErrorEvent(Exception error) {
    this.error = error;
  }

  /**
   * Hands the stored exception, unchanged, to the listener's onDrmSessionManagerError. The event
   * carries no other state.
   */
  @Override
  public void sendTo(DefaultDrmSessionEventListener listener) {
    listener.onDrmSessionManagerError(error);
  }
}
