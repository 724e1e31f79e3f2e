package com.gallarel.template.storage.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.template.object.BasicCondition;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.WFTmplException;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.ace.ConditionType;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivityAssignment;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.transition.TransitionReference;
import com.gallarel.template.storage.xml.BasicXPDLParserTest;
import com.gallarel.test.EngineTestSupport;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PackageTemplateStoreTest {

    /** A connection with the data source's settings (jdbc.properties, overridden by system properties). */
    static Connection connect() throws Exception {
        Properties jdbc = new Properties();
        try (InputStream in = PackageTemplateStoreTest.class.getResourceAsStream("/jdbc.properties")) {
            jdbc.load(in);
        }
        return DriverManager.getConnection(System.getProperty("jdbc.url", jdbc.getProperty("jdbc.url")),
                System.getProperty("jdbc.username", jdbc.getProperty("jdbc.username")),
                System.getProperty("jdbc.password", jdbc.getProperty("jdbc.password")));
    }

    @Test
    void uploadedPackageDownloadsWithItsProcessesActivitiesAndTransitions() throws Exception {
        EngineTestSupport.settings();
        WorkflowPackage pkg = BasicXPDLParserTest.parseLeave();
        List<String> expected = BasicXPDLParserTest.outline(pkg);

        try (Connection conn = connect()) {
            conn.setAutoCommit(false);
            PackageTemplateStore store = StoreFactory.getTemplateStore();
            String pkgTid = store.uploadTemplate(false, pkg, "admin", conn);
            assertNotNull(pkgTid);

            WorkflowPackage back = store.DownloadTemplate(pkgTid, conn);
            // activities come back in database order, the other lists in upload order
            List<String> actual = BasicXPDLParserTest.outline(back);
            List<String> sortedExpected = new ArrayList<>(expected);
            sortedExpected.sort(null);
            actual.sort(null);
            assertEquals(sortedExpected, actual);

            WorkflowProcess process = back.getWorkflowProcess("leave");
            assertEquals(pkgTid, process.getPTID());
            Activity approve = process.getActivity("approve");
            List<String> refs = new ArrayList<>();
            for (Iterator it = approve.getTransitionRestriction().getSplit().getTransitionReferences().iterator(); it.hasNext();)
                refs.add(((TransitionReference) it.next()).getDID());
            refs.sort(null);
            assertEquals(List.of("no", "ok"), refs);
            conn.rollback();
        }
    }

    @Test
    void unknownPackageIsNotDownloaded() throws Exception {
        EngineTestSupport.settings();
        try (Connection conn = connect()) {
            WFTmplException e = assertThrows(WFTmplException.class,
                    () -> StoreFactory.getTemplateStore().DownloadTemplate("no-such-package", conn));
            assertTrue(e.getMessage().contains("no-such-package"), e.getMessage());
        }
    }

    @Test
    void activityFlagAndAssignmentConditionTypeSurviveUploadAndDownload() throws Exception {
        EngineTestSupport.settings();
        WorkflowPackage pkg = BasicXPDLParserTest.parseLeave();
        Activity approve = pkg.getWorkflowProcess("leave").getActivity("approve");
        approve.setReleContainerDeadlineFlag(true);
        Condition condition = new BasicCondition();
        condition.setValue("days > 3");
        condition.setType(ConditionType.EXPRESSION);
        ((ActivityAssignment) approve.getAssignWorkers().get(0)).setCondition(condition);

        try (Connection conn = connect()) {
            conn.setAutoCommit(false);
            PackageTemplateStore store = StoreFactory.getTemplateStore();
            WorkflowPackage back = store.DownloadTemplate(store.uploadTemplate(false, pkg, "admin", conn), conn);
            Activity approveBack = back.getWorkflowProcess("leave").getActivity("approve");
            assertTrue(approveBack.isReleContainerDeadline());
            assertSame(ConditionType.EXPRESSION,
                    ((ActivityAssignment) approveBack.getAssignWorkers().get(0)).getCondition().getType());
            conn.rollback();
        }
    }

    @Test
    void dataFieldInitialValueSurvivesUploadAndDownload() throws Exception {
        EngineTestSupport.settings();
        WorkflowPackage pkg = BasicXPDLParserTest.parseLeave();
        pkg.getWorkflowProcess("leave").getDataField("days").setInitialValue("2");

        try (Connection conn = connect()) {
            conn.setAutoCommit(false);
            PackageTemplateStore store = StoreFactory.getTemplateStore();
            WorkflowPackage back = store.DownloadTemplate(store.uploadTemplate(false, pkg, "admin", conn), conn);
            assertEquals("2", back.getWorkflowProcess("leave").getDataField("days").getInitialValue());
            conn.rollback();
        }
    }
}
