/*
 * String key constants kept in one place. The abstract modifier and the private constructor mean
 * no instance can be created and no subclass can exist outside this class.
 */
package de.eldatro.appender;

public abstract class MDCKey {

    private MDCKey() {
    }

    public static final String MODUL = "modul";

    public static final String SUBKOMPONENT = "subkomp";

    public static final String USER = "user";

    public static final String SESSION = "session";

    public static final String TYPE = "type";

    public static final String SERVER_ID = "serverId";

    public static final String CLIENT_ID = "clientId";
};
