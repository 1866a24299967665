package de.eldatro.appender;

import de.eldatro.annotations.Immutable;

/**
 * Identifies the sending application: its name, its environment and whether it sends beacons.
 */
@Immutable
public class Identifikation {

	private final String anwendung;

	private final int umgebung;

	private final boolean hatBeacon;

	public Identifikation(final String anwendung, final int umgebung, final boolean hatBeacon) {
		this.anwendung = anwendung;
		this.umgebung = umgebung;
		this.hatBeacon = hatBeacon;
	}

	public String getAnwendung() {
		return anwendung;
	}

	public int getUmgebung() {
		return umgebung;
	}

	public boolean isHatBeacon() {
		return hatBeacon;
	}
}
