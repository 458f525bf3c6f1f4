/* Stand-in for Realm (io.realm): a small in-memory object store; the served library needs its Gradle build plugin, and its native part cannot load here. */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An object store holding RealmObjects by class. Each RealmConfiguration path (the app's files
 * directory plus the file name) has its own store, kept in memory for the life of the process.
 * Writes (copyToRealm, deleteFromRealm, deleteAllFromRealm) need a write transaction, which one
 * thread at a time may hold, as in Realm.
 */
public class Realm {

    private static final Map<String, Store> STORES = new HashMap<>();
    private static Context applicationContext;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Must be called before a RealmConfiguration is built or an instance is opened.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return applicationContext;
    }

    /**
     * Opens the store of the configuration; every call for the same path sees the same objects.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (Realm.class) {
            Store store = STORES.get(configuration.getPath());
            if (store == null) {
                store = new Store();
                STORES.put(configuration.getPath(), store);
            }
            return new Realm(store);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Starts a write transaction, waiting while another thread holds one.
     *
     * @throws IllegalStateException when this thread is already in a write transaction
     */
    public void beginTransaction() {
        store.begin();
    }

    /**
     * @throws IllegalStateException when this thread is not in a write transaction
     */
    public void commitTransaction() {
        store.commit();
    }

    /**
     * Stores a copy of the object and returns the copy, which is the stored (managed) object;
     * later changes to the original do not reach the store. An object already in this store is
     * returned as it is.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        store.checkWrite();
        if (object.store == store) {
            return object;
        }
        E copy = Store.copyOf(object);
        store.add(copy);
        return copy;
    }

    /**
     * The objects of all classes, kept per class in insertion order.
     */
    static final class Store {

        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        private Thread writer;

        synchronized void begin() {
            Thread current = Thread.currentThread();
            if (writer == current) {
                throw new IllegalStateException("The Realm is already in a write transaction");
            }
            while (writer != null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for a write transaction", e);
                }
            }
            writer = current;
        }

        synchronized void commit() {
            if (writer != Thread.currentThread()) {
                throw new IllegalStateException("Not in a write transaction");
            }
            writer = null;
            notifyAll();
        }

        synchronized void checkWrite() {
            if (writer != Thread.currentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }

        synchronized void add(RealmObject object) {
            List<RealmObject> table = tables.get(object.getClass());
            if (table == null) {
                table = new ArrayList<>();
                tables.put(object.getClass(), table);
            }
            object.store = this;
            table.add(object);
        }

        synchronized void remove(RealmObject object) {
            checkWrite();
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                for (Iterator<RealmObject> iterator = table.iterator(); iterator.hasNext(); ) {
                    if (iterator.next() == object) {
                        iterator.remove();
                        break;
                    }
                }
            }
            object.store = null;
        }

        /**
         * A snapshot of the stored objects of the class, in insertion order.
         */
        @SuppressWarnings("unchecked")
        synchronized <E extends RealmObject> List<E> all(Class<E> clazz) {
            List<E> result = new ArrayList<>();
            List<RealmObject> table = tables.get(clazz);
            if (table != null) {
                for (RealmObject object : table) {
                    result.add((E) object);
                }
            }
            return result;
        }

        /**
         * A new instance of the object's class with all its persisted (non-static, non-transient)
         * fields copied.
         */
        @SuppressWarnings("unchecked")
        static <E extends RealmObject> E copyOf(E object) {
            try {
                java.lang.reflect.Constructor<?> constructor = object.getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                E copy = (E) constructor.newInstance();
                for (Class<?> c = object.getClass(); c != null && c != RealmObject.class; c = c.getSuperclass()) {
                    for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (java.lang.reflect.Modifier.isStatic(modifiers) || java.lang.reflect.Modifier.isTransient(modifiers)) {
                            continue;
                        }
                        field.setAccessible(true);
                        field.set(copy, field.get(object));
                    }
                }
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Class " + object.getClass().getName() + " needs a no-argument constructor", e);
            }
        }
    }
}
