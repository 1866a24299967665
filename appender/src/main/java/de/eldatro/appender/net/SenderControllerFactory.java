/*
 * Keeps at most one SenderController per application and environment pair, taken from the
 * Identifikation. Creating a controller first closes and removes any controller already registered
 * for that pair, then builds a new one and stores it, so a repeated create replaces rather than
 * duplicates. Every public method is synchronized on the class, which keeps the close-then-put
 * sequence atomic; the concurrent map alone would not.
 */
package de.eldatro.appender.net;

import de.eldatro.appender.Identifikation;
import de.eldatro.appender.failure.ConnectionLostStrategyEnum;
import de.eldatro.appender.util.Factory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SenderControllerFactory {
    
    /**
     * Map key pairing the application name with the environment number. Equals and hashCode treat
     * a null name as equal only to another null name.
     */
    private static class Instanz {

        private final String anwendung;

        private final int umgebung;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                        + (anwendung == null ? 0 : anwendung.hashCode());
            result = prime * result + umgebung;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof Instanz))
                return false;
            Instanz other = (Instanz) obj;
            if (anwendung == null) {
                if (other.anwendung != null)
                    return false;
            } else if (!anwendung.equals(other.anwendung))
                return false;
            if (umgebung != other.umgebung)
                return false;
            return true;
        }

        public Instanz(final String anwendung, final int umgebung) {
            super();
            this.anwendung = anwendung;
            this.umgebung = umgebung;
        }
    }

    /**
     * Registry of live controllers; entries leave it only through close.
     */
    private static final ConcurrentMap<Instanz, SenderController> MAP = new ConcurrentHashMap<Instanz, SenderController>();

	public static synchronized SenderController createInstance(final String host, final ConnectionLostStrategyEnum strategie,
            final Factory<SocketFassade> provider, final long reconnectionDelay, final Identifikation ident,
            final boolean connectOnDemand, final int connectOnDemandDisconnectTime, final String strategieParams) {
        final Instanz key = new Instanz(ident.getAnwendung(), ident.getUmgebung());
        
        // The old controller must be closed here, because put would otherwise drop it from the map
        // without ever closing it.
        close(key);
        
        // Of the identification, only the beacon flag is passed on; the application and
        // environment serve solely as the map key.
        final SenderController value = SenderController.createInstance(host, strategie,
                    provider, reconnectionDelay, ident.isHatBeacon(), connectOnDemand, connectOnDemandDisconnectTime, strategieParams);
        MAP.put(key, value);
        return value;
	}


   /**
    * Closes by application and environment, for callers without an Identifikation; it does nothing
    * when no controller is registered.
    */
   public static synchronized void close(final String anwendung, final int umgebung) {
       close(new Instanz(anwendung, umgebung));
    }
   
    public static synchronized void close(final Instanz key) {
        SenderController old = MAP.remove(key);
        if (old != null) {
            old.close();
        }
    }

}
