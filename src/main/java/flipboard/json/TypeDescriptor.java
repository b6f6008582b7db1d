package flipboard.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type for parsing: make an anonymous subclass, for example
 * {@code new TypeDescriptor<Map<String, Object>>() {}}, and pass {@link #getType()}.
 */
public abstract class TypeDescriptor<T> {
    private final Type type;

    protected TypeDescriptor() {
        // Works only on a direct subclass with a concrete type argument; a raw subclass makes this
        // cast throw ClassCastException.
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
