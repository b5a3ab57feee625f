/*
 * Reflection helpers that write a declared field, list String fields, read getter results as
 * strings, and create instances by class or by class name. A field is written only when its
 * declared type string matches the value's exact class. Write failures come back as false instead
 * of being thrown. The listing and getter helpers look only at members declared on the object's
 * own class, not inherited ones.
 */
package com.landicorp.android.finance.transaction.util;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DataFactory {

	public static boolean setMemberValue(Object obj, String name, Object value) {
		return DataFactory.setMemberValue(obj.getClass(), obj, name, value);
	}
	/**
	 * The field is looked up only among those declared directly on template. A field declared
	 * Integer with an Integer value matches "class java.lang.Integer". An int field gives "int",
	 * and a List<String> field gives "java.util.List<java.lang.String>", so neither ever matches.
	 * A null value skips the check, but writing null to a primitive field throws
	 * IllegalArgumentException, which is logged and gives false.
	 */
	public static boolean setMemberValue(Class<?> template, Object obj, String name, Object value){
		boolean result = false;
		if(template.isInstance(obj)){
			try {
				Field field = template.getDeclaredField(name);
				
				if(value != null){
					String typeName = "class " + value.getClass().getName();
					if(!field.getGenericType().toString().equals(typeName)){
						return false;
					}
				}
				
				// Accessibility is switched back off after the write so that the field's flag is
				// left as it was found.
				if(!field.isAccessible()){
					field.setAccessible(true);
					field.set(obj, value);
					field.setAccessible(false);
				}else{
					field.set(obj, value);
				}
				result = true;
			} catch (IllegalAccessException e) {
				
			} catch (SecurityException e) {
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
			} 
		}
		return result;
	}
	
	
	public static List<String> getDeclaredStringMemberNames(Object obj) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		List<String> strmems = new ArrayList<String>();
		Field[] clses = obj.getClass().getDeclaredFields();
        for (Field cls : clses) {
        	if (cls.getGenericType().toString().equals("class java.lang.String")) { 
        		strmems.add(cls.getName());
            }
        }
		return strmems;
	}
	
	/**
	 * template only gates the call: if obj is not an instance, the list is empty; otherwise the
	 * fields still come from obj's runtime class.
	 */
	public static List<String> getDeclaredStringMemberNames(Class<?> template, Object obj) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		List<String> strmems = new ArrayList<String>();
		if(template.isInstance(obj)){
			Field[] clses = obj.getClass().getDeclaredFields();
	        for (Field cls : clses) {
	        	if (cls.getGenericType().toString().equals("class java.lang.String")) { 
	        		strmems.add(cls.getName());
	            }
	        }
		}
		return strmems;
	}
	

    public static List<Pair<String,String>> getStringMembers(Object obj) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
        Method[] methods = obj.getClass().getDeclaredMethods();
        List<Pair<String,String>> pairs = new ArrayList<Pair<String,String>>();
        // 遍历所有方法
        for (Method m : methods) {
            // 过滤出get 方法
            if (m.getParameterTypes().length <= 0 && !Modifier.isStatic(m.getModifiers())) {
                String methodName = m.getName();
                // Only methods whose names are "get" followed by an upper-case letter count. For
                // example, getTraceNo gives the key "traceNo". Each value is turned into a string
                // with toString, and null stays null. The order follows getDeclaredMethods, which
                // is not sorted.
                if (methodName.startsWith("get")&&Character.isUpperCase(methodName.charAt(3))) {
                    Object value = m.invoke(obj); // 可能抛出异常
                    pairs.add(new Pair<String, String>(Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4), value == null ? null : value.toString()));
                }
            }
        }
        return pairs;
    }
    
    /**
     * Returns null if instantiation fails. The cast is unchecked, so a type mismatch surfaces as
     * ClassCastException where the caller assigns the result.
     */
    public static <T> T createObject(Class<?> clz){
		try {
			return (T) clz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
    
    /**
     * An unknown class name is logged and gives null.
     */
    public static <T> T createObject(String className){
    	Object obj = null;
		try {
			obj = createObject(Class.forName(className));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return (T) obj;
	}
}
