/*
 * Spring service that greets with "Hello, " plus the name, exported remotely as GreetingService.
 */
package com.ralvibex.example;

import com.ralvibex.runtime.Remote;

import org.springframework.stereotype.Service;

@Service
@Remote(interfaces = GreetingService.class)
public class DefaultGreetingService implements GreetingService {

    @Override
    public String greet(String name) {
        return "Hello, " + name;
    }
}
