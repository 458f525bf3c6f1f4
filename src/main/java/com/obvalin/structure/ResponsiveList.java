package com.obvalin.structure;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that tells a listener whenever its content changes (add, set, remove, clear).
 */
public class ResponsiveList<T> extends ArrayList<T> {

    /**
     * Notified after every change of the list's content.
     */
    public interface Listener {
        void onUpdate(boolean isUpdated);
    }

    private transient Listener listener;

    public ResponsiveList() {
        super();
    }

    public ResponsiveList(Collection<? extends T> items) {
        super(items);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void notifyUpdate(boolean isUpdated) {
        if (listener != null) {
            listener.onUpdate(isUpdated);
        }
    }

    @Override
    public boolean add(T item) {
        boolean added = super.add(item);
        notifyUpdate(added);
        return added;
    }

    @Override
    public void add(int index, T item) {
        super.add(index, item);
        notifyUpdate(true);
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        boolean added = super.addAll(items);
        notifyUpdate(added);
        return added;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> items) {
        boolean added = super.addAll(index, items);
        notifyUpdate(added);
        return added;
    }

    @Override
    public T set(int index, T item) {
        T previous = super.set(index, item);
        notifyUpdate(true);
        return previous;
    }

    @Override
    public T remove(int index) {
        T removed = super.remove(index);
        notifyUpdate(true);
        return removed;
    }

    @Override
    public boolean remove(Object item) {
        boolean removed = super.remove(item);
        notifyUpdate(removed);
        return removed;
    }

    @Override
    public boolean removeAll(Collection<?> items) {
        boolean removed = super.removeAll(items);
        notifyUpdate(removed);
        return removed;
    }

    @Override
    public void clear() {
        boolean hadItems = !isEmpty();
        super.clear();
        notifyUpdate(hadItems);
    }
}
