/*
 * Five Problem rows for reportor "rules" are saved once before the tests, one per day, and the
 * fifth is titled "why?". One test checks that a page counts every matching row and begins at its
 * offset. The other checks that a "?" inside a quoted literal is not taken as a parameter marker,
 * and that text values come back in their mapped type.
 */
package com.gallarel.commonservice.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gallarel.api.util.Page;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.util.DataObjectHelper;
import com.gallarel.test.EngineTestSupport;

import commonj.sdo.DataObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of the queries the client's services write. */
class DataServiceTest {

    static final String PROBLEM = "com.gallarel.client.foundation.problem.model.Problem";

    static DataService ds;

    @BeforeAll
    static void start() throws Exception {
        EngineTestSupport.startWeb();
        ds = (DataService) MFormContext.getService("DataService");
        // Row i gets day i, so ordering by reportDate descending gives why?, problem 4, problem 3,
        // problem 2, problem 1.
        for (int i = 1; i <= 5; i++) {
            DataObject problem = DataObjectHelper.getDataObjectOfEntity(PROBLEM);
            problem.set("title", i == 5 ? "why?" : "problem " + i);
            problem.set("reportorId", "rules");
            // Set as text; the second test expects it to read back as the int 0.
            problem.set("replyStatus", "0");
            problem.set("reportDate", "2026-12-0" + i);
            ds.save(problem);
        }
    }

    @Test
    void pagesCountTheWholeQueryAndStartAtTheOffset() {
        // Page 2 with 2 rows per page skips why? and problem 4, so it starts at problem 3, while
        // the total still counts all 5 rows.
        Page page = ds.queryPage("from " + PROBLEM + " where reportorId=? order by o.reportDate desc", new Object[] { "rules" }, 2, 2);
        assertEquals(5, page.getTotalSize());
        assertEquals(2, page.getCurrentPageNumber());
        assertEquals("problem 3", ((DataObject) page.getDataList().get(0)).getString("title"));
    }

    @Test
    void aQuestionMarkInALiteralIsNoParameter() {
        // Only the unquoted "?" takes the one argument given.
        DataObject problem = (DataObject) ds.queryObject("from " + PROBLEM + " where title='why?' and reportorId=?", new Object[] { "rules" });
        assertEquals("2026-12-05", problem.getString("reportDate"));
        assertEquals(0, problem.getInt("replyStatus"), "text values are stored in the mapped type");
        assertNull(ds.queryObject("from " + PROBLEM + " where title='why?' and reportorId=?", new Object[] { "nobody" }));
    }
}
