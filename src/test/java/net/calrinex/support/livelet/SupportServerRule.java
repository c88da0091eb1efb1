/*
 * JUnit rule wrapped around each test: before starts a local support server and after stops it.
 * Tests inspect the server's received list through count or the public server field.
 */
package net.calrinex.support.livelet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;

import net.calrinex.support.server.SupportServer;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Starts the support server's stand-in on the app's server_url port for one test, and waits for
 * background work while running the main looper.
 */
public class SupportServerRule extends ExternalResource {
    public SupportServer server;

    @Override
    protected void before() throws Throwable {
        // 8089 must match the port in the app's server_url, since the app sends its requests to
        // that address.
        server = SupportServer.start(8089, Paths.get("stubs/support-server"));
    }

    @Override
    protected void after() {
        server.stop();
    }

    public long count(String prefix) {
        return server.received.stream().filter(s -> s.startsWith(prefix)).count();
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Idling the main looper on each round runs the work the app's background threads have
            // posted. The wait gives up with an AssertionError after 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
