/* Stand-in for Realm (io.realm): a small in-memory object store; the served library needs its Gradle build plugin, and its native part cannot load here. */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A query on one class: equalTo conditions on field names, joined by AND; or() joins the
 * previous and the next condition by OR instead (a.equalTo().or().equalTo() matches either).
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm.Store store;
    private final Class<E> clazz;
    /**
     * Conditions joined by AND; each is a list of alternatives joined by OR.
     */
    private final List<List<Condition>> conditions = new ArrayList<>();
    private boolean orNext;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, value);
    }

    public RealmQuery<E> or() {
        if (conditions.isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        orNext = true;
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<>();
        for (E object : store.all(clazz)) {
            if (matches(object)) {
                matches.add(object);
            }
        }
        return new RealmResults<>(matches);
    }

    /**
     * The first match in insertion order, or null.
     */
    public E findFirst() {
        for (E object : store.all(clazz)) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    private RealmQuery<E> add(String fieldName, Object value) {
        Condition condition = new Condition(field(fieldName), value);
        if (orNext) {
            conditions.get(conditions.size() - 1).add(condition);
            orNext = false;
        } else {
            List<Condition> alternatives = new ArrayList<>();
            alternatives.add(condition);
            conditions.add(alternatives);
        }
        return this;
    }

    private boolean matches(E object) {
        for (List<Condition> alternatives : conditions) {
            boolean any = false;
            for (Condition condition : alternatives) {
                if (condition.matches(object)) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private Field field(String fieldName) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    private static final class Condition {
        private final Field field;
        private final Object value;

        Condition(Field field, Object value) {
            this.field = field;
            this.value = value;
        }

        boolean matches(Object object) {
            try {
                Object fieldValue = field.get(object);
                return fieldValue == null ? value == null : fieldValue.equals(value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
