package com.gallarel.app;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.gallarel.extention.SessionContextHolder;

/**
 * The tenant and organisation of the current request, kept in its HTTP session under
 * "tenantId" and "orgId". Null outside a request or when the session holds none.
 */
public class MAppContext {

    private static final String TENANT_ID = "tenantId";

    private static final String ORG_ID = "orgId";

    public static String getTenantId() {
        return getSessionValue(TENANT_ID);
    }

    public static String getOrgId() {
        return getSessionValue(ORG_ID);
    }

    private static String getSessionValue(String name) {
        HttpServletRequest request = SessionContextHolder.getRequest();
        HttpSession session = request == null ? null : request.getSession(false);
        Object value = session == null ? null : session.getAttribute(name);
        return value == null ? null : value.toString();
    }
}
