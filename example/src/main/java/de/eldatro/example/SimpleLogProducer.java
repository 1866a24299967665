/*
 * Emits a steady stream of log4j info, warning and error messages, with each error carrying an
 * exception stack trace.
 */
package de.eldatro.example;

import org.apache.log4j.Logger;

public class SimpleLogProducer {

  public static void main(String[] args) throws InterruptedException {
    Logger log = Logger.getLogger(SimpleLogProducer.class);

    log.info("Producing some Log-Messages");

    // Runs 19 rounds (i = 1 to 19), each logging three messages and pausing 2.5 s, so about 47.5 s
    // in total.
    for(int i = 1; i < 20; i++) {
      log.info("Example Info Message " + i);
      log.warn("Example Warning Message " + i);
      log.error("Example Error with Trace " + i, new RuntimeException("Trace " + i));
      Thread.sleep(2500);
    }
  }
}
