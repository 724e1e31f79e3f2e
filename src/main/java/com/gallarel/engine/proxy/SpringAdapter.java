package com.gallarel.engine.proxy;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the Spring application context so that code outside Spring can look up its beans by name.
 * Declared as a bean in applicationContext.xml; StartUp sets the context itself when no container
 * has done so.
 */
public class SpringAdapter implements ApplicationContextAware {

	private static ApplicationContext context;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		setContext(applicationContext);
	}

	public static void setContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static ApplicationContext getContext() {
		return context;
	}

	public static Object getBean(String name) {
		if (context == null) {
			throw new IllegalStateException("Spring context is not loaded, bean " + name);
		}
		return context.getBean(name);
	}
}
