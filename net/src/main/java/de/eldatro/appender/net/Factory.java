/*
 * A generic supplier: get takes no arguments, declares no checked exceptions, and returns a T.
 */
package de.eldatro.appender.net;

public interface Factory<T>
{
  T get();
}
