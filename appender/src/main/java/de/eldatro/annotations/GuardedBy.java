/*
 * Marker annotation whose lock element names the lock guarding something.
 */
package de.eldatro.annotations;

public @interface GuardedBy {
	String lock();
}
