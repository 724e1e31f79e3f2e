package com.gallarel.client.foundation;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.extention.SessionContextHelper;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A request of a logged-on user bound to the test's thread, as SessionContextListener binds each
 * request of the web: for code that the form platform calls inside a request (tree handlers, form
 * services).
 */
public final class BoundRequest {

    private BoundRequest() {
    }

    /** logs the user on and binds a request with the given parameters (name, value, ...) */
    public static void bind(String logonName, String password, String... nameValues) throws Exception {
        MFExecutionService service = MFExecutionAgent.getExecutionService();
        service.logon(logonName, password);
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("ExecutionService", service);
        HttpSession session = (HttpSession) Proxy.newProxyInstance(BoundRequest.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getAttribute": return attributes.get(args[0]);
                    case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                    case "removeAttribute": attributes.remove(args[0]); return null;
                    case "getId": return "bound";
                    default: return null;
                    }
                });
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            parameters.put(nameValues[i], new String[] { nameValues[i + 1] });
        }
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(BoundRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getSession": return session;
                    case "getParameter": return parameters.containsKey(args[0]) ? parameters.get(args[0])[0] : null;
                    case "getParameterMap": return parameters;
                    case "getParameterNames": return Collections.enumeration(parameters.keySet());
                    default: return null;
                    }
                });
        SessionContextHelper.setRequest(request);
    }

    public static void unbind() {
        SessionContextHelper.setRequest(null);
    }
}
