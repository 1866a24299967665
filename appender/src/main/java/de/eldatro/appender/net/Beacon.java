/*
 * Serializable marker type, offered as one shared instance, BEACON.
 */
package de.eldatro.appender.net;

import java.io.Serializable;

public class Beacon implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final Beacon BEACON = new Beacon();
	protected Beacon() {
	}
}
