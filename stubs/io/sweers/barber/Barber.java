// Stand-in for Barber (io.sweers.barber), the custom-view attribute binder: style() finds the
// generated "<view class>$$Barbershop" of the view's class (or of its nearest superclass that has
// one) and lets it copy the view's styled attributes into its fields; a view without one is left
// as it is.
package io.sweers.barber;

import android.util.AttributeSet;

import java.util.Map;
import java.util.WeakHashMap;

public class Barber {

    /** What Barber generates for a view class. */
    public interface IBarbershop<T> {
        void style(T target, AttributeSet set, int[] attributeSet, int defStyleAttr, int defStyleRes);
    }

    private static final IBarbershop<Object> NONE = (target, set, attributeSet, defStyleAttr, defStyleRes) -> { };
    private static final Map<Class<?>, IBarbershop<Object>> SHOPS = new WeakHashMap<>();

    public static void style(Object target, AttributeSet attrs, int[] styleable) {
        style(target, attrs, styleable, 0, 0);
    }

    public static void style(Object target, AttributeSet attrs, int[] styleable, int defStyleAttr) {
        style(target, attrs, styleable, defStyleAttr, 0);
    }

    public static void style(Object target, AttributeSet attrs, int[] styleable, int defStyleAttr, int defStyleRes) {
        shopFor(target.getClass()).style(target, attrs, styleable, defStyleAttr, defStyleRes);
    }

    @SuppressWarnings("unchecked")
    private static synchronized IBarbershop<Object> shopFor(Class<?> cls) {
        IBarbershop<Object> shop = SHOPS.get(cls);
        if (shop == null) {
            try {
                shop = (IBarbershop<Object>) Class.forName(cls.getName() + "$$Barbershop").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                Class<?> parent = cls.getSuperclass();
                shop = parent == null || parent.getName().startsWith("android.") ? NONE : shopFor(parent);
            }
            SHOPS.put(cls, shop);
        }
        return shop;
    }
}
