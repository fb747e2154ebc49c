// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.core.comparch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in internals, not part of the toolkit API: the TCP connection of one STSession to the
 * stand-in server. One reader thread per connection reads the server's lines and hands them to
 * the session's components ({@link Handler}s) in the order they were added; every listener
 * callback of the toolkit runs on that thread, with no lock of this class held.
 */
public final class StandInLink
{
  /** Connection could not be made. */
  public static final int REASON_CONNECT_FAILED = 0x8000F003;
  /** Connection dropped without a logout. */
  public static final int REASON_CONNECTION_LOST = 0x8000F004;
  /** The login name is empty or contains white space (user ids are single words). */
  public static final int REASON_INVALID_NAME = 0x8000F002;

  /** Attempts to connect start at least this far apart, so a reconnect loop cannot spin. */
  private static final long MIN_ATTEMPT_INTERVAL_MS = 1000;

  public interface Handler
  {
    /** A server line; command is its first word in upper case, rest the remainder. */
    void line(String command, String rest);

    /** The connection (or the attempt to make one) ended; reason 0 after a logout. */
    void closed(int reason);
  }

  private static final class Attempt
  {
    Socket socket;
    Writer out;
    boolean replaced;    // superseded by a newer login: ends without events
    boolean logout;      // ended by logout(): ends with reason 0
    boolean finished;    // closed() already delivered
  }

  private final List<Handler> handlers = new CopyOnWriteArrayList<>();
  private final Object lock = new Object();
  private Attempt current;          // guarded by lock
  private long nextAttemptAt;       // guarded by lock
  private volatile boolean loggedIn;
  private volatile String myId;

  public static StandInLink of(STSession session)
  {
    return session.link();
  }

  public void addHandler(Handler h)
  {
    handlers.add(h);
  }

  public boolean isLoggedIn()
  {
    return loggedIn;
  }

  public String getMyId()
  {
    return myId;
  }

  /** Starts a connection and login on a new reader thread; a previous connection ends quietly. */
  public void login(String host, int port, int timeoutMs, String name, String password)
  {
    Attempt a = new Attempt();
    Socket oldSocket = null;
    synchronized (lock)
    {
      Attempt old = current;
      current = a;
      loggedIn = false;
      if (old != null)
      {
        old.replaced = true;
        oldSocket = old.socket;
      }
    }
    closeQuietly(oldSocket);
    Thread t = new Thread(() -> run(a, host, port, timeoutMs, name, password), "sametime-standin-reader-" + name);
    t.setDaemon(true);
    t.start();
  }

  /** Ends the connection; the reader thread then reports closed(0). Without one, reports it here. */
  public void logout()
  {
    Socket socket;
    synchronized (lock)
    {
      Attempt a = current;
      if (a == null || a.finished)
      {
        socket = null;
      }
      else
      {
        a.logout = true;
        socket = a.socket;
      }
    }
    if (socket == null)
    {
      fireClosed(0);
      return;
    }
    send("LOGOUT");
    closeQuietly(socket);
  }

  /** True while a connection or an attempt to make one is under way. */
  public boolean isActive()
  {
    synchronized (lock)
    {
      return current != null && !current.finished;
    }
  }

  /** Sends one line on the logged-in connection; false when there is none. */
  public boolean send(String line)
  {
    Attempt a;
    synchronized (lock)
    {
      a = current;
    }
    if (a == null || !loggedIn)
    {
      return false;
    }
    return write(a, line);
  }

  /** Calls each listener in turn; one that throws does not keep the event from the others. */
  public static <L> void fire(List<L> listeners, Consumer<L> call)
  {
    for (L l : listeners)
    {
      try
      {
        call.accept(l);
      }
      catch (RuntimeException e)
      {
        e.printStackTrace();
      }
    }
  }

  /** Makes text safe for one protocol line. */
  public static String oneLine(String text)
  {
    return text == null ? "" : text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
  }

  private static boolean write(Attempt a, String line)
  {
    synchronized (a)
    {
      if (a.out == null)
      {
        return false;
      }
      try
      {
        a.out.write(line);
        a.out.write("\n");
        a.out.flush();
        return true;
      }
      catch (IOException e)
      {
        return false;   // the reader thread notices the broken connection
      }
    }
  }

  private void run(Attempt a, String host, int port, int timeoutMs, String name, String password)
  {
    boolean connected = false;
    int reason;
    try
    {
      long wait;
      synchronized (lock)
      {
        long now = System.currentTimeMillis();
        long start = Math.max(now, nextAttemptAt);
        nextAttemptAt = start + MIN_ATTEMPT_INTERVAL_MS;
        wait = start - now;
      }
      if (wait > 0)
      {
        Thread.sleep(wait);
      }
      if (name == null || !name.matches("\\S+"))
      {
        finish(a, REASON_INVALID_NAME);
        return;
      }
      connect(a, host, port, timeoutMs);
      connected = true;
      synchronized (a)
      {
        a.out = new OutputStreamWriter(a.socket.getOutputStream(), StandardCharsets.UTF_8);
      }
      write(a, "LOGIN " + name + " " + oneLine(password));
      BufferedReader in = new BufferedReader(new InputStreamReader(a.socket.getInputStream(), StandardCharsets.UTF_8));
      String line;
      while ((line = in.readLine()) != null)
      {
        if (!stillWanted(a))
        {
          break;
        }
        String[] w = line.strip().split("\\s+", 2);
        String command = w[0].toUpperCase();
        String rest = w.length > 1 ? w[1] : "";
        if (command.equals("LOGINFAILED"))
        {
          finish(a, parseReason(rest));
          return;
        }
        if (command.equals("LOGGEDIN"))
        {
          myId = rest.strip().split("\\s+")[0];
          loggedIn = true;
        }
        if (command.equals("ERROR") && !rest.startsWith("IM "))
        {
          System.err.println("Sametime stand-in server: " + line);
        }
        fire(handlers, h -> h.line(command, rest));
      }
      reason = REASON_CONNECTION_LOST;
    }
    catch (InterruptedException e)
    {
      reason = REASON_CONNECTION_LOST;
    }
    catch (IOException e)
    {
      reason = connected ? REASON_CONNECTION_LOST : REASON_CONNECT_FAILED;
    }
    finish(a, reason);
  }

  /** Tries each address of the host in turn; logout() can close the socket being tried. */
  private void connect(Attempt a, String host, int port, int timeoutMs) throws IOException
  {
    IOException last = null;
    for (InetAddress address : InetAddress.getAllByName(host))
    {
      Socket socket = new Socket();
      synchronized (lock)
      {
        if (a.replaced || a.logout)
        {
          throw new IOException("login cancelled");
        }
        a.socket = socket;
      }
      try
      {
        socket.connect(new InetSocketAddress(address, port), Math.max(0, timeoutMs));
        return;
      }
      catch (IOException e)
      {
        last = e;
      }
    }
    throw last != null ? last : new IOException("no address for " + host);
  }

  private boolean stillWanted(Attempt a)
  {
    synchronized (lock)
    {
      return !a.replaced && !a.logout;
    }
  }

  /** Delivers closed() once per attempt: reason 0 after logout, nothing if replaced. */
  private void finish(Attempt a, int reason)
  {
    boolean report;
    Socket socket;
    synchronized (lock)
    {
      report = !a.finished && !a.replaced;
      a.finished = true;
      socket = a.socket;
      if (a.logout)
      {
        reason = 0;
      }
      if (report)
      {
        loggedIn = false;
      }
    }
    closeQuietly(socket);
    if (report)
    {
      fireClosed(reason);
    }
  }

  private void fireClosed(int reason)
  {
    fire(handlers, h -> h.closed(reason));
  }

  private static int parseReason(String rest)
  {
    try
    {
      return (int) Long.parseLong(rest.strip().split("\\s+")[0], 16);
    }
    catch (NumberFormatException e)
    {
      return REASON_CONNECTION_LOST;
    }
  }

  private static void closeQuietly(Socket s)
  {
    try
    {
      if (s != null)
      {
        s.close();
      }
    }
    catch (IOException ignored)
    {
    }
  }
}
