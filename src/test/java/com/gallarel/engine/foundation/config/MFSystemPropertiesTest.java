/*
 * Checks the values that init() reads into the shared settings: database type, data source name,
 * organisation store, run mode, events, SMTP host and port, the SMS and RTX vendor classes, and
 * the organisation table mapping.
 */
package com.gallarel.engine.foundation.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.config.OrganizationStoreType;
import com.gallarel.api.config.RDBMSType;
import com.gallarel.api.config.RunModeType;
import com.gallarel.test.EngineTestSupport;

import org.junit.jupiter.api.Test;

/** init() reads matrix_config.xml and org_mapping.xml. */
class MFSystemPropertiesTest {

    @Test
    void readsTheShippedSettings() throws Exception {
        // EngineTestSupport.settings() returns the initialised MFSystemProperties, the same object
        // the other tests load before they use channels or stores.
        MFSystemProperties props = EngineTestSupport.settings();
        assertEquals(RDBMSType.MYSQL, props.getRDBMSType());
        assertEquals("workflowDS", props.getDSNaming());
        assertEquals(OrganizationStoreType.RDBMS, props.getOrganizationStoreType());
        assertEquals(RunModeType.PRODUCT, props.getRunModeType());
        assertTrue(props.isEventEnable());
        assertEquals("127.0.0.1", props.getSMTPHost());
        // The mail tests start their SMTP server on this port because they read it from these
        // settings.
        assertEquals(3025, props.getSMTPPort());
        assertEquals("com.gallarel.engine.foundation.channel.sms.SMSClient", props.getSMSVendorImpl());
        assertEquals("com.gallarel.engine.foundation.channel.rtx.RTXClient", props.getRTXVendorImpl());
        // the organisation mapping is read after the ORGANIZATION section
        assertEquals("MF_ORG_USER", props.getOrganizationTable().getUserTableName());
        assertEquals("root", props.getDepRootValue());
        // Comparing with "" also fails on null, so an absent schema must be read as an empty
        // string.
        assertEquals("", props.getSchema());
    }
}
