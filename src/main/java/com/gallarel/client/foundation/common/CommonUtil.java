/*
 * Shared constants for the function and organisation modules, plus static helpers. The helpers
 * cover an admin check delegated to the form layer, password encryption and decryption through an
 * ICrypto class named in system properties, numeric conversion, an authority id for the org root,
 * and JSON string escaping. No method keeps state; each call reads configuration afresh.
 */
package com.gallarel.client.foundation.common;

import com.gallarel.api.security.ICrypto;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import java.math.BigDecimal;

public class CommonUtil {
    // 所有功能的根ID
    public static final String FUNCTION_ROOT = "root";
    // 所有组织的根ID
    public static final String ORG_ROOT = "root";
    // 系统管理员角色名称
    public static final String SYSTEM_ADMIN_ROLE = "SysAdmin";
    // 人员角色关联的默认部门ID
    public static final String USER_HAS_ROLE_DEP_DEFAULT_ID = "mf_root";
    // 容器类型默认值
    public static final int DEP_CONTAINER_TYPE_DEFAULT_VALUE = 0;
    // 单位类型
    public static final int DEP_TYPE_ORG = 1;
    // 部门类型
    public static final int DEP_TYPE_DEP = 2;
    // 用户默认密码
    public static final String USER_DEFAULT_PASSWORD = "1234";
    // portal map
    public static final String PORTAL_MAP = "matrix_portal_map";

    /**
     * 当前用户是否系统管理员
     * @return
     */
    public static boolean isSystemAdmin() {
        String test = null;
        // Delegates to the method of the same name in the form layer's CommonUtil; it is fully
        // qualified because that class shares this simple name.
        return com.gallarel.form.util.CommonUtil.isSystemAdmin();
    }

    /**
     * 将密码解密
     * @param value
     * @return
     */
    public static String decrypt(String value) {
        ICrypto crypTo = null;
        try {
            // The implementation class is looked up and instantiated by reflection on every call.
            // A missing, unloadable or non-ICrypto class, or a failure inside decrypt, all end in
            // the catch block.
            String passwordCRypTo = MFSystemProperties.getInstance().getPasswordCrypToImpl();
            crypTo = (ICrypto) Class.forName(passwordCRypTo).newInstance();
            value = crypTo.decrypt(value);
        } catch (Exception e) {
            // just keep the previous value
        }
        return value;
    }

    /**
     * 将明文加密
     * @param value
     * @return
     */
    public static String encrypt(String value) {
        ICrypto crypTo = null;
        try {
            String passwordCRypTo = MFSystemProperties.getInstance().getPasswordCrypToImpl();
            // Same reflective lookup as decrypt; newInstance needs the class to have an accessible
            // no-argument constructor.
            crypTo = (ICrypto) Class.forName(passwordCRypTo).newInstance();
            value = crypTo.encrypt(value);
        } catch (Exception e) {
            // just keep the previous value
        }
        return value;
    }

    public static int bigDecimalToInt(Object object) {
        int result;
        // A BigDecimal goes through toString and parseInt, so 7 gives 7 but 7.5 or 1E+3 throws
        // NumberFormatException. Any other object must be an Integer, and null throws
        // NullPointerException on unboxing.
        if (object instanceof BigDecimal) {
            result = Integer.parseInt(object.toString());
        } else {
            result = (Integer) object;
        }
        return result;
    }

    public static String getOrgRootAuthId(){
        // Joins the configured department root value with DEP_TYPE_DEP, so a root value R gives
        // R:2.
        return MFSystemProperties.getInstance().getDepRootValue()+":"+CommonUtil.DEP_TYPE_DEP;
    }

    /**
     * Escapes a value for a string of hand-built JSON; null stays null.
     */
    public static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
