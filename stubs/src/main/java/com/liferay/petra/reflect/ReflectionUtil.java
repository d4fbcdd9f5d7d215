// Stand-in for Liferay's petra-reflect ReflectionUtil, whose published jars fail to start on Java
// 12 and later. Written from what the kernel and portal-impl call.
package com.liferay.petra.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {

	public static Field getDeclaredField(Class<?> clazz, String name) throws Exception {
		return accessible(clazz.getDeclaredField(name));
	}

	public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws Exception {
		return accessible(clazz.getDeclaredMethod(name, parameterTypes));
	}

	public static <T extends Exception> T throwException(Throwable throwable) throws T {
		throw (T) throwable;
	}

	private static <T extends AccessibleObject> T accessible(T object) {
		object.setAccessible(true);
		return object;
	}
}
