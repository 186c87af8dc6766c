// Stand-in helper of the object-relational mapper: reads an object's attributes (its fields) and
// copies objects (all but the platform's value classes), so the in-memory store never shares an
// instance with its callers. An object with an attribute named "id" is a domain object: the
// stand-in uses that attribute as primary key.
package oracle.toplink.internal.helper;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.toplink.exceptions.TopLinkException;

public class Helper {

	public static final String PRIMARY_KEY = "id";

	public static Field getField(Class c, String name) {
		for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					return f;
				}
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	public static Object getAttribute(Object object, String name) {
		Field f = getField(object.getClass(), name);
		if (f == null) {
			throw new TopLinkException("No attribute " + name + " in " + object.getClass().getName());
		}
		try {
			return f.get(object);
		} catch (IllegalAccessException e) {
			throw new TopLinkException(e.getMessage(), e);
		}
	}

	public static boolean isDomainObject(Object object) {
		return object != null && getField(object.getClass(), PRIMARY_KEY) != null;
	}

	public static Object getPrimaryKey(Object object) {
		return getAttribute(object, PRIMARY_KEY);
	}

	/**
	 * A new instance of the object's class with copies of its attribute values.
	 */
	public static Object copy(Object object) {
		return copy(object, new IdentityHashMap());
	}

	/**
	 * Sets the attributes of target to copies of those of source.
	 */
	public static void copyAttributes(Object source, Object target) {
		IdentityHashMap copies = new IdentityHashMap();
		copies.put(source, target);
		copyFields(source, target, copies);
	}

	/**
	 * The domain objects that object refers to, directly or through collections, maps and arrays.
	 */
	public static List getReferencedDomainObjects(Object object) {
		List result = new ArrayList();
		IdentityHashMap seen = new IdentityHashMap();
		seen.put(object, object);
		collectReferences(object, result, seen);
		return result;
	}

	private static void collectReferences(Object object, List result, IdentityHashMap seen) {
		List fields = getFields(object.getClass());
		for (int i = 0; i < fields.size(); i++) {
			try {
				collectValue(((Field)fields.get(i)).get(object), result, seen);
			} catch (IllegalAccessException e) {
				throw new TopLinkException(e.getMessage(), e);
			}
		}
	}

	private static void collectValue(Object value, List result, IdentityHashMap seen) {
		if (value == null || seen.containsKey(value)) {
			return;
		}
		seen.put(value, value);
		if (value instanceof Collection) {
			for (Iterator it = ((Collection)value).iterator(); it.hasNext();) {
				collectValue(it.next(), result, seen);
			}
		} else if (value instanceof Map) {
			for (Iterator it = ((Map)value).values().iterator(); it.hasNext();) {
				collectValue(it.next(), result, seen);
			}
		} else if (value instanceof Object[]) {
			Object[] array = (Object[])value;
			for (int i = 0; i < array.length; i++) {
				collectValue(array[i], result, seen);
			}
		} else if (isDomainObject(value)) {
			result.add(value);
			collectReferences(value, result, seen);
		}
	}

	private static Object copy(Object value, IdentityHashMap copies) {
		if (value == null) {
			return null;
		}
		Object done = copies.get(value);
		if (done != null) {
			return done;
		}
		if (value instanceof Collection) {
			Collection copy = (Collection)newInstance(value.getClass(), ArrayList.class);
			copies.put(value, copy);
			for (Iterator it = ((Collection)value).iterator(); it.hasNext();) {
				copy.add(copy(it.next(), copies));
			}
			return copy;
		}
		if (value instanceof Map) {
			Map copy = (Map)newInstance(value.getClass(), HashMap.class);
			copies.put(value, copy);
			for (Iterator it = ((Map)value).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry)it.next();
				copy.put(e.getKey(), copy(e.getValue(), copies));
			}
			return copy;
		}
		if (value instanceof Object[]) {
			Object[] array = (Object[])value;
			Object[] copy = (Object[])Array.newInstance(value.getClass().getComponentType(), array.length);
			copies.put(value, copy);
			for (int i = 0; i < array.length; i++) {
				copy[i] = copy(array[i], copies);
			}
			return copy;
		}
		if (value.getClass().getModule().isNamed() || value instanceof Enum) {
			// values of the platform's classes (strings, numbers, dates ...) are kept as they are
			return value;
		}
		Object copy = newInstance(value.getClass(), null);
		copies.put(value, copy);
		copyFields(value, copy, copies);
		return copy;
	}

	private static void copyFields(Object source, Object target, IdentityHashMap copies) {
		List fields = getFields(source.getClass());
		try {
			for (int i = 0; i < fields.size(); i++) {
				Field f = (Field)fields.get(i);
				f.set(target, copy(f.get(source), copies));
			}
		} catch (IllegalAccessException e) {
			throw new TopLinkException(e.getMessage(), e);
		}
	}

	private static List getFields(Class c) {
		List result = new ArrayList();
		for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			Field[] fields = k.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				int m = fields[i].getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isFinal(m)) {
					fields[i].setAccessible(true);
					result.add(fields[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Creates an instance through the no-argument constructor; when there is none, an instance of
	 * the fallback class (a collection or map without one).
	 */
	public static Object newInstance(Class c, Class fallback) {
		try {
			Constructor con = c.getDeclaredConstructor(new Class[0]);
			con.setAccessible(true);
			return con.newInstance(new Object[0]);
		} catch (Exception e) {
			if (fallback != null) {
				return newInstance(fallback, null);
			}
			throw new TopLinkException("Cannot create an instance of " + c.getName() + ": " + e, e);
		}
	}
}
