/*
 * Element-free marker annotation that labels code as thread-safe.
 */
package de.eldatro.annotations;

public @interface ThreadSafe {

}
