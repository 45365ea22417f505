/*
 * Base of the project's singletons: getInstance(Class) creates the one instance of a class on the
 * first call and returns that same instance afterwards.
 */
package com.brilavan.core.common.pattern;

import java.util.HashMap;
import java.util.Map;

public class SingletonParent {

	private static final Map<Class<?>, Object> instances = new HashMap<>();

	protected static synchronized Object getInstance(Class<?> clazz) {
		Object instance = instances.get(clazz);
		if (instance == null) {
			try {
				instance = clazz.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			instances.put(clazz, instance);
		}
		return instance;
	}
}
