package com.ralvibex.runtime.web;

/**
 * The web environment a page may keep in the request attribute named after this class; TagSupport
 * reads it from there.
 */
public interface WebContext {
}
