/*
 * Base class for module exceptions whose constructors forward to ModuleException. define turns an
 * error enum into a module error code and returns a reusable creator for a subclass, which must
 * declare a public (String, String, Throwable) constructor.
 */
package com.ralvibex.runtime.core;

import com.ralvibex.runtime.ModuleErrorCode;
import com.ralvibex.runtime.ModuleException;

public abstract class ModuleExceptionSupport extends ModuleException {

    public static <T extends ModuleException> ModuleExceptionCreator<T> define(Class<T> clazz, Enum<?> code) {
        String errorCode = ModuleErrorCode.getModuleErrorCode(code);
        return new ModuleExceptionCreator<>(clazz, errorCode);
    }

    public ModuleExceptionSupport(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ModuleExceptionSupport(String errorCode, String message) {
        super(errorCode, message);
    }

    public ModuleExceptionSupport(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ModuleExceptionSupport(String errorCode) {
        super(errorCode);
    }
}
