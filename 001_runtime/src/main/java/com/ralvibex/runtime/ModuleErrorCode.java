/*
 * Builds string error codes from enum constants by joining the enum class's @Module code with each
 * constant's @Code value. Both public lookups go through a synchronized, lazily filled cache keyed
 * by enum class, so each class is scanned by reflection only once and the result is reused
 * afterwards. The scan throws IllegalArgumentException when the class lacks @Module or when a
 * qualifying constant lacks @Code.
 */
package com.ralvibex.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class ModuleErrorCode {

    @Module(moduleCode = "0001")
    enum T {
        @Code("0001") ERROR;
    }

    /**
     * Per-class scan result, where codes maps each constant to its code string and each code
     * string back to its constant.
     */
    static class Resolved {
        private String moduleCode;
        private Map<Object, Object> codes;
    }

    /**
     * Plain HashMap, guarded only by the synchronized get method.
     */
    private static Map<Class<?>, Resolved> cache = new HashMap<>();

    public static String getModuleCode(Class<?> enumClass) {
        return get(enumClass).moduleCode;
    }

    public static String getModuleErrorCode(Enum<?> code) {
        Class<?> clazz = code.getDeclaringClass();
        Resolved resolved = get(clazz);
        String value = (String) resolved.codes.get(code);
        if(value==null) {
            throw new IllegalArgumentException();
        }
        // Example: module "0001" plus code "0001" gives "00010001" for T.ERROR.
        return resolved.moduleCode + value;
    }

    private synchronized static Resolved get(Class<?> enumClass) {
        Resolved resolved = cache.get(enumClass);
        if(resolved==null) {
            resolved = load(enumClass);
            cache.put(enumClass, resolved);
        }
        return resolved;
    }
    private static Resolved load(Class<?> enumClass) {
        Module module = enumClass.getAnnotation(Module.class);
        if(module==null) {
            throw new IllegalArgumentException(enumClass+"没有@Module注解");
        }
        Resolved resolved = new Resolved();
        resolved.moduleCode = module.moduleCode();
        resolved.codes = new HashMap<>();
        try {
            for(Field field :enumClass.getDeclaredFields()){
                int modifiers = field.getModifiers();
                // Only public static final fields of the enum's own type are read, which picks out
                // the constants and skips any other fields.
                if(field.getType().equals(enumClass) && Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                    Object enumValue = field.get(null);
                    Code code = field.getAnnotation(Code.class);
                    if(code==null) {
                        throw new IllegalArgumentException(field+"没有@Code注解");
                    }
                    resolved.codes.put(enumValue, code.value());
                    resolved.codes.put(code.value(), enumValue);
                }
            }

        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException(ex);
        }
        return resolved;
    }

    public static void main(String[] args) {
        String s = getModuleErrorCode(T.ERROR);
        s = getModuleErrorCode(T.ERROR);
        s = getModuleErrorCode(T.ERROR);
        System.out.println(s);
    }
}
