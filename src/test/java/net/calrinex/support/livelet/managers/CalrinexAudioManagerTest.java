/*
 * Checks that the audio manager connects a session to the local support server, publishes audio
 * without video, and follows pause, resume and end calls. The server comes from the
 * SupportServerRule and listens on port 8089. The manager's session sits in a private field, so
 * the session helper reads it by reflection. Both tests poll with waitFor because the session
 * exists only some time after the manager is constructed. The second test shows the manager keeps
 * trying to connect while the server is down.
 */
package net.calrinex.support.livelet.managers;

import static net.calrinex.support.livelet.SupportServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.opentok.android.PublisherKit;
import com.opentok.android.Session;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.calrinex.support.livelet.SupportServerRule;
import net.calrinex.support.livelet.gui.MainActivity;
import net.calrinex.support.server.SupportServer;

@RunWith(RobolectricTestRunner.class)
public class CalrinexAudioManagerTest {
    @Rule
    public SupportServerRule stand = new SupportServerRule();

    /**
     * Reads the manager's private audioSession field, which is null until the manager has set it.
     * A missing or inaccessible field becomes an AssertionError, so the test fails instead of
     * declaring checked exceptions.
     */
    private static Session session(CalrinexAudioManager manager) {
        try {
            Field field = CalrinexAudioManager.class.getDeclaredField("audioSession");
            field.setAccessible(true);
            return (Session) field.get(manager);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void joinsWithTheFetchedTokenAndPublishesAudioOnly() {
        Robolectric.buildActivity(MainActivity.class).setup();
        CalrinexAudioManager manager = new CalrinexAudioManager("http://127.0.0.1:8089/", "chan7", "support");
        // Waits for the publisher as well as the session, because the publisher is asserted on
        // next and is set later than the session.
        waitFor(() -> session(manager) != null && session(manager).publisher != null);
        Session session = session(manager);
        assertEquals("stand-in", session.apiKey);
        assertEquals("chan7", session.sessionId);
        assertTrue(session.connected);
        assertFalse(session.token.isEmpty());
        PublisherKit publisher = session.publisher;
        assertTrue(publisher.audioTrack);
        assertFalse(publisher.videoTrack);

        // Each call is checked against the session flag it should flip, in the order pause,
        // resume, end.
        manager.pauseSession();
        assertTrue(session.paused);
        manager.resumeSession();
        assertFalse(session.paused);
        manager.endSession();
        assertFalse(session.connected);
    }

    @Test
    public void retriesUntilTheServerIsUp() throws Exception {
        // The server is stopped before the manager exists, so its first attempts to reach the
        // server fail.
        stand.server.stop();
        CalrinexAudioManager manager = new CalrinexAudioManager("http://127.0.0.1:8089/", "chan8", "support");
        // Gives the manager a second of failing attempts before the server returns.
        Thread.sleep(1000);
        // Restarts on the same port and stub folder as the manager's URL and stores it back in the
        // rule's field, so the rule refers to the running server.
        stand.server = SupportServer.start(8089, Paths.get("stubs/support-server"));
        waitFor(() -> session(manager) != null && session(manager).connected);
        assertEquals("chan8", session(manager).sessionId);
    }
}
