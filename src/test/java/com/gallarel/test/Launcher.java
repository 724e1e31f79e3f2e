package com.gallarel.test;

/**
 * Starts the engine behind the licence check and serves src/main/webapp in embedded Jetty on the
 * port of the system property "port" (default 8080), for trying the jobs over HTTP.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("port") == null) {
            System.setProperty("port", "8080");
        }
        System.out.println("serving " + EngineTestSupport.startWeb());
        Thread.currentThread().join();
    }
}
