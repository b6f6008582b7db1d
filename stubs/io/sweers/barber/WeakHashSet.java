// Stands in for Barber's WeakHashSet (io.sweers.barber.WeakHashSet): a set that does not keep its
// members alive.
package io.sweers.barber;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakHashSet extends AbstractSet<Object> {
    private final Set<Object> set = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    @Override
    public boolean add(Object o) {
        return set.add(o);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public Iterator<Object> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
