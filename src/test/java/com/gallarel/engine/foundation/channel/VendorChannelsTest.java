/*
 * Checks that the SMS and RTX channels pass each message to the vendor classes named in the
 * settings, which append one line per message to files under target, and that a message with no
 * receivers writes nothing. A second test opens SMS sockets from two threads through a subclass of
 * Connection that exposes its protected static helpers, and checks that a close in the other
 * thread leaves the first thread's socket open. Settings are loaded through EngineTestSupport
 * before any channel is used.
 */
package com.gallarel.engine.foundation.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.gallarel.engine.foundation.channel.rtx.RTXChannel;
import com.gallarel.engine.foundation.channel.rtx.RTXObject;
import com.gallarel.engine.foundation.channel.sms.Connection;
import com.gallarel.engine.foundation.channel.sms.SMSChannel;
import com.gallarel.engine.foundation.channel.sms.SMSObject;
import com.gallarel.test.EngineTestSupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** SMS and RTX go through the vendors of matrix_config.xml (the stand-ins write to files). */
class VendorChannelsTest {

    @Test
    void smsAndRtxReachTheirVendors() throws Exception {
        // Loads the engine settings so the channels can find their vendor classes; the returned
        // object is not needed here.
        EngineTestSupport.settings();
        Path sms = Paths.get("target/sms-messages.txt");
        Path rtx = Paths.get("target/rtx-messages.txt");
        // Files left by earlier runs are removed, so the line lists read below hold only this
        // test's messages.
        Files.deleteIfExists(sms);
        Files.deleteIfExists(rtx);

        SMSObject text = new SMSObject(new String[] {"13800000001", "13800000002"}, null);
        text.setMessage("Task waiting: leave request");
        new SMSChannel().broadcast(text);
        // A message with an empty receiver array must add no line, which is why the file ends up
        // with exactly one line.
        SMSObject noReceiver = new SMSObject(new String[0], null);
        noReceiver.setMessage("nobody");
        new SMSChannel().broadcast(noReceiver);
        // The receivers are joined with ';' and separated from the text by a tab, so two numbers
        // give one line, not two.
        assertEquals(Collections.singletonList("13800000001;13800000002\tTask waiting: leave request"), lines(sms));

        RTXObject note = new RTXObject();
        note.setNumber(new String[] {"1000"});
        note.setSubject("Urging");
        note.setMessage("Please hurry");
        new RTXChannel().broadcast(note);
        // An RTX message with no numbers likewise adds nothing, so the file holds only the note's
        // line.
        RTXObject empty = new RTXObject();
        empty.setNumber(new String[0]);
        empty.setSubject("x");
        new RTXChannel().broadcast(empty);
        // Number, subject and message are separated by tabs.
        assertEquals(Arrays.asList("1000\tUrging\tPlease hurry"), lines(rtx));
    }

    /** a second thread's connect and close leave the first thread's SMS socket open */
    @Test
    void smsConnectionsOfTwoThreadsStayApart() throws Exception {
        // Port 0 asks the system for a free port; accept is never called, because the connections
        // only need to reach the listening socket.
        try (ServerSocket server = new ServerSocket(0)) {
            Socket first = SmsConnection.open(server.getLocalPort());
            Thread other = new Thread(() -> {
                try {
                    SmsConnection.open(server.getLocalPort());
                    SmsConnection.shut();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            other.start();
            // join waits until the other thread has opened and closed its own socket, so the check
            // below sees the state after both.
            other.join();
            // This holds only if close() in the other thread shuts just the socket that thread
            // opened.
            assertFalse(first.isClosed());
            first.close();
        }
    }

    /** reaches the protected socket helpers of the SMS channel */
    private abstract static class SmsConnection extends Connection {
        /**
         * connect is protected in Connection, and a nested subclass can call it; the class stays
         * abstract because it is never instantiated.
         */
        static Socket open(int port) throws IOException {
            return connect("127.0.0.1", port);
        }

        static void shut() throws IOException {
            // close() is given no socket, so Connection decides which one it shuts; the second
            // test relies on that being the calling thread's socket.
            close();
        }
    }

    /**
     * A missing file reads as an empty list, so a channel that wrote nothing fails the equality
     * check with an empty result instead of a NoSuchFileException.
     */
    private static List<String> lines(Path file) throws Exception {
        return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }
}
