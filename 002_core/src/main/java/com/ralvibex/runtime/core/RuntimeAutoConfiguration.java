package com.ralvibex.runtime.core;

/**
 * Declares no members, so referencing it sets nothing up by itself.
 */
public class RuntimeAutoConfiguration {
}
