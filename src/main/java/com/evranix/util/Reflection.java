/*
 * Wraps Java reflection to reach declared but non-public classes, fields, methods and
 * constructors, either on a given Class or on one looked up by name. The field and method
 * accessors call setAccessible before reading, writing or invoking. Every caught reflection
 * failure goes through handleReflectionException, which by default rethrows it as a
 * RuntimeException. Only the tryInvoke path logs instead and reports failure through
 * MethodInvocationResult, and getClass alone turns a missing class into null.
 */
package com.evranix.util;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection {
    private static final String TAG = "Reflection";
    /**
     * Scans only the classes declared directly in publicClass and matches on the binary name from
     * getName(). A nested class must therefore be given as "pkg.Outer$Inner" rather than
     * "pkg.Outer.Inner", and null comes back when nothing matches.
     */
    public static Class getInAccessibleClass(Class publicClass,
            String inAccessibleClassName)
    {
        Class inAccessibleClass = null;
        Class[] classes = publicClass.getDeclaredClasses();
        for (int i = 0; i < classes.length; i++)
        {
            if (classes[i].getName().equals(inAccessibleClassName))
            {
                inAccessibleClass = classes[i];
                break;
            }
        }
        return inAccessibleClass;
    }    
    
    public static void handleReflectionException(Exception e)
    {
        handleReflectionException(e, true);
    }
    
    /**
     * With throwException true the original exception becomes the cause of a new unchecked
     * RuntimeException. With false it is only logged as a warning, and the caller carries on with
     * whatever default it holds.
     */
    public static void handleReflectionException(Exception e,
            boolean throwException)
    {
        if (throwException)
        {
            throw new RuntimeException("Unexpected reflection error", e);
        }
        else
        {
            Log.w(TAG, "reflection call failed, not throwing exception:\n" + e);
        }
    }

    /**
     * A null object works because Field.get ignores the instance argument for static fields.
     * Naming an instance field here makes Field.get throw NullPointerException, which none of the
     * catch blocks handle.
     */
    public static <T> T getInAccessibleStaticField(
            Class containingClass, String fieldName)
    {
        return getInAccessibleField(containingClass, null, fieldName);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getInAccessibleField(
            Class containingClass, Object obj, String fieldName)
    {
        T fieldValue = null;

        try {
            Field field = containingClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            // The cast is unchecked under erasure, so a type mismatch surfaces as
            // ClassCastException only where the caller assigns the result.
            fieldValue = (T) field.get(obj);
        } catch (SecurityException e) {
            handleReflectionException(e);
        } catch (NoSuchFieldException e) {
            handleReflectionException(e);
        } catch (IllegalArgumentException e) {
            handleReflectionException(e);
        } catch (IllegalAccessException e) {
            handleReflectionException(e);
        }

        return fieldValue;
    }

    public static void setInAccessibleField(
            Class containingClass, Object obj, String fieldName, Object value)
    {
        try {
            Field field = containingClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            // For a primitive field the value is unboxed. A value of the wrong type raises
            // IllegalArgumentException, which the handler turns into a RuntimeException.
            field.set(obj, value);
        } catch (SecurityException e) {
            handleReflectionException(e);
        } catch (NoSuchFieldException e) {
            handleReflectionException(e);
        } catch (IllegalArgumentException e) {
            handleReflectionException(e);
        } catch (IllegalAccessException e) {
            handleReflectionException(e);
        }
    }

    /**
     * Lets callers tell a failed call apart from a void method or one that returned null.
     * returnValue is null in all of those cases, and only invokeSucceeded differs.
     */
    public static class MethodInvocationResult<T> {
        public boolean invokeSucceeded;
        public T returnValue;
    }
    
    /**
     * Shared worker for both public invoke variants, where throwException chooses between
     * rethrowing and logging. invokeSucceeded is set only after invoke returns, so any caught
     * failure leaves it false. getDeclaredMethod needs the exact declared parameter types and
     * ignores inherited methods.
     */
    @SuppressWarnings("unchecked")
    private static <T> MethodInvocationResult<T>
                    tryInvokeInAccesibleMethod(Class containingClass, Object receiver,
                                               String methodName, boolean throwException,
                                               Class[] parameterTypes,
                                               Object... args)
    {
        MethodInvocationResult<T> result = new MethodInvocationResult<T>();
        result.returnValue = null;
        try {
            Method method = containingClass.getDeclaredMethod(methodName,
                                                              parameterTypes);
            method.setAccessible(true);
            Object returnValueObject = method.invoke(receiver, args);
            if (returnValueObject != null) {
                result.returnValue = (T) returnValueObject;
            }
            result.invokeSucceeded = true;
        } catch (SecurityException e) {
            handleReflectionException(e, throwException);
        } catch (IllegalArgumentException e) {
            handleReflectionException(e, throwException);
        } catch (NoSuchMethodException e) {
            handleReflectionException(e, throwException);
        } catch (IllegalAccessException e) {
            handleReflectionException(e, throwException);
        } catch (InvocationTargetException e) {
            // An exception thrown by the invoked method itself arrives here wrapped, so when
            // rethrowing it ends up as the cause of the cause.
            handleReflectionException(e, throwException);
        }
        
        return result;
    }
    
    /**
     * Never throws for reflection failures: they are logged, and the invokeSucceeded flag of the
     * result reports the outcome.
     */
    public static <T> MethodInvocationResult<T>
                    tryInvokeInAccesibleMethod(Class containingClass, Object receiver,
                                               String methodName,
                                               Class[] parameterTypes, Object... args) {
        return tryInvokeInAccesibleMethod(containingClass, receiver, methodName,
                                          false, parameterTypes, args);
    }

    /**
     * Any failure is rethrown, so a null return here means the method returned null or is void.
     */
    public static <T> T invokeInAccesibleMethod(Class containingClass, Object receiver,
                                                String methodName,
                                                Class[] parameterTypes, Object... args) {
        MethodInvocationResult<T> result = 
            tryInvokeInAccesibleMethod(containingClass, receiver, methodName,
                                       true, parameterTypes, args);
        return result.returnValue;
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T invokeInAccesibleMethodInHiddenClass(String className, String methodName,
                                               Class[] parameterTypes, Object... args)
    {
        T returnValue = null;
        try {
            // Class.forName loads and initializes the named class, running its static initializers
            // on first use. The method is invoked with a null receiver, so only static methods
            // work here.
            Class<?> containingClass = Class.forName(className);
            Method method = containingClass.getDeclaredMethod(methodName,
                    parameterTypes);
            method.setAccessible(true);
            Object returnValueObject = method.invoke(null, args);
            if (returnValueObject != null) {
                returnValue = (T) returnValueObject;
            }
        } catch (SecurityException e) {
            handleReflectionException(e);
        } catch (IllegalArgumentException e) {
            handleReflectionException(e);
        } catch (NoSuchMethodException e) {
            handleReflectionException(e);
        } catch (IllegalAccessException e) {
            handleReflectionException(e);
        } catch (InvocationTargetException e) {
            handleReflectionException(e);
        } catch (ClassNotFoundException e) {
            handleReflectionException(e);
        }
        
        return returnValue;
    }
    
    public static Class getClass(String className)
    {
        Class retrievedClass = null;
        try {
            retrievedClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // unknown class: null is returned
        }
        return retrievedClass;
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T getStaticFieldFromHiddenClass(String className, String fieldName)
    {
        T value = null;
        
        try {
            // Class.forName initializes the class first, so static initializers have already run
            // when the field is read. Reading it through get(null) requires a static field.
            Class containingClass = Class.forName(className);
            Field field = containingClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            value = (T) field.get(null);
        } catch (SecurityException e) {
            handleReflectionException(e);
        } catch (NoSuchFieldException e) {
            handleReflectionException(e);
        } catch (IllegalArgumentException e) {
            handleReflectionException(e);
        } catch (IllegalAccessException e) {
            handleReflectionException(e);
        } catch (ClassNotFoundException e) {
            handleReflectionException(e);
        }
        
        return value;
    }
    
    /**
     * Combines Class.forName with callHiddenConstructor. The cast to T is unchecked, so a
     * mismatched T fails only where the caller uses the result.
     */
    public static <T> T callConstructorInHiddenClass(String className, Class[] argTypes, Object... args)
    {
        Class hiddenClass;
        T result = null;
        try {
            hiddenClass = Class.forName(className);
            result = (T) callHiddenConstructor(hiddenClass, argTypes, args);
        } catch (ClassNotFoundException e) {
            handleReflectionException(e);
        }
        return result;
    }
    
    public static <T> T callHiddenConstructor(Class<T> objectClass, Class[] argTypes, Object... args)
    {
        try {
            // getConstructor finds only public constructors whose parameters match argTypes
            // exactly, and setAccessible is not called, so the constructor must be public.
            Constructor<T> constructor = objectClass.getConstructor(argTypes);
            return constructor.newInstance(args);
        } catch (SecurityException e) {
            handleReflectionException(e);
        } catch (NoSuchMethodException e) {
            handleReflectionException(e);
        } catch (IllegalArgumentException e) {
            handleReflectionException(e);
        } catch (InstantiationException e) {
            handleReflectionException(e);
        } catch (IllegalAccessException e) {
            handleReflectionException(e);
        } catch (InvocationTargetException e) {
            handleReflectionException(e);
        }
        return null;
    }
}
