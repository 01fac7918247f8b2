package net.pelrolor.apklauncher.handle.impl;

import net.pelrolor.apklauncher.handle.IHandle;

/**
 * Base handle class that can be cancelled from a different thread.
 */
public class CancellableHandle implements IHandle {
    /**
     * Extra action run once, inside the lock, when the handle is first cancelled.
     */
    public interface OnCancelledDelegate {
        void run();
    }

    private final Object _lock = new Object();
    private final OnCancelledDelegate _onCancelled;
    private boolean _isCancelled = false;

    /**
     * Constructor with delegate for onCanceled event.
     * @param delegate the delegate to be called when the cancel entered.
     */
    public CancellableHandle(OnCancelledDelegate delegate) {
        _onCancelled = delegate;
    }

    /**
     * Default constructor
     */
    public CancellableHandle() {
        this(null);
    }
    /**
     * Check is handle is cancelled.
     *
     * @return true when the cancel is entered.
     */
    public boolean isCancelled() {
        synchronized (_lock) {
            return _isCancelled;
        }
    }

    /**
     * Cancel current operation.
     * Method can be called from different threads.
     * Can be entered only once. All subsequent calls are ignored.
     */
    public void cancel() {
        synchronized (_lock) {
            // Repeated or concurrent calls return here, so onCancel runs at most once per handle.
            if (_isCancelled) {
                return;
            }

            // The flag is set before onCancel, so isCancelled already reports true on this thread
            // while the delegate runs.
            _isCancelled = true;
            onCancel();
        }
    }

    /**
     * Handle the cancel. Should be overridden in the descendant  to have own handling of the cancellation.
     * Will be called from the cancel function while holding the lock.
     * Call the base function as well.
     */
    protected void onCancel() {
        // Null when built with the default constructor.
        if (_onCancelled != null) {
            _onCancelled.run();
        }
    }
}
