// Stand-in for Realm Java (io.realm): in-memory store, no native code.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * A list held by a managed object puts the objects added to it in its store. Java, so that add
 * takes a nullable element as Realm's does.
 */
public class RealmList<E> extends ArrayList<E> {

    transient Store store;

    @Override
    public boolean add(@Nullable E element) {
        return super.add(managed(element));
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        for (E element : elements) {
            super.add(managed(element));
        }
        return !elements.isEmpty();
    }

    public void deleteAllFromRealm() {
        if (store != null) {
            for (E element : this) {
                store.remove(element);
            }
        }
        clear();
    }

    @SuppressWarnings("unchecked")
    private E managed(E element) {
        return store == null ? element : (E) store.copyIn(element, true);
    }
}
