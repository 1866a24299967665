/*
 * Extends the log4j logging event with a map of extra serializable attributes keyed by
 * ExtendedLoggingEventEnum. Every typed getter and setter goes through set and the private get,
 * which create the map lazily and ignore null keys. The map is transient, so writeObject and
 * readObject serialize it by hand as a count followed by enum-name and value pairs.
 */
package de.eldatro.appender;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

public class ExtendedLoggingEvent extends LoggingEvent {

	private static final long serialVersionUID = 3L;

	/**
	 * Stays null until the first set call; get treats a null map as every key being absent.
	 */
	private transient HashMap<ExtendedLoggingEventEnum, Serializable>
				extraInfos;

	public ExtendedLoggingEvent(final String fqnOfCategoryClass,
				final Category logger,
				final long timeStamp,
				final Priority priority,
				final Object message,
				final Throwable throwable) {
		super(fqnOfCategoryClass, logger, timeStamp, priority, message, throwable);
	}

	public ExtendedLoggingEvent(final String fqnOfCategoryClass,
				final Category logger,
				final Priority priority,
				final Object message,
				final Throwable throwable) {
		super(fqnOfCategoryClass, logger, priority, message, throwable);
	}

	/**
	 * Returns 0 when no offset was stored, instead of failing on a null Integer.
	 */
	public int getNachrichtRelevantAbIndex() {
		final Integer nachrichtRelevantAbIndex = (Integer) get(ExtendedLoggingEventEnum.msgOffset);
		return nachrichtRelevantAbIndex == null ? 0 : nachrichtRelevantAbIndex.intValue();
	}

	public String getSubkomponente() {
		return (String) get(ExtendedLoggingEventEnum.subkomp);
	}

	public String getSessionId() {
		return (String) get(ExtendedLoggingEventEnum.session);
	}

	public String getUser() {
		return (String) get(ExtendedLoggingEventEnum.user);
	}

	public String getModul() {
		return (String) get(ExtendedLoggingEventEnum.modul);
	}

	/**
	 * The map is allocated even for a null key, but such a key is dropped. A null value is stored
	 * and reads back the same as an absent key.
	 */
	public void set(final ExtendedLoggingEventEnum key,
				final Serializable value) {

		if (extraInfos == null) {
			extraInfos = new HashMap<>();
		}
		if (key != null) {
			extraInfos.put(key, value);
		}
	}

	private Serializable get(final ExtendedLoggingEventEnum key) {
		return (key != null && extraInfos != null ?
					extraInfos.get(key) : null);
	}

	/**
	 * The int is autoboxed to Integer, which is the type getNachrichtRelevantAbIndex casts back
	 * to.
	 */
	public void setNachrichtRelevantAbIndex(final int nachrichtRelevantAbIndex) {
		set(ExtendedLoggingEventEnum.msgOffset, nachrichtRelevantAbIndex);
	}
	public void setSessionId(final String sessionId) {
		set(ExtendedLoggingEventEnum.session, sessionId);
	}

	public void setUser(final String user) {
		set(ExtendedLoggingEventEnum.user, user);
	}

	public void setModul(final String modul) {
		set(ExtendedLoggingEventEnum.modul, modul);
	}

	public void setKlassifizierung(final String klassifizierung) {
		set(ExtendedLoggingEventEnum.type, klassifizierung);
	}

	public String getKlassifizierung() {
		return (String) get(ExtendedLoggingEventEnum.type);
	}

	/**
	 * Mirrors writeObject by reading an int count, then that many name and value objects. Names
	 * this enum does not know are skipped by catching valueOf's IllegalArgumentException, so a
	 * stream with extra constants still deserializes.
	 */
	private void readObject(final ObjectInputStream ois)
				throws IOException, ClassNotFoundException {
		final int size = ois.readInt();
		// A zero count leaves the map null, the same state as an event that never had attributes.
		if (size > 0) {
			extraInfos = new HashMap<>();
			for (int i=0; i < size;i++) {
				final String key = (String) ois.readObject();
				final Serializable value = (Serializable) ois.readObject();
				if (key != null) {
					try {
						extraInfos.put(ExtendedLoggingEventEnum.valueOf(key), value);
					} catch (IllegalArgumentException ignore) {
					}
				}
			}
		}
	}

	/**
	 * A null map and an empty map both write a count of 0. Keys go out as enum names, so
	 * readObject can resolve them by name.
	 */
	private void writeObject(final ObjectOutputStream oos) throws IOException {
		oos.writeInt(extraInfos != null ? extraInfos.size() : 0);
		if (extraInfos != null) {
			for (final Map.Entry<ExtendedLoggingEventEnum, Serializable> entry : extraInfos.entrySet()) {
				oos.writeObject(entry.getKey().name());
				oos.writeObject(entry.getValue());
			}
		}
	}
}
