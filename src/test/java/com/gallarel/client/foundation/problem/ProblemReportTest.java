/*
 * The tests post problem-report and file actions through a logged-on WebSession against one web
 * engine. Uploads go to a new temporary directory, set as a system property before the engine
 * starts. The first test follows one report in order: it is saved, gets an attachment that is
 * listed and downloaded, appears in the list, is replied to, and is deleted along with its files.
 * The other tests check that same-named uploads on different forms keep separate content, and that
 * the report list leaves out other users' reports.
 */
package com.gallarel.client.foundation.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.client.foundation.WebSession;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.util.DataObjectHelper;
import com.gallarel.test.EngineTestSupport;

import commonj.sdo.DataObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.json.JSONArray;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A problem report with an attachment: reported, listed, replied to, downloaded and deleted. */
class ProblemReportTest {

    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Set before startWeb so the engine starts with it; every run writes its uploads to a
        // directory of its own.
        System.setProperty("matrix.fileUploadPath", Files.createTempDirectory("problem-files").toString());
        base = EngineTestSupport.startWeb();
    }

    @Test
    void reportWithAttachmentThenReplyDownloadAndDelete() throws Exception {
        WebSession browser = new WebSession(base);
        browser.logon("admin", "1234");
        // The response body is the new report's uuid; it is trimmed of surrounding whitespace and
        // then used as the attachment's form id.
        String uuid = browser.post("/foundation/problem_saveOrUpdateProblem.action", "title", "printer jams",
                "reportorName", "Administrator", "reportDate", "2026-12-17 09:30", "problemDesc", "every morning",
                "reportorEmail", "admin@localhost", "reportorTelephone", "100", "sysId", "BS").trim();

        byte[] content = "paper tray log".getBytes(StandardCharsets.UTF_8);
        // A multipart upload. uuid ties the file to the report, and fileFlag "report" is the same
        // flag the listing below filters on.
        browser.upload("/foundation/file_upLoadFile.action", "file", "tray.log", content, "uuid", uuid, "fileFlag", "report");
        JSONArray files = JSONArray.fromObject(browser.post("/foundation/file_findAllFile.action", "uuid", uuid, "fileFlag", "report"));
        assertEquals(1, files.size());
        // The stored name drops the extension: "tray.log" is listed as "tray".
        assertEquals("tray", files.getJSONObject(0).getString("fileName"));
        // The download is looked up by the file's own uuid, not the report's, and returns the
        // uploaded bytes as text.
        String download = browser.post("/foundation/file_fileDownLoad.action", "uuid", files.getJSONObject(0).getString("uuid"));
        assertEquals("paper tray log", download);

        String list = browser.post("/foundation/problem_findAllProblemReports.action");
        assertTrue(list.contains("printer jams"), list);

        // Posting with the report's uuid updates it, sending only the reply fields.
        browser.post("/foundation/problem_saveOrUpdateProblem.action", "uuid", uuid, "replyName", "Support",
                "replyDate", "2026-12-17 11:00", "replyContent", "tray replaced");
        DataService ds = (DataService) MFormContext.getService("DataService");
        DataObject problem = ds.load("com.gallarel.client.foundation.problem.model.Problem", uuid);
        // A reply sets replyStatus to 1. The time sent with replyDate is dropped, and only the day
        // is kept.
        assertEquals(1, problem.getInt("replyStatus"));
        assertEquals("2026-12-17", problem.getString("replyDate"));

        assertEquals("{'result':true}", browser.post("/foundation/problem_deleteProblemReport.action", "uuid", uuid));
        // Counts the file rows left under the deleted report's uuid.
        assertEquals(0L, ((Number) ds.queryValue("select count(*) from com.gallarel.client.foundation.problem.model.ProblemFiles where formUuid=?",
                new Object[] { uuid })).longValue(), "the attachments go with the report");
    }

    @Test
    void attachmentsOfTheSameNameKeepTheirOwnContent() throws Exception {
        WebSession browser = new WebSession(base);
        browser.logon("admin", "1234");
        // Both files share one name, and each one's content equals its form id, so every download
        // can be checked against its own form.
        for (String form : new String[] { "form-a", "form-b" }) {
            browser.upload("/foundation/file_upLoadFile.action", "file", "notes.txt", form.getBytes(StandardCharsets.UTF_8),
                    "uuid", form, "fileFlag", "report");
        }
        for (String form : new String[] { "form-a", "form-b" }) {
            // Each form has exactly one file here, so the first listed entry is its upload.
            String id = JSONArray.fromObject(browser.post("/foundation/file_findAllFile.action", "uuid", form, "fileFlag", "report"))
                    .getJSONObject(0).getString("uuid");
            assertEquals(form, browser.post("/foundation/file_fileDownLoad.action", "uuid", id));
        }
    }

    @Test
    void theReportListHoldsOnlyTheUsersOwnProblems() throws Exception {
        DataService ds = (DataService) MFormContext.getService("DataService");
        // Saved directly for reportor "someone" under the same system id "BS" that the admin's
        // report uses.
        DataObject other = DataObjectHelper.getDataObjectOfEntity("com.gallarel.client.foundation.problem.model.Problem");
        other.setString("title", "scanner offline");
        other.setString("reportorId", "someone");
        other.setString("reportorSysId", "BS");
        other.setInt("replyStatus", 0);
        ds.save(other);

        WebSession browser = new WebSession(base);
        browser.logon("admin", "1234");
        browser.post("/foundation/problem_saveOrUpdateProblem.action", "title", "monitor flickers", "reportorName", "Administrator",
                "reportDate", "2026-12-18 09:30", "problemDesc", "after lunch", "sysId", "BS");
        // With conditionType -1, the list must show the admin's own report and not the other
        // user's.
        String list = browser.post("/foundation/problem_findAllProblemReports.action", "conditionType", "-1");
        assertTrue(list.contains("monitor flickers") && !list.contains("scanner offline"), list);
    }
}
