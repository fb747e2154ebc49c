// Stand-in for the Lotus Sametime community server, written for local runs and tests.
// It is not IBM/Lotus code: it relays logins, places and instant messages between the clients
// connected to it over the plain line protocol described in README.md ("The Sametime stand-in").
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A small Sametime community server stand-in. Start it with
 * {@code java -cp <classes> standin.SametimeStandInServer [port]} (default port 1533); it listens
 * on 127.0.0.1 only. Each client is one TCP connection speaking UTF-8 text lines.
 */
public final class SametimeStandInServer implements Closeable
{
  public static final int DEFAULT_PORT = 1533;

  /** Reason codes (printed as 8 hex digits). */
  public static final int REASON_EMPTY_PASSWORD = 0x8000F001;
  public static final int REASON_CONNECTION_LOST = 0x8000F004;
  /** The ITS program treats this enter failure as "already in the place". */
  public static final int REASON_ALREADY_IN_PLACE = 0x81010000;

  public static final int SCOPE_USER = 1;
  public static final int SCOPE_PLACE = 3;

  private static final String POISON = "\u0000close";

  private final ServerSocket serverSocket;
  private final Set<Conn> conns = new LinkedHashSet<>();                  // guarded by this
  private final Map<String, PlaceState> places = new LinkedHashMap<>();   // guarded by this
  private volatile boolean closed;
  private final boolean verbose;

  /** Binds 127.0.0.1 at the port; 0 takes any free port (see {@link #getPort()}). */
  public SametimeStandInServer(int port, boolean verbose) throws IOException
  {
    this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    this.verbose = verbose;
  }

  public int getPort()
  {
    return serverSocket.getLocalPort();
  }

  public void start()
  {
    Thread t = new Thread(this::acceptLoop, "sametime-standin-accept");
    t.setDaemon(true);
    t.start();
  }

  @Override
  public void close()
  {
    closed = true;
    try
    {
      serverSocket.close();
    }
    catch (IOException ignored)
    {
    }
    List<Conn> all;
    synchronized (this)
    {
      all = new ArrayList<>(conns);
    }
    for (Conn c : all)
    {
      c.closeSocket();
    }
  }

  public static void main(String[] args) throws IOException
  {
    int port = DEFAULT_PORT;
    if (args.length > 0)
    {
      try
      {
        port = Integer.parseInt(args[0].trim());
      }
      catch (NumberFormatException e)
      {
        System.err.println("Usage: java standin.SametimeStandInServer [port]   (default " + DEFAULT_PORT + ")");
        System.exit(2);
      }
    }
    SametimeStandInServer server = new SametimeStandInServer(port, true);
    System.out.println("Sametime stand-in server listening on 127.0.0.1:" + server.getPort());
    server.acceptLoop();
  }

  private void acceptLoop()
  {
    while (!closed)
    {
      try
      {
        Socket s = serverSocket.accept();
        Conn c = new Conn(s);
        synchronized (this)
        {
          conns.add(c);
        }
        c.start();
      }
      catch (IOException e)
      {
        if (!closed)
        {
          log("accept failed: " + e);
        }
      }
    }
  }

  private void log(String text)
  {
    if (verbose)
    {
      System.out.println("[sametime-standin] " + text);
    }
  }

  static String hex(int reason)
  {
    return String.format("%08X", reason);
  }

  // ------------------------------------------------------------------ state

  private static final class PlaceState
  {
    final String name;
    final Map<String, Conn> members = new LinkedHashMap<>();        // user id -> connection, arrival order
    final Map<Integer, String[]> attributes = new LinkedHashMap<>(); // key -> {setter id, value}

    PlaceState(String name)
    {
      this.name = name;
    }
  }

  private final class Conn
  {
    final Socket socket;
    final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
    String userId;                                   // guarded by the server
    final Set<String> placesIn = new LinkedHashSet<>(); // guarded by the server

    Conn(Socket socket)
    {
      this.socket = socket;
    }

    void start()
    {
      Thread reader = new Thread(this::readLoop, "sametime-standin-client-" + socket.getPort());
      Thread writer = new Thread(this::writeLoop, "sametime-standin-writer-" + socket.getPort());
      reader.setDaemon(true);
      writer.setDaemon(true);
      writer.start();
      reader.start();
    }

    void send(String line)
    {
      out.add(line);
    }

    void closeSocket()
    {
      try
      {
        socket.close();
      }
      catch (IOException ignored)
      {
      }
    }

    private void writeLoop()
    {
      try (Writer w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
      {
        while (true)
        {
          String line = out.take();
          if (line == POISON)
          {
            break;
          }
          w.write(line);
          w.write("\r\n");
          if (out.isEmpty())
          {
            w.flush();
          }
        }
        w.flush();
      }
      catch (IOException | InterruptedException ignored)
      {
      }
      finally
      {
        closeSocket();
      }
    }

    private void readLoop()
    {
      boolean quit = false;
      send("HELLO Sametime stand-in server. LOGIN <name> <password> to start, HELP for the commands.");
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
      {
        String line;
        while (!quit && (line = in.readLine()) != null)
        {
          quit = handle(this, line);
        }
      }
      catch (IOException ignored)
      {
      }
      disconnect(this, quit ? 0 : REASON_CONNECTION_LOST);
    }
  }

  // ------------------------------------------------------------------ commands

  private static final String[] HELP = {
    "HELP LOGIN <name> <password>          log in (user id = name; an empty password is refused)",
    "HELP ENTER <place>                    enter a place (created if needed)",
    "HELP LEAVE <place> [reasonHex]        leave a place",
    "HELP MEMBERS <place>                  list the members of a place",
    "HELP SAY <place> <text>               text to every other member (scope 3)",
    "HELP TELL <place> <userId> <text>     text to one member (scope 1)",
    "HELP DATA <place> <userId> <type> <base64|->   data to one member",
    "HELP ATTR <place> <key> <value>       set a place attribute",
    "HELP UNATTR <place> <key>             remove a place attribute",
    "HELP IM <userId> <text>               instant message to a logged-in user",
    "HELP USERS                            list the logged-in users",
    "HELP PING | QUIT",
  };

  /** Handles one client line; returns true when the client quits. */
  private synchronized boolean handle(Conn c, String rawLine)
  {
    String line = rawLine.strip();
    if (line.isEmpty())
    {
      return false;
    }
    String[] w = line.split("\\s+", 2);
    String cmd = w[0].toUpperCase();
    String rest = w.length > 1 ? w[1] : "";

    switch (cmd)
    {
      case "HELP":
        for (String h : HELP)
        {
          c.send(h);
        }
        return false;
      case "PING":
        c.send("PONG");
        return false;
      case "QUIT":
      case "LOGOUT":
        c.send("BYE");
        return true;
      case "LOGIN":
        login(c, rest);
        return false;
      default:
        break;
    }

    if (c.userId == null)
    {
      c.send("ERROR not logged in: LOGIN <name> <password>");
      return false;
    }

    try
    {
      switch (cmd)
      {
        case "USERS":
        {
          Set<String> ids = new TreeSet<>();
          for (Conn o : conns)
          {
            if (o.userId != null)
            {
              ids.add(o.userId);
            }
          }
          c.send(("USERS " + String.join(" ", ids)).strip());
          break;
        }
        case "ENTER":
          enter(c, args(rest, 1, 1, "ENTER <place>")[0]);
          break;
        case "LEAVE":
        {
          String[] a = args(rest, 1, 2, "LEAVE <place> [reasonHex]");
          int reason = a.length > 1 ? (int) Long.parseLong(a[1], 16) : 0;
          PlaceState p = memberPlace(c, a[0]);
          leave(c, p, reason);
          break;
        }
        case "MEMBERS":
        {
          PlaceState p = places.get(args(rest, 1, 1, "MEMBERS <place>")[0]);
          if (p == null)
          {
            throw new IllegalArgumentException("no place " + rest.strip());
          }
          c.send(membersLine(p));
          break;
        }
        case "SAY":
        {
          String[] a = withText(rest, 1, "SAY <place> <text>");
          PlaceState p = memberPlace(c, a[0]);
          for (Conn o : p.members.values())
          {
            if (o != c)
            {
              o.send("TEXT " + p.name + " " + c.userId + " " + SCOPE_PLACE + " " + a[1]);
            }
          }
          break;
        }
        case "TELL":
        {
          String[] a = withText(rest, 2, "TELL <place> <userId> <text>");
          PlaceState p = memberPlace(c, a[0]);
          target(p, a[1]).send("TEXT " + p.name + " " + c.userId + " " + SCOPE_USER + " " + a[2]);
          break;
        }
        case "DATA":
        {
          String[] a = args(rest, 4, 4, "DATA <place> <userId> <type> <base64|->");
          PlaceState p = memberPlace(c, a[0]);
          Conn to = target(p, a[1]);
          int type = Integer.parseInt(a[2]);
          if (!a[3].equals("-"))
          {
            Base64.getDecoder().decode(a[3]); // rejects bad Base64 with IllegalArgumentException
          }
          to.send("DATA " + p.name + " " + c.userId + " " + type + " " + a[3]);
          break;
        }
        case "ATTR":
        {
          String[] a = rest.strip().split("\\s+", 3);
          if (a.length < 2)
          {
            throw new IllegalArgumentException("usage: ATTR <place> <key> <value>");
          }
          PlaceState p = memberPlace(c, a[0]);
          int key = Integer.parseInt(a[1]);
          String value = a.length > 2 ? a[2] : "";
          p.attributes.put(key, new String[] {c.userId, value});
          for (Conn o : p.members.values())
          {
            o.send("ATTR " + p.name + " " + c.userId + " " + key + " " + value);
          }
          break;
        }
        case "UNATTR":
        {
          String[] a = args(rest, 2, 2, "UNATTR <place> <key>");
          PlaceState p = memberPlace(c, a[0]);
          int key = Integer.parseInt(a[1]);
          if (p.attributes.remove(key) != null)
          {
            for (Conn o : p.members.values())
            {
              o.send("ATTRREMOVED " + p.name + " " + c.userId + " " + key);
            }
          }
          break;
        }
        case "IM":
        {
          String[] a = withText(rest, 1, "IM <userId> <text>");
          boolean delivered = false;
          for (Conn o : conns)
          {
            if (a[0].equals(o.userId) && o != c)
            {
              o.send("IM " + c.userId + " " + a[1]);
              delivered = true;
            }
          }
          if (!delivered)
          {
            c.send("ERROR IM " + a[0] + " is not logged in");
          }
          break;
        }
        default:
          c.send("ERROR unknown command " + w[0] + " (HELP lists the commands)");
      }
    }
    catch (IllegalArgumentException e) // also NumberFormatException
    {
      c.send("ERROR " + cmd + ": " + e.getMessage());
    }
    return false;
  }

  private void login(Conn c, String rest)
  {
    if (c.userId != null)
    {
      c.send("ERROR already logged in as " + c.userId);
      return;
    }
    String[] a = rest.strip().split("\\s+", 2);
    String name = a[0];
    String password = a.length > 1 ? a[1].strip() : "";
    if (name.isEmpty())
    {
      c.send("ERROR usage: LOGIN <name> <password>");
      return;
    }
    if (password.isEmpty())
    {
      c.send("LOGINFAILED " + hex(REASON_EMPTY_PASSWORD) + " empty password refused");
      log("login refused for " + name + " (empty password)");
      return;
    }
    c.userId = name;
    c.send("LOGGEDIN " + name);
    log(name + " logged in");
  }

  private void enter(Conn c, String placeName)
  {
    PlaceState p = places.get(placeName);
    if (p != null && p.members.containsKey(c.userId))
    {
      c.send("ENTERFAILED " + placeName + " " + hex(REASON_ALREADY_IN_PLACE) + " " + c.userId + " is already in the place");
      return;
    }
    if (p == null)
    {
      p = new PlaceState(placeName);
      places.put(placeName, p);
    }
    for (Conn o : p.members.values())
    {
      o.send("JOINED " + p.name + " " + c.userId);
    }
    p.members.put(c.userId, c);
    c.placesIn.add(p.name);
    c.send("ENTERED " + p.name);
    for (Map.Entry<Integer, String[]> e : p.attributes.entrySet())
    {
      c.send("ATTR " + p.name + " " + e.getValue()[0] + " " + e.getKey() + " " + e.getValue()[1]);
    }
    c.send(membersLine(p));
    log(c.userId + " entered " + p.name);
  }

  private void leave(Conn c, PlaceState p, int reason)
  {
    p.members.remove(c.userId);
    c.placesIn.remove(p.name);
    String left = "LEFT " + p.name + " " + c.userId + " " + hex(reason);
    c.send(left);
    for (Conn o : p.members.values())
    {
      o.send(left);
    }
    if (p.members.isEmpty())
    {
      places.remove(p.name);
    }
    log(c.userId + " left " + p.name + " (" + hex(reason) + ")");
  }

  private synchronized void disconnect(Conn c, int reason)
  {
    conns.remove(c);
    if (c.userId != null)
    {
      for (String name : new ArrayList<>(c.placesIn))
      {
        PlaceState p = places.get(name);
        if (p != null)
        {
          leave(c, p, reason);
        }
      }
      log(c.userId + " disconnected (" + hex(reason) + ")");
    }
    c.send(POISON);
  }

  private static String membersLine(PlaceState p)
  {
    return ("MEMBERS " + p.name + " " + String.join(" ", p.members.keySet())).strip();
  }

  private PlaceState memberPlace(Conn c, String placeName)
  {
    PlaceState p = places.get(placeName);
    if (p == null || !p.members.containsKey(c.userId) || p.members.get(c.userId) != c)
    {
      throw new IllegalArgumentException("you are not in place " + placeName);
    }
    return p;
  }

  private static Conn target(PlaceState p, String userId)
  {
    Conn to = p.members.get(userId);
    if (to == null)
    {
      throw new IllegalArgumentException(userId + " is not in place " + p.name);
    }
    return to;
  }

  /** Exactly min..max whitespace-separated words. */
  private static String[] args(String rest, int min, int max, String usage)
  {
    String s = rest.strip();
    String[] a = s.isEmpty() ? new String[0] : s.split("\\s+");
    if (a.length < min || a.length > max)
    {
      throw new IllegalArgumentException("usage: " + usage);
    }
    return a;
  }

  /** n words then a non-empty text (the rest of the line). */
  private static String[] withText(String rest, int n, String usage)
  {
    String[] a = rest.strip().split("\\s+", n + 1);
    if (a.length < n + 1 || a[n].isEmpty())
    {
      throw new IllegalArgumentException("usage: " + usage);
    }
    return a;
  }
}
