package com.gallarel.app;

import java.io.InputStream;
import java.util.Properties;

/**
 * Application switches read once from mapp.properties on the classpath: tenant.enable and
 * group.enable (multi-tenant and multi-organisation filters of the stores). A missing file or key
 * means off.
 */
public class MAppProperties {

    private static MAppProperties instance;

    private final boolean tenantEnable;

    private final boolean groupEnable;

    private MAppProperties() {
        Properties props = new Properties();
        InputStream in = MAppProperties.class.getClassLoader().getResourceAsStream("mapp.properties");
        if (in != null) {
            try {
                props.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
        tenantEnable = Boolean.parseBoolean(props.getProperty("tenant.enable", "false").trim());
        groupEnable = Boolean.parseBoolean(props.getProperty("group.enable", "false").trim());
    }

    public static synchronized MAppProperties getInstance() {
        if (instance == null) {
            instance = new MAppProperties();
        }
        return instance;
    }

    public boolean isTenantEnable() {
        return tenantEnable;
    }

    public boolean isGroupEnable() {
        return groupEnable;
    }
}
