/*
 * SelfEnumConverter subclasses store an enum constant by its name and read it back, with null
 * passing through both ways. Text that matches no constant maps to the constant marked
 * @EnumValueIfUnknown; Status shows that the mark wins over a constant named UNKNOWN. When no
 * constant is marked, as in Kind, the test expects NOT_DEFINED.
 */
package com.ralvibex.runtime.core.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralvibex.runtime.EnumValueIfUnknown;

import org.junit.jupiter.api.Test;

class SelfEnumConverterTest {

    public enum Status {
        ACTIVE, UNKNOWN, @EnumValueIfUnknown OTHER
    }

    public enum Kind {
        PLAIN, NOT_DEFINED
    }

    /**
     * Empty subclasses fix the enum type in the generic superclass, where the converter can read
     * it despite erasure.
     */
    static class StatusConverter extends SelfEnumConverter<Status> {
    }

    static class KindConverter extends SelfEnumConverter<Kind> {
    }

    @Test
    void storesByNameAndReadsBack() {
        StatusConverter converter = new StatusConverter();
        assertEquals("ACTIVE", converter.convertToDatabaseColumn(Status.ACTIVE));
        assertEquals(Status.ACTIVE, converter.convertToEntityAttribute("ACTIVE"));
        assertNull(converter.convertToDatabaseColumn(null));
        assertNull(converter.convertToEntityAttribute(null));
    }

    @Test
    void unknownTextGivesMarkedElseNamedConstant() {
        assertEquals(Status.OTHER, new StatusConverter().convertToEntityAttribute("gone"));
        assertEquals(Kind.NOT_DEFINED, new KindConverter().convertToEntityAttribute("gone"));
    }
}
