/*
 * Supplies the configured system name, hiding where it is looked up.
 */
package com.ralvibex.runtime.core;

public interface SystemEnvironment {

    String getSystemName();
}
