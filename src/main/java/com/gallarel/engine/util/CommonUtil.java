package com.gallarel.engine.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.gallarel.api.identity.MFRole;
import com.gallarel.api.identity.MFUser;

/**
 * Small helpers shared by the engine: empty checks, plain text replacement and the access
 * criteria of the instance stores.
 * <p>
 * The criteria and {@link #setUserParameters(MFUser, PreparedStatement, int)} go together: the
 * criteria holds one placeholder for the user id, one per department, one per unlimited role and
 * two (department, role) per position, in that order; setUserParameters binds the user's id,
 * total department ids, role ids and positions in the same order.
 */
public class CommonUtil {

    /**
     * True for null, a blank string, an empty collection, map or array.
     */
    public static boolean isNullOrEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return false;
    }

    public static boolean notNullOrEmpty(Object value) {
        return !isNullOrEmpty(value);
    }

    /**
     * Replaces every occurrence of find in source by replacement, as plain text. A null source
     * gives null; a null or empty find leaves the source as it is; a null replacement counts as
     * empty.
     */
    public static String replace(String source, String find, String replacement) {
        if (source == null || find == null || find.length() == 0) {
            return source;
        }
        return source.replace(find, replacement == null ? "" : replacement);
    }

    /**
     * Access criteria on a table with USER_ID, DEP_ID and ROLE_ID columns (tasks): the row is the
     * user's own, or belongs to one of the departments with no role, to one of the unlimited roles
     * with no department, or to a department and role of one of the positions.
     */
    public static String generateCriteria(String userId, List depIds, List roleIds, List positions) {
        return criteria(depIds, roleIds, positions, " ROLE_ID IS NULL AND", " DEP_ID IS NULL AND", "");
    }

    /**
     * Access criteria on the administrator table (USER_ID, IS_SET_DEP, DEP_ID, IS_SET_ROLE,
     * ROLE_ID): the same rules as {@link #generateCriteria}, told by the two flags.
     */
    public static String generateCriteria2(String userId, List depIds, List roleIds, List positions) {
        return criteria(depIds, roleIds, positions, " IS_SET_DEP = 1 AND IS_SET_ROLE = 0 AND",
                " IS_SET_ROLE = 1 AND IS_SET_DEP = 0 AND", " IS_SET_DEP = 1 AND IS_SET_ROLE = 1 AND");
    }

    /** the user's own rows, then each kind of grant told by its condition, in setUserParameters' order */
    private static String criteria(List depIds, List roleIds, List positions, String depOnly, String roleOnly,
            String position) {
        StringBuffer sql = new StringBuffer();
        sql.append(" ( USER_ID = ? ");
        if (notNullOrEmpty(depIds)) {
            sql.append(" OR (").append(depOnly).append(" DEP_ID IN (").append(placeholders(depIds.size())).append(") ) ");
        }
        if (notNullOrEmpty(roleIds)) {
            sql.append(" OR (").append(roleOnly).append(" ROLE_ID IN (").append(placeholders(roleIds.size())).append(") ) ");
        }
        if (positions != null) {
            for (int i = 0; i < positions.size(); i++) {
                sql.append(" OR (").append(position).append(" DEP_ID = ? AND ROLE_ID = ? ) ");
            }
        }
        sql.append(" ) ");
        return sql.toString();
    }

    /**
     * Binds the values of the criteria from index i + 1 on and returns the last index bound.
     */
    public static int setUserParameters(MFUser user, PreparedStatement stmt, int i) throws SQLException {
        stmt.setString(++i, user.getUserId());
        List depIds = user.getTotalDepIds();
        if (depIds != null) {
            for (Iterator it = depIds.iterator(); it.hasNext();) {
                stmt.setString(++i, (String) it.next());
            }
        }
        List roleIds = user.getRoleIds();
        if (roleIds != null) {
            for (Iterator it = roleIds.iterator(); it.hasNext();) {
                stmt.setString(++i, (String) it.next());
            }
        }
        List positions = user.getPositions();
        if (positions != null) {
            for (Iterator it = positions.iterator(); it.hasNext();) {
                MFRole role = (MFRole) it.next();
                stmt.setString(++i, role.getLimitDepId());
                stmt.setString(++i, role.getRoleId());
            }
        }
        return i;
    }

    private static String placeholders(int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }
}
