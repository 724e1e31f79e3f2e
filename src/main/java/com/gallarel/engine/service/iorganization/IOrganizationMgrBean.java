/*
 * Exposes organization lookups (users, departments, roles, role catalogs and their id-to-name
 * maps) as a named service: handleRequest matches the request's service string and hands the
 * request to one handler method. Each handler reads its inputs from the ServiceRequest, opens a
 * connection through the overridden getConnection, calls one method on the shared IdentityStore
 * field and wraps the result under a fixed key in a ServiceResponse. Any Exception in that
 * sequence becomes a 412 response carrying the localized internal-error text and the exception. In
 * a finally block each handler closes the connection unless EngineUtil.isGetConnByRequest()
 * returns true, in which case the connection is left open by this class.
 */
package com.gallarel.engine.service.iorganization;

import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.MFServiceException;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.extention.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Declares only two fields, the store every handler queries and a static logger; each call's
 * connection and response live in local variables.
 */
public class IOrganizationMgrBean extends MFServiceBean {

    /**
     * Obtained once per instance when the bean is constructed; every handler queries it, passing
     * the connection it opened for that call.
     */
    private IdentityStore organizationModule = OrganizationDAO.getOrganizationStore();

    /* (non-Javadoc)
     * @see com.gallarel.engine.service.MFServiceBean#getName()
     */
    @Override
    public String getName() {
        // Constant name returned for the getName override of MFServiceBean.
        return "IOrganizationService";
    }

    /**
     * Routes on exact, case-sensitive equality with request.getService(), so a null service name
     * throws NullPointerException at the first comparison, before any handler runs. The service
     * string does not always match the handler name: "GetTitlesForUser" goes to getRolesForUser.
     * Names not listed, including a different letter case such as "lookupuser", get a 402 response
     * whose message is the localized Common.InvalidService text followed by ": " and the name.
     */
    @Override
    public ServiceResponse handleRequest(ServiceRequest request) {
        ServiceResponse response = null;
        String service = request.getService();

        if (service.equals("LookUpUser")) {
            response = lookUpUser(request);
        } else if (service.equals("GetTitlesForUser")) {
            response = getRolesForUser(request);
        } else if (service.equals("GetDepsForUser")) {
            response = getDepsForUser(request);
        } else if (service.equals("GetSubDepInfosOfDep")) {
            response = getSubDepInfosOfDep(request);
        } else if (service.equals("GetSubUserInfosOfDep")) {
            response = getSubUserInfosOfDep(request);
        } else if (service.equals("GetSubRoleCatalogInfosOfRoleCatalog")) {
            response = getSubRoleCatalogInfosOfRoleCatalog(request);
        } else if (service.equals("GetSubRoleInfosOfRoleCatalog")) {
            response = getSubRoleInfosOfRoleCatalog(request);
        } else if (service.equals("GetUserIdNameMap")) {
            response = getUserIdNameMap(request);
        } else if (service.equals("GetRoleIdNameMap")) {
            response = getRoleIdNameMap(request);
        } else if (service.equals("GetDepIdNameMap")) {
            response = getDepIdNameMap(request);
        } else if (service.equals("QueryRoles")) {
            response = queryRoles(request);
        } else if (service.equals("GetParentDepIdOfDep")) {
            response = getParentDepIdOfDep(request);
        } else if (service.equals("QueryRolesPage")) {
            response = queryRolesPage(request);
        } else {
            // Passes no exception argument, unlike the 412 responses, so it carries only the
            // status and the message.
            response = new ServiceResponse(402,
                    MFMessage.getInstance().get("Common.InvalidService") + ": " + service);
        }
        return response;
    }

    /**
     * <p>lookUpUser</p>
     *
     * @param request
     * @return response holding the MFUser
     */
    public ServiceResponse lookUpUser(ServiceRequest request) {
        // Reads the "UserId" parameter, fetches the MFUser from the store and returns it under the
        // key "MFUser"; unlike most handlers it does not call request.getWFUser() first. Both the
        // try and the catch paths return directly, so the finally block runs before either
        // response leaves the method.
        if (log.isDebugEnabled()) {
            log.debug("lookUp User been called");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            String UserId = request.getInputParameterStr("UserId");
            conn = getConnection();
            MFUser user = organizationModule.lookupUser(UserId, conn);
            response = new ServiceResponse();
            response.setReturnData("MFUser", user);
            return response;
        } catch (Exception e) {
            // The stack trace goes to standard error only when debug logging is on; the following
            // debug call records the exception through the logger as well, which again is emitted
            // only at debug level.
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.debug("unable to get users with title", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
            return response;
        } finally {
            // Closing is skipped when EngineUtil.isGetConnByRequest() is true, so in that mode the
            // connection opened above stays open after this method returns; a null conn means
            // getConnection failed and there is nothing to close. Every handler below repeats this
            // same rule.
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    // A failed close is logged at fatal level but swallowed, so the response
                    // already chosen is still returned.
                    log.fatal("unable to close connection", e);
                }
            }
        }
    }


    /**
     * <p>getRolesForUser</p>
     *
     * @param request
     * @return response holding the role infos of the user
     */
    public ServiceResponse getRolesForUser(ServiceRequest request) {
        // Returns the user's role infos under "Roles"; handleRequest reaches it through the
        // service name "GetTitlesForUser". On failure the catch only assigns the 412 response, and
        // the return after the finally block hands it back.
        if (log.isDebugEnabled()) {
            log.debug("get Roles For User been called");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            // The result is discarded; the call matters only for any exception it throws, which
            // the catch below turns into a 412 before a connection has been opened.
            request.getWFUser();
            conn = getConnection();
            String userId = request.getInputParameterStr("UserId");
            List titles = organizationModule.getRoleInfosOfUser(userId, conn);

            response = new ServiceResponse();
            response.setReturnData("Roles", titles);
            return response;
        } catch (Exception e) {
            log.debug("unable to get users with title", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);

        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }

        }
        // Reached only from the catch path, since the try block returns directly.
        return response;

    }

    /**
     * <p>getSubDepInfosOfDep</p>
     *
     * @param request
     * @return response holding the sub department infos
     */
    public ServiceResponse getSubDepInfosOfDep(ServiceRequest request) {
        // Reads the "depId" parameter (lower-case d, unlike "UserId" elsewhere) and returns the
        // store's sub-department infos under "DepInfos".
        if (log.isDebugEnabled()) {
            log.debug("get sub dep infos of dep been called");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            request.getWFUser();
            conn = getConnection();
            String depId = request.getInputParameterStr("depId");
            List depInfos = organizationModule.getSubDepInfosOfDep(depId, conn);

            response = new ServiceResponse();
            response.setReturnData("DepInfos", depInfos);
            return response;
        } catch (Exception e) {
            log.debug("unable to get sub dep infos of dep been called", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }

        return response;
    }

    /**
     * Returns a single String, the parent department id of "depId", under "DepId". Here the
     * connection is opened before request.getWFUser(), so if that call throws, the connection
     * already exists and the finally block is what closes it.
     */
    public ServiceResponse getParentDepIdOfDep(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("get parent dep id of dep been called");
        }
        Connection conn = null;
        ServiceResponse response;

        try {
            conn = getConnection();
            request.getWFUser();
            String depId = request.getInputParameterStr("depId");
            String parentId = organizationModule.getParentDepIdOfDep(depId, conn);

            response = new ServiceResponse();
            response.setReturnData("DepId", parentId);

            return response;
        } catch (Exception e) {
            log.debug("unable to get sub dep infos of dep been called", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }
        return response;
    }

    /**
     * Same flow as getSubDepInfosOfDep, but returns the users of "depId" under "UserInfos".
     */
    public ServiceResponse getSubUserInfosOfDep(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("get sub user infos of dep been called");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            request.getWFUser();
            conn = getConnection();
            String depId = request.getInputParameterStr("depId");
            List userInfos = organizationModule.getSubUserInfosOfDep(depId, conn);

            response = new ServiceResponse();
            response.setReturnData("UserInfos", userInfos);
            return response;
        } catch (Exception e) {
            log.debug("unable to get sub dep info of dep been called", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }

        return response;
    }

    /**
     * Reads the catalog id from the "CatalogId" parameter and returns the child role catalogs
     * under "RoleCatalogInfos".
     */
    public ServiceResponse getSubRoleCatalogInfosOfRoleCatalog(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("get sub role catalog infos of role catalog been called");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            request.getWFUser();
            conn = getConnection();
            String RoleCatalogId = request.getInputParameterStr("CatalogId");
            List roleInfos = organizationModule.getSubRoleCatalogInfosOfRoleCatalog(RoleCatalogId, conn);

            response = new ServiceResponse();
            response.setReturnData("RoleCatalogInfos", roleInfos);
            return response;
        } catch (Exception e) {
            // Unlike the other handlers, the stack trace is printed to standard error on every
            // failure, whatever the log level.
            e.printStackTrace();
            log.debug("unable to get sub role catalog infos of role catalog been called", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }

        return response;
    }

    /**
     * Uses the same "CatalogId" parameter as the previous handler but asks the store for the roles
     * in the catalog and returns them under "RoleInfos".
     */
    public ServiceResponse getSubRoleInfosOfRoleCatalog(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("get sub role catalog infos of role catalog been called");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            request.getWFUser();
            conn = getConnection();
            String RoleCatalogId = request.getInputParameterStr("CatalogId");
            List roleInfos = organizationModule.getSubRoleInfosOfRoleCatalog(RoleCatalogId, conn);

            response = new ServiceResponse();
            response.setReturnData("RoleInfos", roleInfos);
            return response;
        } catch (Exception e) {
            log.debug("unable to get sub role catalog infos of role catalog been called", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }

        return response;
    }

    /**
     * Returns the department ids of the "UserId" user under "DepIds".
     */
    public ServiceResponse getDepsForUser(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("get Deps For User been called");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            request.getWFUser();
            conn = getConnection();
            String userId = request.getInputParameterStr("UserId");
            List depIds = organizationModule.getDepIdsOfUser(userId, conn);

            response = new ServiceResponse();
            response.setReturnData("DepIds", depIds);
            return response;
        } catch (Exception e) {
            // Failures here are logged at error level, with the exception also passed to
            // TraceHelper, so they appear without debug logging; the sibling handlers log theirs
            // at debug level only.
            log.error("unable to get deps of user", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }
        return response;
    }

    /**
     * Reads "depId" through getInputParameterObj and casts it to String, so a value of another
     * type throws ClassCastException, which the catch turns into a 412. It calls the same store
     * method as getSubUserInfosOfDep but stores the list under "Users" and does not call
     * request.getWFUser().
     */
    protected ServiceResponse getUserInfosInSameDep(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("get User infos in same dep" + request);
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            String depId = (String) request.getInputParameterObj("depId");
            conn = getConnection();
            List users = organizationModule.getSubUserInfosOfDep(depId, conn);

            response = new ServiceResponse();
            response.setReturnData("Users", users);
            return response;
        } catch (Exception e) {
            log.debug("unable to get users in same organization", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
            return response;
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }
    }


    /**
     * Takes a List of user ids from "userIds" and returns the store's HashMap under
     * "UserIdNameMap". The parameter is cast to List, so a value of another type raises
     * ClassCastException and yields a 412; a null value passes the cast and what happens next
     * depends on the store.
     */
    protected ServiceResponse getUserIdNameMap(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("get User id&name mapping");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            List userIds = (List) request.getInputParameterObj("userIds");
            conn = getConnection();
            HashMap mappings = organizationModule.getUserIdNameMapping(userIds, conn);

            response = new ServiceResponse();
            response.setReturnData("UserIdNameMap", mappings);
            return response;
        } catch (Exception e) {
            log.debug("unable to get User id&name mapping", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }

            }
        }
        return response;
    }

    /**
     * Same pattern as getUserIdNameMap, with "roleIds" as input and "RoleIdNameMap" as the result
     * key.
     */
    protected ServiceResponse getRoleIdNameMap(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("get Role id&name mapping");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            List roleIds = (List) request.getInputParameterObj("roleIds");
            conn = getConnection();
            HashMap mappings = organizationModule.getRoleIdNameMapping(roleIds, conn);

            response = new ServiceResponse();
            response.setReturnData("RoleIdNameMap", mappings);
            return response;
        } catch (Exception e) {
            log.debug("unable to get Role id&name mapping", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }
        return response;
    }

    /**
     * Same pattern as getUserIdNameMap, with "depIds" as input and "DepIdNameMap" as the result
     * key.
     */
    protected ServiceResponse getDepIdNameMap(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("get Dep id&name mapping");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            List depIds = (List) request.getInputParameterObj("depIds");
            conn = getConnection();
            HashMap mappings = organizationModule.getDepIdNameMapping(depIds, conn);

            response = new ServiceResponse();
            response.setReturnData("DepIdNameMap", mappings);
            return response;
        } catch (Exception e) {
            log.debug("unable to get Dep id&name mapping", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }
        return response;
    }


    /**
     * Passes the "id", "name" and "orderFilter" parameters straight to queryRoleInfos and returns
     * the list under "Roles"; the method applies no defaults or checks of its own, so absent
     * parameters reach the store as whatever getInputParameterStr returns for them.
     */
    public ServiceResponse queryRoles(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("search roles by role name been called");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            request.getWFUser();
            conn = getConnection();
            String id = request.getInputParameterStr("id");
            String name = request.getInputParameterStr("name");
            String orderFilter = request.getInputParameterStr("orderFilter");
            List roles = organizationModule.queryRoleInfos(id, name, orderFilter, conn);

            response = new ServiceResponse();
            response.setReturnData("Roles", roles);
            return response;
        } catch (Exception e) {
            log.debug("unable to search roles by role name", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }
        return response;

    }

    /**
     * Passes only "orderFilter" to the store's queryUsers and returns the list under "Users".
     */
    public ServiceResponse queryUsers(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("search users been called");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            request.getWFUser();
            conn = getConnection();
            String orderFilter = request.getInputParameterStr("orderFilter");
            List users = organizationModule.queryUsers(orderFilter, conn);

            response = new ServiceResponse();
            response.setReturnData("Users", users);
            return response;
        } catch (Exception e) {
            log.debug("unable to search roles by role name", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }
        return response;
    }


    /**
     * Paged form of queryRoles: it takes the same three filter parameters plus "start" and "count"
     * and returns the store's Page under "page". The connection is opened before the parameters
     * are checked, so even the early 404 returns rely on the finally block to close it.
     */
    public ServiceResponse queryRolesPage(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("search roles by role name been called");
        }

        Connection conn = null;
        ServiceResponse response;

        try {
            request.getWFUser();
            conn = getConnection();
            String id = request.getInputParameterStr("id");
            String name = request.getInputParameterStr("name");
            String orderFilter = request.getInputParameterStr("orderFilter");
            // The initial 0 is only a placeholder: a missing "start" returns 404 with
            // Common.MissingStartNumber before the value is used.
            int start = 0;
            String startStr = request.getInputParameterStr("start");
            if (startStr != null) {
                // new Integer parses the decimal text, so "20" gives start = 20; text such as
                // "abc" or "" throws NumberFormatException, which is caught below as a 412 rather
                // than a 404. Negative text such as "-5" parses and is passed on unchanged.
                start = (new Integer(startStr)).intValue();
            } else {
                response = new ServiceResponse(404,
                        MFMessage.getInstance().get("Common.MissingStartNumber"));
                return response;
            }
            // Checked the same way as start, with its own message key
            // Common.MissingPageCountNumber; with start "20" and count "10" the store receives 20
            // and 10.
            int count = 0;
            String countStr = request.getInputParameterStr("count");
            if (countStr != null) {
                count = (new Integer(countStr)).intValue();
            } else {
                response = new ServiceResponse(404,
                        MFMessage.getInstance().get("Common.MissingPageCountNumber"));
                return response;
            }
            Page page = organizationModule.queryRoleInfosPage(id, name, orderFilter, start, count, conn);
            response = new ServiceResponse();
            response.setReturnData("page", page);
            return response;
        } catch (Exception e) {
            log.debug("unable to search roles by role name", e);
            response = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }
        return response;
    }


    /**
     * Overrides the inherited connection source so every handler here draws from
     * DBHelper.getOrgConnection(). Any Exception from it is wrapped in MFServiceException with the
     * original as cause; the handlers call this inside their try blocks, so the wrapped failure
     * ends as a 412 and conn stays null.
     */
    @Override
    protected Connection getConnection() throws MFServiceException {
        try {
            return DBHelper.getOrgConnection();
        } catch (Exception e) {
            // The trace is printed to standard error here in addition to being rethrown, so a
            // failed connection is reported here and again by whatever the calling handler logs.
            e.printStackTrace();
            throw new MFServiceException("unable to getConnection", e);
        }
    }

    /**
     * Static, so it is set up when the class initializes, before any handler can run even though
     * it is declared last; all handlers write to the shared logger named "MatrixLogic".
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");
}
