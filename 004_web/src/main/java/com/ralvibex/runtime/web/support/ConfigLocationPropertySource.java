/*
 * Exposes a plain map as a Spring property source: its keys are the property names and each lookup
 * reads the map directly, so a missing key yields null.
 */
package com.ralvibex.runtime.web.support;

import java.util.Map;

import org.springframework.core.env.EnumerablePropertySource;

public class ConfigLocationPropertySource extends EnumerablePropertySource<Map<String, Object>> {

    public ConfigLocationPropertySource(String name, Map<String, Object> source) {
        super(name, source);
    }

    @Override
    public String[] getPropertyNames() {
        return getSource().keySet().toArray(new String[0]);
    }

    @Override
    public Object getProperty(String name) {
        return getSource().get(name);
    }

}
