// Stand-in for the zt.verip framework's BeanHelper, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.beans;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zt.verip.commons.VeripException;

public final class BeanHelper {
	private BeanHelper() {
	}

	// Value of the property through getX()/isX(), else the public field.
	public static Object get(Object bean, String prop) {
		String cap = Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
		for (String name : new String[] { "get" + cap, "is" + cap }) {
			try {
				Method m = bean.getClass().getMethod(name);
				return m.invoke(bean);
			} catch (NoSuchMethodException e) {
				// try the next form
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new VeripException(e);
			}
		}
		try {
			return bean.getClass().getField(prop).get(bean);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new VeripException("No readable property " + prop + " in " + bean.getClass().getName());
		}
	}

	// Sets the property through setX(v), else the public field.
	public static void set(Object bean, String prop, Object v) {
		String setter = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
		Method found = null;
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				Class<?> p = m.getParameterTypes()[0];
				if (found == null || (v != null && box(p).isInstance(v))) {
					found = m;
				}
			}
		}
		try {
			if (found != null) {
				found.invoke(bean, v);
			} else {
				Field f = bean.getClass().getField(prop);
				f.set(bean, v);
			}
		} catch (NoSuchFieldException e) {
			throw new VeripException("No writable property " + prop + " in " + bean.getClass().getName());
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new VeripException(e);
		}
	}

	// Narrows n to the given number type (primitive or box); other types get n unchanged.
	public static Object basiccast(Class<?> type, Number n) {
		if (n == null) {
			return null;
		}
		Class<?> t = box(type);
		if (t == Integer.class) {
			return n.intValue();
		} else if (t == Long.class) {
			return n.longValue();
		} else if (t == Short.class) {
			return n.shortValue();
		} else if (t == Float.class) {
			return n.floatValue();
		} else if (t == Double.class) {
			return n.doubleValue();
		} else if (t == Byte.class) {
			return n.byteValue();
		}
		return n;
	}

	private static Class<?> box(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		}
		if (c == int.class) {
			return Integer.class;
		} else if (c == long.class) {
			return Long.class;
		} else if (c == short.class) {
			return Short.class;
		} else if (c == float.class) {
			return Float.class;
		} else if (c == double.class) {
			return Double.class;
		} else if (c == byte.class) {
			return Byte.class;
		} else if (c == boolean.class) {
			return Boolean.class;
		} else if (c == char.class) {
			return Character.class;
		}
		return Void.class;
	}
}
