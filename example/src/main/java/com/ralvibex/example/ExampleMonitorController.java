/*
 * Registers MonitorController as a Spring component, handing it the servlet context and
 * environment that Spring injects.
 */
package com.ralvibex.example;

import com.ralvibex.runtime.web.support.MonitorController;

import javax.servlet.ServletContext;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ExampleMonitorController extends MonitorController {

    public ExampleMonitorController(ServletContext servletContext, Environment environment) {
        super(servletContext, environment);
    }
}
