package com.ralvibex.runtime.util.etc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.UUID;

public class SimpleUtils {

    /**
     * Throws the throwable as it is, checked or not. Declared to return RuntimeException so callers
     * can write "throw SimpleUtils.throwUnchecked(e)"; it never returns.
     */
    public static RuntimeException throwUnchecked(Throwable throwable) {
        SimpleUtils.<RuntimeException>sneakyThrow(throwable);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public static Object proxy(InvocationHandler handler, Class<?>[] interfaces) {
        return Proxy.newProxyInstance(SimpleUtils.class.getClassLoader(), interfaces, handler);
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }
}
