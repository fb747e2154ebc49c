/*
 * Acts as a service fixture under the Java Service Wrapper and appends each lifecycle event to
 * events.txt in a checked folder. start either reports a startup failure or starts a worker that
 * polls for a crash marker. stop ends the worker and records the stop.
 */
package sydavex;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Service fixture used to exercise ITS service stop, crash and
 * startup-failure handling, writing each lifecycle event to events.txt.
 */
public final class ITServiceLifecycleCheck implements WrapperListener {
    private Path folder;
    private final AtomicBoolean stopping = new AtomicBoolean();
    private Thread worker;

    /**
     * Appends "instant | event | pid" to events.txt, taking the pid from the runtime name before
     * "@". It is synchronized so lines from the worker and stop threads do not interleave, and
     * write failures are rethrown as IllegalStateException.
     */
    private synchronized void event(String event) {
        try {
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            Files.write(folder.resolve("events.txt"), (Instant.now() + " | " + event + " | " + pid + "\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception exception) {
            throw new IllegalStateException("Fixture evidence write failed", exception);
        }
    }

    @Override
    public Integer start(String[] args) {
        try {
            // Accepts only a folder directly under ProgramData\Instant\ITS-Service-QA named
            // ITSQAService_ plus 32 lowercase hex digits. Anything else, including a missing
            // argument, returns 1 without writing an event.
            folder = Paths.get(args[0]).toRealPath();
            Path root = Paths.get(System.getenv("ProgramData"), "Instant", "ITS-Service-QA").toRealPath();
            if (!folder.getParent().equals(root)
                    || !folder.getFileName().toString().matches("ITSQAService_[a-f0-9]{32}"))
                throw new IllegalArgumentException(
                        "Service diagnostics require a dedicated ITS QA directory.");
        } catch (Exception exception) {
            System.err.println("ITS service diagnostic directory validation failed.");
            return 1;
        }
        if (Files.exists(folder.resolve("startup-fail"))) {
            event("STARTUP_FAIL");
            return 1;
        }
        worker = new Thread(() -> {
            event("READY");
            while (!stopping.get()) {
                try {
                    // The marker is deleted before halting, so each crash-once file causes one
                    // halt with exit code 17.
                    if (Files.deleteIfExists(folder.resolve("crash-once"))) {
                        event("JVM_CRASH");
                        Runtime.getRuntime().halt(17);
                    }
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception exception) {
                    event("FIXTURE_ERROR");
                    WrapperManager.stop(1);
                    return;
                }
            }
        }, "ITS-service-fixture-worker");
        worker.start();
        // null tells the wrapper that startup succeeded.
        return null;
    }

    @Override
    public int stop(int code) {
        stopping.set(true);
        if (worker != null) {
            worker.interrupt();
            try {
                // Waits up to 2 seconds; if the worker is still alive, stop returns 1 without
                // logging STOP.
                worker.join(2000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return 1;
            }
            if (worker.isAlive())
                return 1;
        }
        event("STOP");
        return code;
    }

    @Override
    public void controlEvent(int event) {
        if (!WrapperManager.isControlledByNativeWrapper())
            WrapperManager.stop(0);
    }
}
