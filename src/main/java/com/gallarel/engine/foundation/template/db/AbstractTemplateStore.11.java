package com.gallarel.engine.foundation.template.db;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.template.PublicationStatus;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.AuthItemInfo;
import com.gallarel.engine.foundation.domain.PkgTemplateKeyInfoVO;
import com.gallarel.engine.foundation.domain.ProcessCatalog;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.PackageHeader;
import com.gallarel.template.object.WorkflowPackage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data-access methods that check packages out and release them, build
 * participant criteria, and query packages, process catalogs and
 * authorization items from the database.
 */
public class AbstractTemplateStore {
    private static final Log log = LogFactory.getLog("MatrixLogic");
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    public void checkOutPkgModel(String userId,
                                 String pkgTid,
                                 Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("check out the package model by userID#" + userId +
                      ", pkgTid is: " + pkgTid);
        }
        PreparedStatement stmt = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE "+this.getSchema()+"WF_TMPL_PACKAGE SET STATUS=2, PACKAGE_OWNER = ? WHERE PACKAGE_TID=? AND (STATUS = 1 OR (STATUS = 2 AND PACKAGE_OWNER = ?))");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            int i = 0;

            stmt.setString(++i,
                           userId);
            stmt.setString(++i,
                           pkgTid);
            stmt.setString(++i,
                           userId);

            int rows = stmt.executeUpdate();

            if (rows <= 0) {
                throw new MFFoundationException(
                        "current user can not checkout the Package :" +
                        pkgTid);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("check out the organization model",
                      e);
            throw new MFFoundationException("check out the organization model");

        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void changePkgToReleased(String userId,
                                    String pkgTid,
                                    Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("change the package model to released by userID#" +
                      userId + ", pkgTid is: " + pkgTid);
        }
        PreparedStatement stmt = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE "+this.getSchema()+"WF_TMPL_PACKAGE SET RH_PUB_STATUS = ? WHERE PACKAGE_TID=? ");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            int i = 0;

            stmt.setString(++i,
                           PublicationStatus.RELEASED.toString());
            stmt.setString(++i,
                           pkgTid);

            int rows = stmt.executeUpdate();

            if (rows <= 0) {
                throw new MFFoundationException(
                        "current user can not release the Package :" +
                        pkgTid);
            }

        } catch (SQLException e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.fatal("change the package model to released ",
                      e);
            throw new MFFoundationException(
                    "change the package model to released ");
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String generateRoleCriteria(List titles) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("generate groups and roles criteria for check ACE ");
        }
        StringBuffer sql = new StringBuffer();

        StringBuffer titleCriteria = new StringBuffer();
        for (int i = 0; i < titles.size(); i++) {
            if (titleCriteria.length() > 0) {
                titleCriteria.append(" OR ");
            }
            titleCriteria.append(" ( VALUE = ? AND PARTICIPANT_TYPE = 3 ) ");
        }
        if (titles.size() == 1) {
            sql.append(titleCriteria.toString());
        }
        if (titles.size() > 1) {
            sql.append(" ( ");
            sql.append(titleCriteria.toString());
            sql.append(" ) ");
        }
        return sql.toString();
    }

    public String generateUserCriteria(String userId) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("generate user criteria for check ACE ");
        }
        StringBuffer sql = new StringBuffer();

        sql.append(" (VALUE = ? AND PARTICIPANT_TYPE = 5 ) ");

        return sql.toString();
    }

    public List getAvailablePackages(MFUser user,
                                     Connection conn) throws MFFoundationException {
        log.debug("get all available package list");
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {

            List pkgTemplates = new ArrayList();
            StringBuffer sql = new StringBuffer();
            sql.append(
                    "SELECT PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME, RH_AUTHOR,RH_VERSION,RH_PUB_STATUS, PACKAGE_OWNER, PKG_SUBMIT_TIME,PKG_SUBMIT_ID,IS_TEMPLATE ");
            sql.append(" FROM "+this.getSchema()+"WF_TMPL_PACKAGE  WHERE RH_PUB_STATUS = 'RELEASED' ");
            sql.append(" ORDER BY RH_AUTHOR, PACKAGE_NAME, PACKAGE_TID DESC");
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt = conn.prepareStatement(sql.toString());
            rset = stmt.executeQuery();
            WorkflowPackage pkg = null;
            while (rset.next()) {

                String pkgTID = rset.getString(1);
                String pkgDID = rset.getString(2);

                String name = rset.getString(3);

                String author = rset.getString(4);

                String version = rset.getString(5);

                String status = rset.getString(6);

                String owner = rset.getString(7);

                Timestamp submitTime = rset.getTimestamp(8);

                String submitId = rset.getString(9);

                int isTemplate = rset.getInt(10);

                PackageHeader header = new PackageHeader();
                BasicRedefinableHeader rh = new BasicRedefinableHeader();
                rh.setPublicationStatus(PublicationStatus.stringToType(status));
                rh.setVersion(version);
                rh.setAuthor(author);
                pkg = new WorkflowPackage(pkgDID, name, header, null);
                pkg.setPkgTID(pkgTID);
                if (!"_MF_".equals(owner)) {
                    pkg.setOwner(owner);
                }
                pkg.setSubmitTime(submitTime);
                pkg.setSubmitUserId(submitId);
                pkg.setRedefinableHeader(rh);
                pkg.setIsBusinessTmplFlag(isTemplate == 1 ? true : false);

                pkgTemplates.add(pkg);
            }
            return pkgTemplates;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get process template names",
                      e);
            throw new MFFoundationException("Unable to get process template names");
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    public List getAvailableBusinessPackages(MFUser user,
                                             Connection conn) throws MFFoundationException {
        log.debug("get all available business package list");
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {

            List pkgTemplates = new ArrayList();
            StringBuffer sql = new StringBuffer();
            sql.append(
                    "SELECT PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME, RH_AUTHOR,RH_VERSION,RH_PUB_STATUS, PACKAGE_OWNER, PKG_SUBMIT_TIME,PKG_SUBMIT_ID ");
            sql.append(" FROM "+this.getSchema()+"WF_TMPL_PACKAGE ");
            sql.append(" WHERE IS_TEMPLATE = 1  AND RH_PUB_STATUS = ? ");
            sql.append(" ORDER BY RH_AUTHOR, PACKAGE_NAME, PACKAGE_TID DESC");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1,
                           PublicationStatus.RELEASED.toString());

            rset = stmt.executeQuery();
            WorkflowPackage pkg = null;
            while (rset.next()) {

                String pkgTID = rset.getString(1);
                String pkgDID = rset.getString(2);

                String name = rset.getString(3);

                String author = rset.getString(4);

                String version = rset.getString(5);

                String status = rset.getString(6);

                String owner = rset.getString(7);

                Timestamp submitTime = rset.getTimestamp(8);

                String submitId = rset.getString(9);
                PackageHeader header = new PackageHeader();
                BasicRedefinableHeader rh = new BasicRedefinableHeader();
                rh.setPublicationStatus(PublicationStatus.stringToType(status));
                rh.setVersion(version);
                rh.setAuthor(author);
                pkg = new WorkflowPackage(pkgDID, name, header, null);
                pkg.setPkgTID(pkgTID);
                if (!"_MF_".equals(owner)) {
                    pkg.setOwner(owner);
                }
                pkg.setSubmitTime(submitTime);
                pkg.setSubmitUserId(submitId);
                pkg.setRedefinableHeader(rh);

                pkgTemplates.add(pkg);
            }
            return pkgTemplates;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get process template names",
                      e);
            throw new MFFoundationException("Unable to get process template names");
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    public List queryPackages(MFUser user,
                              String filter,
                              String orderFilter,
                              boolean isModel,
                              Connection conn) throws MFFoundationException {
        log.debug("query package list by filter:" + filter +
                  ", and order filter:" + orderFilter);
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {

            List pkgTemplates = new ArrayList();
            StringBuffer sql = new StringBuffer();
            sql.append(
                    "SELECT PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME, PACKAGE_DESCRIPTION,");
            sql.append(" RH_AUTHOR,RH_VERSION,RH_PUB_STATUS, STATUS, PACKAGE_OWNER, PKG_SUBMIT_TIME,PKG_SUBMIT_ID,PH_CREATED,RH_COUNTRY_KEY,RH_RESPONSIBLES,RH_CODE_PAGE ");
            sql.append(" FROM "+this.getSchema()+"WF_TMPL_PACKAGE ");

            if (filter != null && filter.trim().length() > 0) {
                sql.append(" WHERE ");
                sql.append(filter);
            }

            if (orderFilter != null && orderFilter.trim().length() > 0) {
                sql.append(orderFilter);
            } else {
                sql.append(" ORDER BY RH_AUTHOR, PACKAGE_NAME, PACKAGE_TID DESC");
            }

            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            stmt = conn.prepareStatement(sql.toString());

            rset = stmt.executeQuery();
            PkgTemplateKeyInfoVO pkg = null;
            while (rset.next()) {

                String pkgTID = rset.getString(1);
                String pkgDID = rset.getString(2);

                String name = rset.getString(3);
                String description = rset.getString(4);

                String author = rset.getString(5);

                String version = rset.getString(6);

                String pstatus = rset.getString(7);
                int status = rset.getInt(8);
                String owner = rset.getString(9);

                Timestamp submitTime = rset.getTimestamp(10);
                String submitId = rset.getString(11);
                Timestamp createdTime = rset.getTimestamp(12);
                String orgId = rset.getString(13);
                String businessId = rset.getString(14);
                String templId = rset.getString(15);
                pkg = new PkgTemplateKeyInfoVO();
                pkg.setPkgTid(pkgTID);
                pkg.setPkgDid(pkgDID);
                pkg.setDesc(description);
                pkg.setPkgName(name);
                pkg.setAuthor(author);
                pkg.setOwner(owner);
                pkg.setSubmitTime(submitTime);
                pkg.setSubmitor(submitId);
                pkg.setPublicationStatus(PublicationStatus.stringToType(pstatus));
                pkg.setStatus(status);
                pkg.setVersion(version);
                pkg.setCreatedTime(createdTime);

                pkg.setOrgId(orgId);
                pkg.setBusinessId(businessId);
                pkg.setTemplId(templId);
                pkgTemplates.add(pkg);
            }

            return pkgTemplates;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get process template names",
                      e);
            throw new MFFoundationException("Unable to get process template names");
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    public static String generateTmplCriteria(String userId,
                                              List groups,
                                              List titles)
            throws MFFoundationException {

        StringBuffer sql = new StringBuffer();

        sql.append(" (VALUE = ? AND PARTICIPANT_TYPE = 5 ) ");

        StringBuffer groupCriteria = new StringBuffer();
        for (int i = 0; i < groups.size(); i++) {
            if (groupCriteria.length() > 0) {
                groupCriteria.append(" OR ");
            }
            groupCriteria.append(" ( VALUE = ? AND PARTICIPANT_TYPE = 4 ) ");
        }

        StringBuffer titleCriteria = new StringBuffer();
        for (int i = 0; i < titles.size(); i++) {
            if (titleCriteria.length() > 0) {
                titleCriteria.append(" OR ");
            }
            titleCriteria.append(" ( VALUE = ? AND PARTICIPANT_TYPE = 3 ) ");
        }

        if (groups.size() == 1) {
            sql.append(" OR ");
            sql.append(groupCriteria.toString());
        }
        if (groups.size() > 1) {
            sql.append(" OR ( ");
            sql.append(groupCriteria.toString());
            sql.append(" ) ");
        }

        if (titles.size() == 1) {
            sql.append(" OR ");
            sql.append(titleCriteria.toString());
        }
        if (titles.size() > 1) {
            sql.append(" OR ( ");
            sql.append(titleCriteria.toString());
            sql.append(" ) ");
        }

        return sql.toString();
    }

    public List queryProcessCatalogs(String filter,
                                     String orderFilter,
                                     Connection conn) {
        if (log.isDebugEnabled()) {
            log.debug("query prcess catalog by filter:" + filter +
                      ", and order filter:" + orderFilter);
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(
                    " SELECT M_ID,M_NAME,M_DESC,M_TYPE,M_INDEX,M_PROCESS_ID,M_PARENT_ID,M_IS_PUBLIC ");
            sql.append(" FROM "+this.getSchema()+"WF_TMPL_PROCESS_TREE ");
            if (!CommonUtil.isNullOrEmpty(filter)) {
                sql.append(" WHERE ");
                sql.append(filter);
            }
            if (!CommonUtil.isNullOrEmpty(orderFilter)) {
                sql.append(" ");
                sql.append(orderFilter);
            }
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt = conn.prepareStatement(sql.toString());

            rs = stmt.executeQuery();
            List catalogs = new ArrayList();
            while (rs.next()) {
                ProcessCatalog catalog = new ProcessCatalog();
                int i = 0;
                String id = rs.getString(++i);
                String name = rs.getString(++i);
                String desc = rs.getString(++i);
                int type = rs.getInt(++i);
                int index = rs.getInt(++i);
                String processId = rs.getString(++i);
                String parentId = rs.getString(++i);
                int isPublic = rs.getInt(++i);

                catalog.setId(id);
                catalog.setName(name);
                catalog.setDesc(desc);
                catalog.setType(type);
                catalog.setIndex(index);
                catalog.setProcessId(processId);
                catalog.setParentId(parentId);
                catalog.setPublic(isPublic == 1);
                catalogs.add(catalog);
            }
            return catalogs;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to query prcess catalog by filter:" + filter +
                      ", and order filter:" + orderFilter,
                      e);
            throw new MFFoundationException("Unable to query prcess catalog by filter:" +
                                            filter + ", and order filter:" +
                                            orderFilter);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private static int TRUE = 1;
    private static int FALSE = 0;
    private static int PACKAGE = 1;
    private static int PROCESS = 2;
    private static int ACTIVITY = 3;

    public List getAuthItems(int type,
                             Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("try to get authorization list");
        }
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            String sql = " SELECT C_UUID,C_GROUP_NAME FROM  "+this.getSchema()+"MO_FLOW_SECURITY_GROUP " +
                    "WHERE C_AREA=? AND C_STATUS=1";
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setInt(1,
                        type);
            rset = stmt.executeQuery();
            List auths = new ArrayList();
            AuthItemInfo info = null;
            while (rset.next()) {
                info = new AuthItemInfo();
                info.setId(rset.getString(1));
                info.setName(rset.getString(2));
                auths.add(info);
            }
            return auths;
        } catch (SQLException e) {
            log.fatal("Unable to get authorization list",
                      e);
            throw new MFFoundationException("Unable to get authorization list");
        } catch (Exception ee) {
            log.fatal("Unable to get authorization list",
                      ee);
            throw new MFFoundationException("Unable to get authorization list");
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
