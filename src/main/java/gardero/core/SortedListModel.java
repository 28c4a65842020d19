package gardero.core;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * List model that keeps its items in their natural order, each name once, and tells the list of
 * every change. GARDERO refreshes its lists from transfer threads too, several at once after a
 * drop, so changes are made on the event thread, where the list reads the model.
 */
public class SortedListModel<E extends Comparable<? super E>> extends AbstractListModel<E> {

    private final List<E> items = new ArrayList<>();

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public E getElementAt(int index) {
        return items.get(index);
    }

    public void add(E item) {
        onEventThread(() -> {
            // binarySearch only works because every insertion goes to its sorted place; nothing
            // else adds items.
            int index = Collections.binarySearch(items, item);
            // An item with the same name replaces the old one, so each name is shown once.
            if (index >= 0) {
                items.set(index, item);
                fireContentsChanged(this, index, index);
            } else {
                // For example, -3 means not found, with the item inserted at index 2.
                index = -index - 1;
                items.add(index, item);
                fireIntervalAdded(this, index, index);
            }
        });
    }

    public void clear() {
        onEventThread(() -> {
            int size = items.size();
            // An empty list fires nothing, since the interval 0..-1 would be invalid.
            if (size > 0) {
                items.clear();
                fireIntervalRemoved(this, 0, size - 1);
            }
        });
    }

    /**
     * On the event thread the change runs at once, because invokeAndWait would throw there.
     * Otherwise the caller blocks until the change is applied, so its next read sees it.
     */
    private static void onEventThread(Runnable change) {
        if (SwingUtilities.isEventDispatchThread()) {
            change.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(change);
        } catch (InterruptedException ex) {
            // If interrupted, the caller returns without waiting and keeps its interrupt flag. The
            // change may still run later.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            // An exception thrown by the change is rethrown in the calling thread.
            throw new IllegalStateException(ex.getCause());
        }
    }
}
