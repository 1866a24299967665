/*
 * An IOException subtype with only the default constructor and a fixed serialVersionUID.
 */
package de.eldatro.appender.net;

import java.io.IOException;

public class ConnectionClosedException extends IOException
{

  private static final long serialVersionUID = 1L;

}
