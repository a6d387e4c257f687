/*
 * Exception carrying a full module error code string, such as one built by ModuleErrorCode,
 * together with the usual message and cause.
 */
package com.ralvibex.runtime;

public class ModuleException extends BaseException {
    private String errorCode;

    public ModuleException(String errorCode) {
        this(errorCode, null, null);
    }

    public ModuleException(String errorCode, String message) {
        this(errorCode, message, null);
    }


    public ModuleException(String errorCode, Throwable cause) {
        this(errorCode, null,cause);
    }

    public ModuleException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getModuleErrorCode() {
        return errorCode;
    }

    public String getModuleCode() {
        // Takes the first four characters, for example "0001" from "00010001"; a code shorter than
        // four characters throws.
        return errorCode.substring(0, 4);
    }

    public boolean isCodeEquals(Enum<?> code) {
        return this.errorCode.equals(ModuleErrorCode.getModuleErrorCode(code));
    }
}
