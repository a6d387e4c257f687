/*
 * Builds module exceptions of one type T with a fixed module error code, which callers obtain once
 * and reuse. The constructor looks up T's public (String, String, Throwable) constructor, and each
 * create overload funnels into doCreate. doCreate passes the error code, the message and an
 * optional cause to that constructor by reflection.
 */
package com.ralvibex.runtime.core;

import com.ralvibex.runtime.ModuleException;
import com.ralvibex.runtime.util.etc.SimpleUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.slf4j.helpers.MessageFormatter;

public class ModuleExceptionCreator<T extends ModuleException>{
    private Constructor<T> constructor;

    private String moduleErrorCode;

    /**
     * Fails at definition time with IllegalArgumentException if T lacks a public (String
     * errorCode, String message, Throwable cause) constructor, so a bad exception class is caught
     * before any create call.
     */
    public ModuleExceptionCreator(Class<T> clazz, String moduleErrorCode) {
        try {
            constructor = clazz.getConstructor(String.class, String.class, Throwable.class);
            this.moduleErrorCode = moduleErrorCode;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String moduleErrorCode(){
        return moduleErrorCode;
    }


    public T create(String message){
        return doCreate(message, null);
    }

    public T create(String message, Throwable cause){
        return doCreate(message, cause);
    }

    /**
     * The message uses SLF4J "{}" placeholders; for example, create("user {} not found", "bob",
     * ex) yields "user bob not found" with ex as the cause.
     */
    public T create(String messagePattern, Object... args) {
        Throwable throwable = getThrowableCandidate(args);
        return doCreate(MessageFormatter.arrayFormat(messagePattern, args).getMessage(), throwable);
    }


    private Throwable getThrowableCandidate(Object[] argArray) {
        if (argArray == null || argArray.length == 0) {
            return null;
        }

        // Only the last argument is checked, so a Throwable elsewhere in the array is never taken
        // as the cause.
        final Object lastEntry = argArray[argArray.length - 1];
        if (lastEntry instanceof Throwable) {
            return (Throwable) lastEntry;
        } else {
            return null;
        }
    }

    private T doCreate(String message, Throwable cause){
        try {
            T ex = constructor.newInstance(moduleErrorCode, message, cause);
            StackTraceElement[] stack = ex.getStackTrace();
            // Drops the six topmost frames captured during construction.
            ex.setStackTrace(Arrays.copyOfRange(stack, 6, stack.length));
            return ex;
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw SimpleUtils.throwUnchecked(e);
        }
    }
}
