/*
 * Checks that ModuleExceptionSupport.define binds an exception class to an error enum constant,
 * that create fills in the message, cause and combined code, and that a class lacking the needed
 * constructor is refused up front.
 */
package com.ralvibex.runtime.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralvibex.runtime.Code;
import com.ralvibex.runtime.Module;
import com.ralvibex.runtime.ModuleException;

import org.junit.jupiter.api.Test;

class ModuleExceptionSupportTest {

    @Module(moduleCode = "0001")
    public enum Errors {
        @Code("0002") LOAD
    }

    public static class LoadException extends ModuleExceptionSupport {
        /**
         * The (errorCode, message, cause) constructor is the shape define looks for.
         */
        public LoadException(String errorCode, String message, Throwable cause) {
            super(errorCode, message, cause);
        }
    }

    public static class NoConstructorException extends ModuleException {
        public NoConstructorException(String errorCode) {
            super(errorCode);
        }
    }

    @Test
    void createsWithFormattedMessageCauseAndCode() {
        IllegalStateException cause = new IllegalStateException();
        // The {} placeholder takes 42, the trailing throwable becomes the cause, and the code is
        // "0001" plus "0002".
        LoadException ex = ModuleExceptionSupport.define(LoadException.class, Errors.LOAD)
                .create("load {} failed", 42, cause);
        assertEquals("load 42 failed", ex.getMessage());
        assertSame(cause, ex.getCause());
        assertEquals("00010002", ex.getModuleErrorCode());
    }

    @Test
    void classWithoutConstructorFailsAtDefine() {
        // Only a (String) constructor exists, so define fails before any create.
        assertThrows(IllegalArgumentException.class,
                () -> ModuleExceptionSupport.define(NoConstructorException.class, Errors.LOAD));
    }
}
