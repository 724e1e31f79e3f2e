package com.gallarel.test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Gives each test JVM (one per test class) the database of jdbc.url made anew from
 * src/main/resources/db/mysql/*.sql, so that the seed rows one test class adds meet no other's.
 * Registered for every test class through the Jupiter extension autodetection.
 */
public class FreshDatabase implements BeforeAllCallback {

    private static boolean done;

    public void beforeAll(ExtensionContext context) throws Exception {
        synchronized (FreshDatabase.class) {
            if (done) {
                return;
            }
            done = true;
            String url = System.getProperty("jdbc.url", "jdbc:mariadb://127.0.0.1:3306/workflow");
            String db = url.substring(url.lastIndexOf('/') + 1).replaceAll("\\?.*", "");
            String host = url.replaceAll("^jdbc:mariadb://([^:/]+).*", "$1");
            String port = url.matches("^jdbc:mariadb://[^:/]+:(\\d+)/.*") ? url.replaceAll("^jdbc:mariadb://[^:/]+:(\\d+)/.*", "$1") : "3306";
            run(null, "-e", "DROP DATABASE IF EXISTS `" + db + "`; CREATE DATABASE `" + db + "` DEFAULT CHARACTER SET utf8mb4",
                    host, port);
            File[] files = new File("src/main/resources/db/mysql").listFiles((d, n) -> n.endsWith(".sql"));
            Arrays.sort(files);
            for (File f : files) {
                run(f, db, null, host, port);
            }
        }
    }

    private static void run(File input, String arg, String sql, String host, String port) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(Arrays.asList("mariadb", "-h" + host, "-P" + port,
                "-u" + System.getProperty("jdbc.username", "workflow"),
                "-p" + System.getProperty("jdbc.password", "workflow"), arg));
        if (sql != null) {
            cmd.add(sql);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (input != null) {
            pb.redirectInput(input);
        }
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("loading " + (input != null ? input : "database") + " failed: " + out);
        }
    }
}
