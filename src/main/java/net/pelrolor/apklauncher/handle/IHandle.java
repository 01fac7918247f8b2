package net.pelrolor.apklauncher.handle;

/**
 * Handle returned by an asynchronous operation so the caller can stop it.
 */
public interface IHandle {
    /**
     * Cancel the operation.
     */
    void cancel();
}
