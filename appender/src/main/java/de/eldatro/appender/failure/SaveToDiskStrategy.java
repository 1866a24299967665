/*
 * Writes events that could not be sent to files in a directory through an ObjectWriter. After a
 * reconnect it reads every file in that directory back with ObjectReader and puts its events on
 * the sender controller. The volatile resending flag connects the two paths: a new failure while
 * events are being resent clears the flag, and that stops further events from being queued.
 */
package de.eldatro.appender.failure;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.appender.net.ISenderController;
import de.eldatro.appender.net.ObjectReader;
import de.eldatro.appender.net.ObjectWriter;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.helpers.LogLog;

public class SaveToDiskStrategy implements ConnectionLostStrategy {

    private final ObjectWriter<LemaLoggingEvent> ow;

    private final File dir;

    private final ISenderController eventQueue;

    private volatile boolean resending = false;

    public SaveToDiskStrategy(int maxElementeInHeader, File dir, String applikation,
            ISenderController eventQueue) {
        this.eventQueue = eventQueue;
        this.dir = dir;
        ow = new ObjectWriter<LemaLoggingEvent>(maxElementeInHeader, dir, applikation);
    }

    @Override
    public void afterReconnect() {
        resending = true;

        final File[] listFiles = dir.listFiles();

        for (File file : listFiles) {
            // One file that cannot be read is reported and skipped; the others are still resent.
            try {

                ObjectReader<LemaLoggingEvent> or = new ObjectReader<LemaLoggingEvent>(file);

                // resending is checked before each enqueue, so once onFailure clears it, no more
                // events are queued from this file or from later ones. Each later file is still
                // opened, and its first event is still read.
                for (LemaLoggingEvent event = or.read(); resending && event != null; event = or.read()) {
                    eventQueue.enqueForSending(event);
                }

            } catch (final IOException | ClassNotFoundException e) {
                LogLog.error("Datei nicht gelesen: " + file, e);
            }
        }

        resending = false;
    }

    @Override
    public void onFailure(LemaLoggingEvent event) {
        // Clears resending so that an afterReconnect loop running on another thread stops queuing
        // stored events when sending fails again.
        resending = false;

        try {
            ow.write(event);
        } catch (final IOException e) {
            LogLog.error("Event nicht geschrieben: ", e);
        }
    }

    @Override
    public boolean hasEvents() {
        // Returns false even when files are on disk.
        return false;
    }
};
