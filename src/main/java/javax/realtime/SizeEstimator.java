package javax.realtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Adds up the bytes that instances of classes take: a 12-byte header and the instance fields
 * (references compressed to 4 bytes), rounded up to 8.
 */
public final class SizeEstimator {
    private long estimate = 0;

    public void reserve(Class c, int number) {
	long size = 12;
	for (Class k = c; k != null; k = k.getSuperclass())
	    for (Field f : k.getDeclaredFields())
		if (!Modifier.isStatic(f.getModifiers()))
		    size += fieldSize(f.getType());
	estimate += number * ((size + 7) & ~7L);
    }

    private static int fieldSize(Class type) {
	if (type == long.class || type == double.class)
	    return 8;
	if (type == byte.class || type == boolean.class)
	    return 1;
	if (type == short.class || type == char.class)
	    return 2;
	return 4;
    }

    public long getEstimate() {
	return estimate;
    }
}
