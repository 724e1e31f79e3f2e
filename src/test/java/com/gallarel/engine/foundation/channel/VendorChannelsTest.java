package com.gallarel.engine.foundation.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallarel.engine.foundation.channel.rtx.RTXChannel;
import com.gallarel.engine.foundation.channel.rtx.RTXObject;
import com.gallarel.engine.foundation.channel.sms.SMSChannel;
import com.gallarel.engine.foundation.channel.sms.SMSObject;
import com.gallarel.test.EngineTestSupport;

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
        EngineTestSupport.settings();
        Path sms = Paths.get("target/sms-messages.txt");
        Path rtx = Paths.get("target/rtx-messages.txt");
        Files.deleteIfExists(sms);
        Files.deleteIfExists(rtx);

        SMSObject text = new SMSObject(new String[] {"13800000001", "13800000002"}, null);
        text.setMessage("Task waiting: leave request");
        new SMSChannel().broadcast(text);
        SMSObject noReceiver = new SMSObject(new String[0], null);
        noReceiver.setMessage("nobody");
        new SMSChannel().broadcast(noReceiver);
        assertEquals(Collections.singletonList("13800000001;13800000002\tTask waiting: leave request"), lines(sms));

        RTXObject note = new RTXObject();
        note.setNumber(new String[] {"1000"});
        note.setSubject("Urging");
        note.setMessage("Please hurry");
        new RTXChannel().broadcast(note);
        RTXObject empty = new RTXObject();
        empty.setNumber(new String[0]);
        empty.setSubject("x");
        new RTXChannel().broadcast(empty);
        assertEquals(Arrays.asList("1000\tUrging\tPlease hurry"), lines(rtx));
    }

    private static List<String> lines(Path file) throws Exception {
        return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }
}
