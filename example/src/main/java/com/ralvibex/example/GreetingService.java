/*
 * Remote interface that DefaultGreetingService implements and exports.
 */
package com.ralvibex.example;

public interface GreetingService {

    String greet(String name);
}
