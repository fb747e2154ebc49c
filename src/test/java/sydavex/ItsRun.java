package sydavex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.SametimeStandInServer;

/**
 * One run as the README starts it: the Sametime stand-in server on a free port, a working folder
 * holding log4j.xml, a copy of the sample database and the sample settings, and the program in
 * child JVMs started there.
 */
final class ItsRun implements Closeable
{
    static final String CLASSPATH = new File("target/classes").getAbsolutePath() + File.pathSeparator
            + new File("target/lib").getAbsolutePath() + File.separator + "*";

    final File dir;
    final File db;
    final SametimeStandInServer server;
    private final List<Process> programs = new ArrayList<>();
    private final List<Socket> sockets = new ArrayList<>();

    /** settings: "KEY=value" lines that replace or add to the sample its.properties. */
    ItsRun(File dir, String... settings) throws IOException
    {
        this.dir = dir;
        server = new SametimeStandInServer(0, false);
        server.start();
        Files.copy(new File("log4j.xml").toPath(), new File(dir, "log4j.xml").toPath());
        db = new File(dir, "chatmana.nsf");
        db.mkdirs();
        for (File f : new File("chatmana.nsf").listFiles())
        {
            if (f.getName().equals("design.properties") || f.getName().startsWith("0000000000000000000000000000000"))
            {
                Files.copy(f.toPath(), new File(db, f.getName()).toPath());
            }
        }
        Properties p = new Properties();
        try (java.io.Reader r = Files.newBufferedReader(new File("its.properties").toPath()))
        {
            p.load(r);
        }
        p.setProperty("SAMETIME_PORT", String.valueOf(server.getPort()));
        p.setProperty("IT_PLACEMANAGERTHREADINTERVAL", "1000");
        p.setProperty("ITSERVER_MANAGETHREADPOLLINTERVAL", "1000");
        p.setProperty("CONSOLEOUTPUTTURNEDON", "false");
        for (String s : settings)
        {
            p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        try (java.io.Writer w = Files.newBufferedWriter(new File(dir, "its.properties").toPath()))
        {
            p.store(w, null);
        }
    }

    /** Starts the program: SametimePersistentChatMain its.properties its.log runMode. */
    Process start(String runMode, String... environment) throws IOException
    {
        return java(new String[0], environment, "sydavex.SametimePersistentChatMain", "its.properties", "its.log", runMode);
    }

    /** A child JVM in the working folder; its output goes to program<N>.out there. */
    Process java(String[] jvmOptions, String[] environment, String... mainAndArgs) throws IOException
    {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.addAll(List.of(jvmOptions));
        cmd.add("-cp");
        cmd.add(CLASSPATH);
        cmd.addAll(List.of(mainAndArgs));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "program" + programs.size() + ".out"));
        for (String e : environment)
        {
            pb.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
        }
        Process p = pb.start();
        programs.add(p);
        return p;
    }

    /** Starts the program and waits until the given watcher is a member of the place. */
    Process startAndEnter(String runMode, String watcher, String place, String... environment) throws Exception
    {
        Process p = start(runMode, environment);
        ChatUser probe = user("probe" + programs.size());
        waitFor(watcher + " in " + place, 60000, () -> probe.members(place).contains(" " + watcher));
        return p;
    }

    ChatUser user(String name) throws IOException
    {
        return new ChatUser(name);
    }

    /** The text of logs/<name>, or "" while it does not exist. */
    String log(String name) throws IOException
    {
        File f = new File(dir, "logs/" + name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The items of every document of the form in the database folder (item names upper case). */
    List<Map<String, String>> docs(String form) throws IOException
    {
        List<Map<String, String>> result = new ArrayList<>();
        for (File f : db.listFiles((d, n) -> n.endsWith(".note")))
        {
            Map<String, String> items = new HashMap<>();
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#"))
                {
                    items.put(line.substring(0, eq).toUpperCase(), line.substring(eq + 1));
                }
            }
            if (form.equalsIgnoreCase(items.get("FORM")))
            {
                result.add(items);
            }
        }
        return result;
    }

    /** The ChatItem documents whose IMTEXT is the text. */
    List<Map<String, String>> chats(String text) throws IOException
    {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> d : docs("ChatItem"))
        {
            if (text.equals(d.get("IMTEXT")))
            {
                result.add(d);
            }
        }
        return result;
    }

    /** Writes a document file into the database folder, as a person adds one by hand. */
    void addDocument(String unid, String... items) throws IOException
    {
        Files.write(new File(db, unid + ".note").toPath(), List.of(items), StandardCharsets.UTF_8);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    @Override
    public void close() throws IOException
    {
        for (Socket s : sockets)
        {
            s.close();
        }
        for (Process p : programs)
        {
            p.destroyForcibly();
        }
        server.close();
    }

    /** A chat user on a raw socket, speaking the stand-in's line protocol. */
    final class ChatUser
    {
        final String name;
        private final PrintWriter out;
        private final BufferedReader in;

        ChatUser(String name) throws IOException
        {
            this.name = name;
            Socket s = new Socket("127.0.0.1", server.getPort());
            sockets.add(s);
            s.setSoTimeout(30000);
            out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            send("LOGIN " + name + " pw");
            expect("LOGGEDIN " + name);
        }

        void send(String line)
        {
            out.println(line);
        }

        void enter(String place) throws IOException
        {
            send("ENTER " + place);
            expect("MEMBERS " + place);
        }

        /** The MEMBERS line of the place, or an ERROR line while the place does not exist. */
        String members(String place)
        {
            try
            {
                send("MEMBERS " + place);
                String line;
                while ((line = in.readLine()) != null && !line.startsWith("MEMBERS " + place) && !line.startsWith("ERROR"))
                {
                }
                return String.valueOf(line);
            }
            catch (IOException e)
            {
                throw new AssertionError(e);
            }
        }

        void data(String place, String to, int type, String text)
        {
            send("DATA " + place + " " + to + " " + type + " "
                    + (text == null ? "-" : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))));
        }

        /** Waits for a DATA reply of the type and returns its bytes. */
        byte[] reply(String place, String from, int type) throws IOException
        {
            String line = expect("DATA " + place + " " + from + " " + type + " ");
            String b64 = line.substring(line.lastIndexOf(' ') + 1);
            return b64.equals("-") ? new byte[0] : Base64.getDecoder().decode(b64);
        }

        /** The cached history of the place as a 200 request to the watcher returns it (type 1200). */
        String history(String place, String watcher)
        {
            try
            {
                data(place, watcher, 200, null);
                return new String(reply(place, watcher, 1200), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                throw new AssertionError(e);
            }
        }

        /** Skips lines until one starts with the prefix (30 s read timeout). */
        String expect(String prefix) throws IOException
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                if (line.startsWith(prefix))
                {
                    return line;
                }
            }
            fail("connection closed before " + prefix);
            return null;
        }
    }
}
