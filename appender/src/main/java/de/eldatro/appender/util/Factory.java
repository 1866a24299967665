/*
 * Supplies values of type T on demand through one no-argument get method.
 */
package de.eldatro.appender.util;

public interface Factory<T> {

    T get();
}
