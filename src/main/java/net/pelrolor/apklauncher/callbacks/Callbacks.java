/*
 * Keeps an ordered list of callbacks, each tagged with an owner object, so a caller can later drop
 * its registration by passing the same owner. Iterating yields the bare callbacks from a copy
 * taken under the lock, so adds and removes made while callbacks run affect only later iterations.
 * The lock is a static field, shared by every Callbacks instance.
 */
package net.pelrolor.apklauncher.callbacks;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Callbacks<T> implements Iterable<T> {
    //region Ownerable class
    private static class Ownerable<T> {
        /**
         * Compared by reference in remove; null is allowed and then matches only a remove(null).
         */
        private final Object _owner;
        private final T _callback;

        public Ownerable(Object owner, T callback) {
            _owner = owner;
            _callback = callback;
        }
    }
    //endregion

    //region Ownerable iterator class
    private static class OwnerableIterator<T> implements Iterator<T> {
        private final Iterator<Ownerable<T>> _iterator;

        public OwnerableIterator(List<Ownerable<T>> list) {
            _iterator = list.iterator();
        }

        @Override
        public boolean hasNext() {
            return _iterator.hasNext();
        }

        @Override
        public T next() {
            // Unwraps the callback and hides the owner from callers. Removing through this
            // iterator uses the default Iterator.remove, which throws
            // UnsupportedOperationException.
            return _iterator.next()._callback;
        }
    }
    //endregion

    //region Static
    private static final Object _lock = new Object();
    //endregion

    //region Private members
    private final List<Ownerable<T>> _callbacks = new ArrayList<>();
    //endregion

    //region Public methods
    public void add(Object owner, T callback) {
        // Null callbacks are silently ignored, so iteration never yields null.
        if (callback == null)
            return;
        synchronized (_lock) {
            // No duplicate check: one owner can register several callbacks, or the same callback
            // twice.
            _callbacks.add(new Ownerable<>(owner, callback));
        }
    }

    public void remove(Object owner) {
        synchronized (_lock) {
            Ownerable<T> ownerable = null;
            // Stops at the first entry with this owner, so an owner with two entries needs two
            // remove calls.
            for (Ownerable<T> obj : _callbacks) {
                if (obj._owner == owner) {
                    ownerable = obj;
                    break;
                }
            }
            if (ownerable == null)
                return;
            _callbacks.remove(ownerable);
        }
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        // A copy taken under the lock, so adds and removes during the iteration don't disturb it.
        synchronized (_lock) {
            return new OwnerableIterator<>(new ArrayList<>(_callbacks));
        }
    }
    //endregion
}
