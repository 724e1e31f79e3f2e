/*
 * The tests drive the portal and part actions through a logged-on WebSession against one web
 * engine, then read the stored entities back through a shared DataService to check each outcome.
 * The first test is one ordered chain: each step reuses the ids and state left by the step before
 * it. Parts are saved, portals are created and edited, parts are placed and authorised, the portal
 * is previewed, a part is deleted, two portals swap their order and a portal is deleted. The other
 * tests cover filtering parts by title and PortalConverterHelper's row layout, an owner-only edit
 * rule for a type 2 portal, and a plate id that contains a single quote.
 */
package com.gallarel.client.foundation.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.client.foundation.WebSession;
import com.gallarel.client.foundation.portal.model.PortalConverterHelper;
import com.gallarel.client.foundation.portal.model.PortletInfo;
import com.gallarel.client.foundation.portal.model.RowPortletDisplayModel;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.engine.service.ServiceProcesses;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.util.DataObjectHelper;
import com.gallarel.test.EngineTestSupport;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Portals and parts as the administrator's browser creates, edits, fills, authorises, previews, moves and deletes them. */
class PortalTest {

    /**
     * Entity name used both in the HQL "from" clauses and as the type passed to ds.load.
     */
    static final String PORTAL = "com.gallarel.client.foundation.portal.model.Portal";

    /**
     * Set once by start and read by every test, so no test can run before start has filled it.
     */
    static String base;
    static DataService ds;

    @BeforeAll
    static void start() throws Exception {
        // The returned string is the address every WebSession in this class is built from.
        base = EngineTestSupport.startWeb();
        // Looked up once and reused by every test to read back what the actions stored.
        ds = (DataService) MFormContext.getService("DataService");
    }

    /**
     * Finds a portal's uuid by its exact title. When no row matches, queryObject returns null and
     * the getString call throws NullPointerException, so callers must pass a title that was saved.
     */
    private static String portalId(String title) {
        return ((DataObject) ds.queryObject("from " + PORTAL + " where title=?", new Object[] { title })).getString("uuid");
    }

    @Test
    void partsOnAPortalThenPreviewMoveAndDelete() throws Exception {
        // Each test logs on with a session of its own, so cookies are not shared between tests.
        WebSession browser = new WebSession(base);
        browser.logon("admin", "1234");

        // Alternating name/value pairs for post. There is no uuid entry, so each save of this
        // array asks for a new part.
        String[] part = { "title", "News", "urlValue", "/news", "more", "/news/all", "width", "300", "height", "200",
                "rows", "1", "cols", "1", "status", "0" };
        // The first save answers flag true. Saving the same title again still answers result true
        // but flag false, so part titles must be unique.
        assertEquals("{'result':true,'flag':true}", browser.post("/foundation/parts_saveParts.action", part));
        assertEquals("{'result':true,'flag':false}", browser.post("/foundation/parts_saveParts.action", part), "title taken");
        // The save response carries no id, so the uuid is read back by the title that was just
        // saved.
        String partId = ((DataObject) ds.queryObject("from com.gallarel.client.foundation.portal.model.Parts where title='News'", null)).getString("uuid");

        // An empty uuid makes each save a new portal: type 1, layout 2, no department.
        for (String title : new String[] { "Office", "Office 2" }) {
            browser.post("/foundation/portal_savePortal.action", "uuid", "", "title", title, "type", "1", "layout", "2",
                    "status", "0", "depId", "");
        }
        // The rows value is a JSON string, so the check is a substring match on the quoted title.
        JSONObject list = JSONObject.fromObject(browser.post("/foundation/portal_h5FindAllPortal.action", "type", "1"));
        assertTrue(list.getString("rows").contains("\"title\":\"Office 2\""), list.toString());
        // The HQL uses title=, an exact match, so "Office" does not pick up "Office 2".
        String office = portalId("Office");
        String office2 = portalId("Office 2");

        // Posting an existing uuid updates that portal in place. Both the title and the layout
        // (from 2 to 3) are asserted on the next two lines.
        browser.post("/foundation/portal_savePortal.action", "uuid", office, "title", "Front office", "type", "1", "layout", "3",
                "status", "0", "depId", "");
        assertEquals("Front office", ds.load(PORTAL, office).getString("title"));
        assertEquals(3, ds.load(PORTAL, office).getInt("layout"));
        // Saving with the part's uuid rewrites urlValue on the same row. The preview later expects
        // this new url.
        browser.post("/foundation/parts_saveParts.action", "uuid", partId, "title", "News", "urlValue", "/news/today",
                "more", "/news/all", "width", "300", "height", "200", "rows", "1", "cols", "1", "status", "0");
        assertEquals("/news/today", ds.load("com.gallarel.client.foundation.portal.model.Parts", partId).getString("urlValue"));

        // The shared array is changed in place, so any later use of part posts the title "Mail".
        part[1] = "Mail";
        browser.post("/foundation/parts_saveParts.action", part);
        String mailId = ((DataObject) ds.queryObject("from com.gallarel.client.foundation.portal.model.Parts where title='Mail'", null)).getString("uuid");
        // Each entry places one part on the portal, with its size, spans and position: index 0 for
        // News, index 1 for Mail.
        JSONArray parts = new JSONArray();
        parts.add(JSONObject.fromObject("{'partId':'" + partId + "','width':'300','height':'200','rows':'1','cols':'2','index':'0'}"));
        parts.add(JSONObject.fromObject("{'partId':'" + mailId + "','width':'300','height':'200','rows':'1','cols':'2','index':'1'}"));
        browser.post("/foundation/parts_saveSelectParts.action", "type", "1", "portalId", office, "data", parts.toString());
        // Two entries were sent, so two link rows are expected: one per selected part.
        assertEquals(2L, ((Number) ds.queryValue("select count(*) from com.gallarel.client.foundation.portal.model.PortalHasParts where portalId=?",
                new Object[] { office })).longValue(), "each selected part placed once");
        // Grants the portal to a role. portaluuid names the portal, and the answer is
        // {'message':true}.
        assertEquals("{'message':true}", browser.post("/foundation/portal_saveAuth.action", "data",
                "{'type':'3','roleName':'System Administrator','roleId':'SysAdmin','portaluuid':'" + office + "'}"));

        // The preview HTML must link News to the updated url, so the preview reads the part's
        // current row rather than an older value.
        String preview = browser.post("/foundation/portal_previewOfficePortal.action", "portalId", office);
        assertTrue(preview.contains("<a href=\"/news/today\">News</a>"), preview);

        // Deleting a part removes its row and also its link to the portal, which leaves only the
        // News link.
        browser.post("/foundation/parts_deleteParts.action", "uuid", mailId);
        assertNull(ds.load("com.gallarel.client.foundation.portal.model.Parts", mailId));
        assertEquals(1L, ((Number) ds.queryValue("select count(*) from com.gallarel.client.foundation.portal.model.PortalHasParts where portalId=?",
                new Object[] { office })).longValue(), "a deleted part leaves the portals");

        // Both indices are read before the move. Afterwards they must be swapped: if Office held 5
        // and Office 2 held 6, Office 2 ends with 5 and Office with 6.
        int index = ds.load(PORTAL, office).getInt("index");
        int index2 = ds.load(PORTAL, office2).getInt("index");
        browser.post("/foundation/portal_movePortalUp.action", "lastUuid", office, "nextUuid", office2);
        assertEquals(index, ds.load(PORTAL, office2).getInt("index"));
        assertEquals(index2, ds.load(PORTAL, office).getInt("index"));

        // Deleting the portal must also remove its authorisation rows and its part links; all
        // three are checked.
        browser.post("/foundation/portal_deletePortal.action", "portalId", office);
        assertNull(ds.load(PORTAL, office));
        assertEquals(0L, ((Number) ds.queryValue("select count(*) from com.gallarel.client.foundation.portal.model.PortalAuth where portaluuid=?",
                new Object[] { office })).longValue());
        assertEquals(0L, ((Number) ds.queryValue("select count(*) from com.gallarel.client.foundation.portal.model.PortalHasParts where portalId=?",
                new Object[] { office })).longValue());
    }

    @Test
    void partsAreFilteredByTitleAndLaidOutBelowABlock() throws Exception {
        WebSession browser = new WebSession(base);
        browser.logon("admin", "1234");
        // Both parts share a url, so only the title can tell them apart.
        for (String title : new String[] { "Weather", "Calendar" }) {
            browser.post("/foundation/parts_saveParts.action", "title", title, "urlValue", "/w", "more", "/w/all", "width", "300",
                    "height", "200", "rows", "1", "cols", "1", "status", "0");
        }
        // The title "Weath" matches Weather but not Calendar. An empty portalId is sent along with
        // the filter.
        String rows = JSONObject.fromObject(browser.post("/foundation/parts_h5FindAllParts.action", "portalId", "", "title", "Weath"))
                .getString("rows");
        assertTrue(rows.contains("Weather") && !rows.contains("Calendar"), rows);

        // a spans both columns of two rows; b and c share the next row, d the one after
        List<PortletInfo> infos = new ArrayList<PortletInfo>();
        // Four portlets with default spans; only a gets explicit spans below.
        for (String id : new String[] { "a", "b", "c", "d" }) {
            PortletInfo info = new PortletInfo();
            info.setPortletId(id);
            infos.add(info);
        }
        // a is two columns wide and two rows high in a grid of two columns.
        infos.get(0).setColSpan(2);
        infos.get(0).setRowSpan(2);
        // The 2 is the number of columns. a fills both columns, so row 0 holds a alone; b and c
        // fill the next row; d is left alone in the last, which gives 3 rows.
        List layout = new PortalConverterHelper().convertModel(infos, 2).getRowPortlets();
        assertEquals(3, layout.size());
        assertEquals("a", ((RowPortletDisplayModel) layout.get(0)).getPortletId());
        assertEquals(2, ((RowPortletDisplayModel) layout.get(1)).getColPortlets().size());
        assertEquals(1, ((RowPortletDisplayModel) layout.get(2)).getColPortlets().size());
    }

    @Test
    void anotherUsersPortalIsLeftAsItIs() throws Exception {
        // The returned service is not needed here; the call is made only for the users its comment
        // names.
        ServiceProcesses.logon("admin"); // makes the users u2 and u3
        // The portal is built and saved directly, bypassing the actions, so that it belongs to u2
        // with type 2.
        DataObject mine = DataObjectHelper.getDataObjectOfEntity(PORTAL);
        mine.setString("title", "Mine");
        mine.setInt("type", 2);
        mine.setString("userId", "u2");
        ds.save(mine);
        // The uuid is read after save, which is when the entity has one.
        String id = mine.getString("uuid");
        // A single link row for part p1 with width 300 is written by SQL, tied to the new portal
        // through the last column.
        ds.executeSql("insert into mf_portal_has_parts (M_UUID, M_PART_ID, M_WIDTH, M_HEIGHT, M_INDEX, M_ROW_NUM, M_COL_NUM, M_PORTAL_ID)"
                + " values ('h1', 'p1', '300', '200', 0, 1, 1, ?)", new Object[] { id }, null);
        // Read after each attempt to see whether the width changed.
        String width = "select M_WIDTH from mf_portal_has_parts where M_PORTAL_ID = ?";

        WebSession other = new WebSession(base);
        other.logon("u3", "1234");
        // The same edit is sent first by u3 and then by the owner u2, so only the user differs
        // between the two attempts.
        String[] edit = { "type", "2", "portalId", id, "partId", "p1", "width", "999", "height", "200", "rows", "1", "cols", "1" };
        // A user other than the owner gets result false, with the portal id echoed back.
        assertEquals("[{'result':false},{'portalId':'" + id + "'}]", other.post("/foundation/parts_editSelectParts.action", edit));
        assertEquals("[{'result':false},{'portalId':'" + id + "'}]",
                other.post("/foundation/parts_deleteSelectParts.action", "type", "2", "portalId", id, "partIds", "p1"));
        // Still 300, and the row is still found, so neither the refused edit nor the refused
        // delete touched the link.
        assertEquals("300", ds.querySqlValue(width, new Object[] { id }, null));

        WebSession owner = new WebSession(base);
        owner.logon("u2", "1234");
        // The owner's identical request succeeds, and the width becomes 999.
        assertEquals("[{'result':true},{'portalId':'" + id + "'}]", owner.post("/foundation/parts_editSelectParts.action", edit));
        assertEquals("999", ds.querySqlValue(width, new Object[] { id }, null));
    }

    @Test
    void plateWhoseIdHasAQuote() throws Exception {
        // Deploys the test processes under an admin session, so ServiceProcesses.PDID names a
        // deployed template.
        ServiceProcesses.deploy(ServiceProcesses.logon("admin"));
        // Sets the start-activity columns of that template row before a document template points
        // at it.
        ds.executeSql("update WF_TMPL_PROCESS set START_ACTIVITY_DID = 'start', START_ACTIVITY_TID = INITIAL_ACTIVITY_TID where PROCESS_DID = ?",
                new Object[] { ServiceProcesses.PDID }, null);
        // The doubled quote in the SQL literal stores a single quote in C_MBIZ_ID. The template
        // names form F1 and the deployed flow.
        ds.executeSql("insert into MO_DOC_TEMPLATE (C_UUID, C_MBIZ_ID, C_IS_CONTAIN_FORM, C_FORM_UUID, C_FLOW_UUID, C_WORD_TYPE)"
                + " values ('t1', 'Bob''s plate', 1, 'F1', ?, 0)", new Object[] { ServiceProcesses.PDID }, null);
        WebSession browser = new WebSession(base);
        browser.logon("admin", "1234");
        // The id is posted with its quote as is. The answer must begin with the form id and
        // process id taken from that template row.
        String answer = browser.post("/foundation/portal_getDefaultPlateAction.action", "plateId", "Bob's plate");
        assertTrue(answer.startsWith("{'formId':'F1','pdid':'Approval'"), answer);
    }
}
