/* Stand-in for Realm (io.realm): a small in-memory object store; the served library needs its Gradle build plugin, and its native part cannot load here. */
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * The objects a query matched, in insertion order.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /**
     * Removes every object of these results from the store; needs a write transaction.
     *
     * @return true when something was deleted
     */
    public boolean deleteAllFromRealm() {
        boolean deleted = false;
        for (E object : objects) {
            if (object.store != null) {
                object.deleteFromRealm();
                deleted = true;
            }
        }
        objects.clear();
        return deleted;
    }
}
