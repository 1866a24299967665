/*
 * Element-free marker annotation that labels code as not thread-safe.
 */
package de.eldatro.annotations;

public @interface NotThreadSafe {

}
