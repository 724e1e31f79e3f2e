/*
 * Stand-in for the RTX server, which can't be had here: messages go to a file (see the class comment).
 */
package com.gallarel.engine.foundation.channel.rtx;

import com.gallarel.api.integration.RTXVendorInterface;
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
 * Stands in for the RTX server (the default RTX vendor of matrix_config.xml): instead of sending
 * each message it appends one line "receivers TAB subject TAB text" (receivers joined by ';') to
 * the file named by the OUTPUT_FILE key of the RTX section of matrix_config.xml. A message with no
 * receiver writes nothing.
 */
public class RTXClient implements RTXVendorInterface {

    public void send(String[] toUsers, String subject, String content) throws Exception {
        if (toUsers == null || toUsers.length == 0) {
            return;
        }
        String fileName = "rtx-messages.txt";
        InputStream in = RTXClient.class.getClassLoader().getResourceAsStream("matrix_config.xml");
        if (in != null) {
            ConfigFileHandler handler = new ConfigFileHandler();
            XMLHelper.parse(handler, in);
            Properties p = (Properties) handler.getConfigFile().get("RTX");
            if (p != null && p.getProperty("OUTPUT_FILE", "").length() > 0) {
                fileName = p.getProperty("OUTPUT_FILE");
            }
        }
        File file = new File(fileName);
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        synchronized (RTXClient.class) {
            Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            try {
                w.write(String.join(";", toUsers) + "\t" + subject + "\t" + content);
                w.write('\n');
            } finally {
                w.close();
            }
        }
    }
}
