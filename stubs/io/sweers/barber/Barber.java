// Stands in for Barber (io.sweers.barber), the styled-attribute binder: style() finds the
// generated <Class>$$Barbershop of the target's class (or of a superclass) and has it copy the
// view's styled attributes into the target's fields.
package io.sweers.barber;

import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

public final class Barber {
    public interface IBarbershop<T> {
        void style(T target, AttributeSet set, int[] attributeSet, int defStyleAttr, int defStyleRes);
    }

    private static final Map<Class<?>, IBarbershop<Object>> BARBERSHOPS = new HashMap<>();

    private Barber() {
    }

    public static void style(Object target, AttributeSet set, int[] attributeSet) {
        style(target, set, attributeSet, 0, 0);
    }

    public static void style(Object target, AttributeSet set, int[] attributeSet, int defStyleAttr) {
        style(target, set, attributeSet, defStyleAttr, 0);
    }

    public static void style(Object target, AttributeSet set, int[] attributeSet, int defStyleAttr, int defStyleRes) {
        IBarbershop<Object> barbershop = findBarbershop(target.getClass());
        if (barbershop != null) {
            barbershop.style(target, set, attributeSet, defStyleAttr, defStyleRes);
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized IBarbershop<Object> findBarbershop(Class<?> cls) {
        if (BARBERSHOPS.containsKey(cls)) {
            return BARBERSHOPS.get(cls);
        }
        IBarbershop<Object> barbershop = null;
        if (cls != null && cls != Object.class && !cls.getName().startsWith("android.")) {
            try {
                barbershop = (IBarbershop<Object>) Class.forName(cls.getName() + "$$Barbershop").newInstance();
            } catch (ClassNotFoundException e) {
                barbershop = findBarbershop(cls.getSuperclass());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Unable to create barbershop for " + cls.getName(), e);
            }
        }
        BARBERSHOPS.put(cls, barbershop);
        return barbershop;
    }
}
