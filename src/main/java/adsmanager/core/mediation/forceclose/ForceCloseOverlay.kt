package adsmanager.core.mediation.forceclose

/**
 * Visual unit of the force-close button: attaches a clickable overlay above the hosting activity
 * and removes it again on detach. The only core implementation uses a WindowManager overlay window;
 * a caller that wants the button drawn inside its own view hierarchy can provide its own
 * implementation through the controller's overlay factory.
 */
interface ForceCloseOverlay {

    /**
     * Attaches the overlay and registers [onClick] as its click handler. No-op when the overlay
     * cannot be shown (for example, the activity's window is already gone).
     */
    fun attach(onClick: () -> Unit)

    /** Detaches the overlay. Idempotent. */
    fun detach()
}
