/*
 * Checks how ModuleErrorCode joins an enum's @Module code with a constant's @Code and rejects
 * enums that lack either, and how ModuleException takes apart and compares a combined code.
 */
package com.ralvibex.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModuleErrorCodeTest {

    @Module(moduleCode = "0001")
    enum Errors {
        @Code("0001") FIRST,
        @Code("0002") SECOND
    }

    enum NoModule {
        @Code("0001") ONE
    }

    @Module(moduleCode = "0003")
    enum NoCode {
        @Code("0001") ONE,
        TWO
    }

    @Test
    void joinsModuleAndItemCode() {
        // Module "0001" plus item "0002" gives "00010002".
        assertEquals("00010002", ModuleErrorCode.getModuleErrorCode(Errors.SECOND));
        assertEquals("0001", ModuleErrorCode.getModuleCode(Errors.class));
    }

    @Test
    void missingAnnotationsAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> ModuleErrorCode.getModuleErrorCode(NoModule.ONE));
        // ONE carries its own code, and this enum differs from a valid one only in TWO having
        // none, yet the call on ONE is expected to fail.
        assertThrows(IllegalArgumentException.class, () -> ModuleErrorCode.getModuleErrorCode(NoCode.ONE));
    }

    @Test
    void moduleExceptionComparesItsCode() {
        ModuleException ex = new ModuleException("00010002", "failed");
        // The module part "0001" is read back from the front of the combined code.
        assertEquals("0001", ex.getModuleCode());
        assertTrue(ex.isCodeEquals(Errors.SECOND));
        assertFalse(ex.isCodeEquals(Errors.FIRST));
    }
}
