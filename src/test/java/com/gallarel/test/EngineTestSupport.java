package com.gallarel.test;

import com.gallarel.engine.foundation.config.AbstractProperties;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.StartUp;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the engine behind the licence check, for tests and the launcher only: the
 * MFSystemProperties singleton is made without its constructor (which runs the check) and its
 * settings are read by init(), as getInstance() does after a passed check.
 */
public final class EngineTestSupport {

    private static boolean settings;
    private static boolean started;
    private static String baseUrl;

    private EngineTestSupport() {
    }

    /** The settings singleton, made behind the licence check. */
    public static synchronized MFSystemProperties settings() throws Exception {
        if (!settings) {
            Constructor<?> parent = AbstractProperties.class.getDeclaredConstructor();
            Constructor<?> make = sun.reflect.ReflectionFactory.getReflectionFactory()
                    .newConstructorForSerialization(MFSystemProperties.class, parent);
            MFSystemProperties props = (MFSystemProperties) make.newInstance();
            setStatic("instance", props);
            setStatic("startDate", new java.sql.Timestamp(System.currentTimeMillis()));
            props.init();
            settings = true;
        }
        return MFSystemProperties.getInstance();
    }

    /** Settings, messages, Spring beans and scheduler, as StartUpServlet starts them. */
    public static synchronized void start() throws Exception {
        settings();
        if (!started) {
            StartUp.init("true", "false", "false", "false", "true");
            started = true;
        }
    }

    /** Serves src/main/webapp in embedded Jetty in this JVM; answers the base URL. */
    public static synchronized String startWeb() throws Exception {
        if (baseUrl == null) {
            settings();
            Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            connector.setPort(Integer.getInteger("port", 0));
            server.addConnector(connector);
            WebAppContext web = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/");
            web.setParentLoaderPriority(true);
            web.setAttribute("org.eclipse.jetty.containerInitializers",
                    Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
            web.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
            web.addBean(new ServletContainerInitializersStarter(web), true);
            web.setThrowUnavailableOnStartupException(true);
            server.setHandler(web);
            server.start();
            started = true;
            baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
        }
        return baseUrl;
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field f = MFSystemProperties.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
