package de.eldatro.appender.failure;

import de.eldatro.appender.net.ISenderController;

/**
 * Each constant builds its own strategy. Only InMemoryBuffer reads the parameter string, and it
 * uses it as the buffer size.
 */
public enum ConnectionLostStrategyEnum {

    /** Bei Verlust der Verbindung werden Nachrichten verworfen. */
    OnlyDrop {

        @Override
        public ConnectionLostStrategy create(ISenderController eventQueue, String parameter) {
            // Both arguments are ignored; nothing is counted, kept or sent later.
            return new OnlyDropStrategy();
        }

    },

    /**
     * Bei Verlust der Verbindung werden Nachrichten verworfen. Nach erfolgreicher Verbindung wird
     * eine Warnung mit der Anzahl der verlorenen Nachrichten gesendet.
     */
    DropAndSendInfo {

        @Override
        public ConnectionLostStrategy create(ISenderController eventQueue, String parameter) {
            return new DropAndSendInfoStrategy(eventQueue);
        }

    },
    /** Speichert Daten im Speicher. */
    InMemoryBuffer {

        @Override
        public ConnectionLostStrategy create(ISenderController eventQueue, String parameter) {
            // The parameter is parsed as the buffer size, e.g. "500". A null, empty or non-numeric
            // value gives 200.
            return new InMemoryBufferStrategy(eventQueue, parameter);
        }

    };

    /**
     * Die abstrakte Methode zur Erzeugung einer konkreten {@link ConnectionLostStrategy} der
     * entsprechenden Implementierung.<br>
     * 
     * @param eventQueue
     *            Controller, ueber den Events gesendet werden
     * @param parameter
     *            Parameter der Strategie
     * @return eine konkrete {@link ConnectionLostStrategy} der entsprechenden Implementierung
     */
    public abstract ConnectionLostStrategy create(ISenderController eventQueue, String parameter);

    /**
     * vergleicht den übergebenen String mit den existierenden ConnectionLostStrategyEnum. Stimmt
     * der String mit keinem ueberein, wird der Default-Wert zurückgegeben<br>
     * 
     * @param connectionLostStrategy
     *            der String, der mit den existierenden Enums verglichen wird.
     * @param defaultValue
     *            default
     * @return liefert ein ConnectionLostStrategyEnum
     */
    public static ConnectionLostStrategyEnum valueOfMitDefault(String connectionLostStrategy,
            ConnectionLostStrategyEnum defaultValue) {
        // Matching is exact and case-sensitive on the constant name. A null or unknown name
        // returns defaultValue unchanged, which may itself be null.
        ConnectionLostStrategyEnum strategie = defaultValue;
        for (ConnectionLostStrategyEnum value : values()) {
            if (value.name().equals(connectionLostStrategy)) {
                strategie = value;
            }
        }
        return strategie;
    }

}
