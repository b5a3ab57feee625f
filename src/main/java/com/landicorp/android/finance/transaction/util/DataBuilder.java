/*
 * Calls public setters by reflection on a target object, either one passed to forData or one newly
 * created by createData, which replaces the current target.
 */
package com.landicorp.android.finance.transaction.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataBuilder {
	private Class<?> clazz;
	private Object obj;
	
	public static DataBuilder forData(Object data){
		DataBuilder builder = new DataBuilder();
		builder.clazz = data.getClass();
		builder.obj = data;
		return builder;
	}
	
	public Object createData(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		clazz = Class.forName(className);
		obj = clazz.newInstance();
		return obj;
	}
	
	public void setMember(String member,Object value) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		// The setter name is "set" plus the member name with its first letter in upper case. For
		// example, "amount" with an Integer value looks up setAmount(Integer). The parameter type
		// must equal the value's exact runtime class, so a setter taking int or a supertype is not
		// found. A null value looks up a String parameter.
		Method method = clazz.getMethod("set" + member.substring(0, 1).toUpperCase() + member.substring(1, member.length()),value == null ? String.class : value.getClass());
		method.invoke(obj, value);
	}
}
