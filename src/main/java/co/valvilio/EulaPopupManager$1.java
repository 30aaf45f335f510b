/*
 * Shows a EULA popup once, on the first activity resume this listener sees, unless
 * EulaPopupManager reports the popup cannot be presented there, and then unregisters itself from
 * the application. The config, show-always flag and callback are kept from construction and passed
 * to EulaPopupManager unchanged.
 */
package co.valvilio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

final class EulaPopupManager$1 implements Application.ActivityLifecycleCallbacks {
    private com.analyticsutils.core.ui.EulaConfig eulaConfig;
    private boolean showAlways;
    private PopupCallback popupCallback;
    /**
     * Used only to reach the Application for unregistering.
     */
    private Context appContext;

    EulaPopupManager$1(com.analyticsutils.core.ui.EulaConfig eulaConfig, boolean showAlways, PopupCallback popupCallback, Context appContext) {
        this.eulaConfig = eulaConfig;
        this.showAlways = showAlways;
        this.popupCallback = popupCallback;
        this.appContext = appContext;
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // Every state other than CANT_PRESENT shows the popup.
        if(!EulaPopupManager.getPopupState(activity, eulaConfig, showAlways).equals(EulaPopupManager.PopupState.CANT_PRESENT)) {
            EulaPopupManager.showPopup(activity, eulaConfig, popupCallback);
        }

        // Unregistration runs whether or not the popup was shown, so later resumes are not checked
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((Application) appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
        }
    }

    /**
     * The other lifecycle events are ignored.
     */
    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override
    public final void onActivityStarted(Activity activity) { }
    @Override
    public final void onActivityPaused(Activity activity) { }
    @Override
    public final void onActivityStopped(Activity activity) { }
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override
    public final void onActivityDestroyed(Activity activity) { }
}
