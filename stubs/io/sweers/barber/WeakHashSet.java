// Stand-in for Barber's WeakHashSet (io.sweers.barber): the views a Barbershop has styled, held
// weakly.
package io.sweers.barber;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakHashSet {
    private final Set<Object> items = Collections.newSetFromMap(new WeakHashMap<>());

    public boolean add(Object item) {
        return items.add(item);
    }

    public boolean contains(Object item) {
        return items.contains(item);
    }
}
