package de.eldatro.appender.net;

import de.eldatro.annotations.ThreadSafe;
import de.eldatro.appender.LemaLoggingEvent;

import java.io.Serializable;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 *
 * This Thread acts as Socket-Wrapper. Events are queued and written to the socket by this thread.
 *
 * If connectOnDemand is true the SocketThread neither sends beacons nor tries to reconnect at regular intervals;
 * it connects when an event is to be sent and disconnects after being idle.
 *
 */
@ThreadSafe
public class SocketThread extends Thread
{

  private static final long HOUR_IN_MILLIS = 3600000;
  private final long reconnectionDelay;
  private final Factory<SocketFassade> socketProvider;
  private final CountDownLatch startGate;
  private final int connectOnDemandDisconnectTime;
  private final boolean connectOnDemand;

  CountDownLatch getStartGate()
  {
    return startGate;
  }

  private final ArrayBlockingQueue<LemaLoggingEvent> queue;
  /**
   * the base interval in seconds in which beacons will be sent
   */
  private final long beaconFix = 120;
  private final int beaconVar = 60;
  private final Random random;
  private int unsuccessfullConnectionCount;
  private boolean firstConnectSucessfullyFinisched;
  private volatile SocketFassade socketFassade;
  private volatile boolean running;
  private final Object lock = new Object();

  /**
   * erzeugt den Thread
   *
   * @param reconnectionDelay
   *          - nach soviel Milli-Sekunden wird erneut probiert
   * @param connectOnDemand
   * @param connectOnDemandDisconnectTime
   * @param socketProvider
   */
  SocketThread(String name, long reconnectionDelay, Factory<SocketFassade> socketProvider, boolean connectOnDemand, int connectOnDemandDisconnectTime, int bufferSize)
  {
    // Name is "LemaThread", with "-" and the given name appended only when that name is non-empty.
    super("LemaThread" + ((name != null && 0 < name.length()) ? "-" + name : ""));
    this.connectOnDemand = connectOnDemand;
    this.connectOnDemandDisconnectTime = connectOnDemandDisconnectTime;
    startGate = new CountDownLatch(1);
    this.socketProvider = socketProvider;
    // Daemon, so a waiting sender never keeps the JVM alive.
    setDaemon(true);
    setPriority(Thread.MIN_PRIORITY);
    running = true;
    this.reconnectionDelay = reconnectionDelay;
    // ArrayBlockingQueue needs bufferSize of at least 1, else the constructor throws
    // IllegalArgumentException.
    queue = new ArrayBlockingQueue<LemaLoggingEvent>(bufferSize);
    random = new Random(System.currentTimeMillis());
  }

  /**
   * Tritt dem Server bei
   */
  private boolean connect()
  {
    try
    {
      SocketFassade neu = socketProvider.get();
      // A null socket counts as a failure, the same as an exception, and raises the backoff
      // counter.
      if (neu != null)
      {
        // Under the lock, so cancel cannot clear the socket at the same time and lose this one.
        synchronized (lock)
        {
          setSocket(neu);
        }
        unsuccessfullConnectionCount = 0;
        return true;
      }
      unsuccessfullConnectionCount++;
      return false;
    }
    catch (Exception e)
    {
      unsuccessfullConnectionCount++;
      return false;
    }
  }

  private void setSocket(SocketFassade neu)
  {
    SocketFassade old = getSocketFassade();
    if (old != null)
    {
      old.close();
    }
    socketFassade = neu;
    if (neu != null)
    {
      // Only the first successful connection opens startGate; later ones go to afterReconnect.
      if (firstConnectSucessfullyFinisched)
      {
        afterReconnect();
      }
      else
      {
        startupFinished();
      }
    }
  }

  private void afterReconnect()
  {

  }

  private void startupFinished()
  {
    firstConnectSucessfullyFinisched = true;
    startGate.countDown();
  }

  SocketFassade getSocketFassade()
  {
    // Read once, as the other thread may clear the field in between.
    SocketFassade instance = socketFassade;
    if (instance == null)
    {
      return null;
    }
    // Dropping a closed socket here makes every caller see null and reconnect.
    if (instance.istClosed())
    {
      socketFassade = null;
      return null;
    }
    return instance;
  }

  public boolean isRunning()
  {
    return running;
  }

  /**
   * Im Prinzip eine Endlosschleife, die darauf wartet von irgendwoher das
   * onEvent ab zu holen und dies dann weg zu schreiben .. .
   */
  @Override
  public void run()
  {
    try
    {
      // Interrupting sleep, take or poll lands in the catch below and ends the thread.
      if (connectOnDemand)
      {
        runOnDemand();
      }
      else
      {
        runBeacon();
      }
    }
    catch (InterruptedException e)
    {
      running = false;
    }
    // A socket that connect installed after cancel had cleared it is closed here.
    synchronized (lock)
    {
      setSocket(null);
    }
  }

  private void runBeacon() throws InterruptedException
  {
    connect(); // try to connect
    while (running)
    {
      if (getSocketFassade() == null)
      {
        sleep(calcSleepTime());
        connect();
      }
      else
      {
        // Idle wait is 120 to 179 seconds (nextInt(60) yields 0 to 59); on timeout a beacon is
        // sent and its reply read.
        Serializable event = queue.poll(beaconFix + random.nextInt(beaconVar), TimeUnit.SECONDS);
        if (event == null)
        {
          boolean ok = write(Beacon.BEACON);
          if (ok)
          {
            read();
          }
        }
        else
        {
          write(event);
        }
      }
    }

  }

  private void runOnDemand() throws InterruptedException
  {
    // On-demand mode opens startGate at once, without waiting for any connection.
    startupFinished();
    while (running)
    {
      Serializable event = null;
      if (getSocketFassade() == null)
      {
        // Without a socket this blocks until an event arrives; with one, a timeout closes the
        // socket.
        event = queue.take();
      }
      else
      {
        event = queue.poll(connectOnDemandDisconnectTime, TimeUnit.MILLISECONDS);
      }
      if (event != null)
      {
        if (getSocketFassade() == null)
        {
          connect();
        }
        boolean ok = write(event);
        if (!ok)
        {
          sleep(calcSleepTime());
        }
      }
      else
      {
        setSocket(null);
      }
    }
  }

  /**
   * exponentially growing time between each reconnect: doubling
   * till reconnectime exceeds 1hour, then growing by factor 1.5
   */
  private long calcSleepTime()
  {
    long time = reconnectionDelay;
    for (int i = 0; i < unsuccessfullConnectionCount; i++)
    {
      if (time > HOUR_IN_MILLIS)
      {
        // slower exponential fallback
        time = (time * 3) / 2;
      }
      else
      {
        // exp fallback
        time = time * 2;
      }
    }

    return time;
  }

  public void cancel()
  {
    running = false;
    // Interrupt wakes the thread from blocking take, poll or sleep.
    interrupt();
    synchronized (lock)
    {
      setSocket(null);
    }
  }

  Object read()
  {
    SocketFassade instance = getSocketFassade();
    if (instance != null)
    {
      try
      {
        return instance.read();
      }
      catch (Exception e)
      {
        deregister(instance);
      }
    }
    return null;
  }

  boolean write(Serializable toSend)
  {
    SocketFassade instance = getSocketFassade();
    boolean ok = false;
    if (instance != null)
    {
      ok = instance.write(toSend);
      if (!ok)
      {
        deregister(instance);
      }
    }
    // Only logging events are retried or reported; a failed beacon is just dropped.
    if (!ok && toSend instanceof LemaLoggingEvent)
    {
      onFailure((LemaLoggingEvent) toSend);
    }
    return ok;
  }

  private void onFailure(LemaLoggingEvent toSend)
  {
    // Events go back to the tail of the queue, so a retried event loses its place.
    if (toSend.registerFailure() < 10)
    {
      enqueForSending(toSend);
    }
    else
    {
      onError(toSend);
    }
  }

  private void deregister(SocketFassade instance)
  {
    instance.close();
    socketFassade = null;
  }

  /**
   * When not running, the event is discarded without notice.
   */
  public void enqueForSending(LemaLoggingEvent event)
  {
    if (running)
    {
      // A full queue drops its oldest events, passing each to onOverflow, until this one fits.
      while (!queue.offer(event))
      {
        LemaLoggingEvent poll = queue.poll();
        if (poll != null)
        {
          onOverflow(poll);
        }
      }
    }
  }

  public void onOverflow(LemaLoggingEvent poll)
  {
    // just override me
  }

  public void onError(LemaLoggingEvent poll)
  {
    // just override me
  }

  /**
   *
   * @return true if queue is empty
   */
  public boolean isEmpty()
  {
    return queue.isEmpty();
  }

  static SocketThread createInstance(String name, Factory<SocketFassade> provider, long reconnectionDelay, boolean connectOnDemand, int connectOnDemandDisconnectTime, int bufferSize)
  {
    SocketThread instance = new SocketThread(name, reconnectionDelay, provider, connectOnDemand, connectOnDemandDisconnectTime, bufferSize);
    // The returned thread is already started.
    instance.start();
    return instance;
  }

}
