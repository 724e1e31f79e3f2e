/*
 * Stand-in for the SMS gateway, which can't be had here: messages go to a file (see the class comment).
 */
package com.gallarel.engine.foundation.channel.sms;

import com.gallarel.api.integration.SMSVendorInterface;
import com.gallarel.engine.foundation.config.ConfigFileHandler;
import com.gallarel.engine.foundation.config.XMLHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stands in for the SMS gateway (the default SMS vendor of matrix_config.xml): instead of sending
 * each message it appends one line "receivers TAB text" (receivers joined by ';') to the file
 * named by the OUTPUT_FILE key of the SMS section of matrix_config.xml. A message with no receiver
 * writes nothing.
 */
public class SMSClient implements SMSVendorInterface {

    public void send(String[] toMobiles, String content) throws Exception {
        if (toMobiles == null || toMobiles.length == 0) {
            return;
        }
        append(outputFile("SMS", "sms-messages.txt"), String.join(";", toMobiles) + "\t" + content);
    }

    static String outputFile(String section, String defaultName) throws Exception {
        InputStream in = SMSClient.class.getClassLoader().getResourceAsStream("matrix_config.xml");
        if (in != null) {
            ConfigFileHandler handler = new ConfigFileHandler();
            XMLHelper.parse(handler, in);
            Properties p = (Properties) handler.getConfigFile().get(section);
            if (p != null && p.getProperty("OUTPUT_FILE", "").length() > 0) {
                return p.getProperty("OUTPUT_FILE");
            }
        }
        return defaultName;
    }

    static synchronized void append(String fileName, String line) throws Exception {
        File file = new File(fileName);
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        try {
            w.write(line);
            w.write('\n');
        } finally {
            w.close();
        }
    }
}
