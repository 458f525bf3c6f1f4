/* Stand-in for Realm (io.realm): a small in-memory object store; the served library needs its Gradle build plugin, and its native part cannot load here. */
package io.realm;

/**
 * Base class of stored model classes. An object is managed once it is in a store (returned by
 * copyToRealm or a query); a new object is unmanaged.
 */
public abstract class RealmObject {

    /**
     * The store holding this object, or null while unmanaged.
     */
    transient Realm.Store store;

    /**
     * Removes this object from its store; needs a write transaction.
     *
     * @throws IllegalStateException when the object is not managed
     */
    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        store.remove(this);
    }
}
