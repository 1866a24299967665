/*
 * Element-free marker annotation that labels code as immutable.
 */
package de.eldatro.annotations;

public @interface Immutable {
}
