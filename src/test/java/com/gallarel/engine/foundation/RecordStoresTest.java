/*
 * Each test opens its own JDBC connection to the jdbc.url system property, writes records through
 * one of the engine's stores, and reads them back to compare. EngineTestSupport.settings runs
 * before every test, ahead of any store lookup. The instance fields now and piid are fresh for
 * each test, because JUnit Jupiter by default creates a new instance per test method. Ids and user
 * names built from piid keep each test's rows apart from those of other tests and earlier runs.
 * The stores cover sessions, audit trail, comments, urgings and messages, calendars with holidays,
 * substitutes and their overlap checks, rules and catalog indexes.
 */
package com.gallarel.engine.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.calendar.BusinessCalendar;
import com.gallarel.api.calendar.HolidayRange;
import com.gallarel.api.identity.BasicMFRole;
import com.gallarel.api.identity.MFRole;
import com.gallarel.api.instance.assistant.CommentInfo;
import com.gallarel.api.instance.assistant.CommentInfoVO;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.instance.assistant.UrgencyInfoVO;
import com.gallarel.api.instance.assistant.UrgencyTargetType;
import com.gallarel.api.substitute.ScopeType;
import com.gallarel.api.substitute.SubstituteItem;
import com.gallarel.api.substitute.SubstituteType;
import com.gallarel.api.substitute.SubstituteView;
import com.gallarel.engine.foundation.assistant.AssistantDAO;
import com.gallarel.engine.foundation.assistant.AssistantStore;
import com.gallarel.engine.foundation.audittrail.AuditTrailDAO;
import com.gallarel.engine.foundation.calendar.CalendarDAO;
import com.gallarel.engine.foundation.calendar.db.CalendarStore;
import com.gallarel.engine.foundation.domain.AuditTrailVO;
import com.gallarel.engine.foundation.domain.BusinessCalendarVO;
import com.gallarel.engine.foundation.domain.MessageInfoVO;
import com.gallarel.engine.foundation.domain.ProcessCatalog;
import com.gallarel.engine.foundation.domain.Rule;
import com.gallarel.engine.foundation.domain.RuleItem;
import com.gallarel.engine.foundation.domain.SessionVO;
import com.gallarel.engine.foundation.processtmpl.IProcessTmplStore;
import com.gallarel.engine.foundation.processtmpl.ProcessTmplDAO;
import com.gallarel.engine.foundation.rule.IRuleStore;
import com.gallarel.engine.foundation.rule.RuleDAO;
import com.gallarel.engine.foundation.session.SessionDAO;
import com.gallarel.engine.foundation.session.SessionStore;
import com.gallarel.engine.foundation.substitute.SubstituteDAO;
import com.gallarel.engine.foundation.substitute.SubstituteStore;
import com.gallarel.test.EngineTestSupport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sessions, audit trail, comments / urgings / messages, calendars, substitutes and rules: stored and read back. */
class RecordStoresTest {

    /**
     * Rounding down to whole seconds drops the milliseconds: 1234567 ms becomes 1234000. The value
     * can then equal what is read back even where storage keeps no milliseconds, which the session
     * start date relies on.
     */
    private final Timestamp now = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    /**
     * Random for each test instance, so the WHERE clauses built from it only match rows that test
     * wrote.
     */
    private final String piid = UUID.randomUUID().toString();

    @BeforeEach
    void settings() throws Exception {
        EngineTestSupport.settings();
    }

    private static Connection connect() throws Exception {
        // The caller owns the connection; every test closes it with try-with-resources.
        return DriverManager.getConnection(System.getProperty("jdbc.url"), "workflow", "workflow");
    }

    @Test
    void sessions() throws Exception {
        try (Connection conn = connect()) {
            SessionStore store = SessionDAO.getSessionStore();
            SessionVO s = new SessionVO();
            s.setUserId("admin");
            s.setUserName("Administrator");
            s.setOrgId("d001");
            s.setStartDate(now);
            // The session expires 3600000 ms, one hour, after it starts.
            s.setExpiredDate(new Timestamp(now.getTime() + 3600000));
            s.setDepIds(Arrays.asList("d001"));
            // Two roles: r1 has no department limit, and r2 is limited to d001.
            BasicMFRole unlimited = new BasicMFRole();
            unlimited.setRoleId("r1");
            unlimited.setUnLimitedFlag(true);
            BasicMFRole limited = new BasicMFRole();
            limited.setRoleId("r2");
            limited.setLimitDepId("d001");
            s.setRoles(Arrays.asList(unlimited, limited));
            // The store assigns the session id, which is then read from the returned value.
            String id = store.createSession(s, conn).getSessionId();
            SessionVO read = store.getSession(id, conn);
            assertEquals("admin", read.getUserId());
            assertEquals(now, read.getStartDate());
            assertEquals(Arrays.asList("d001"), read.getDepIds());
            // Roles come back in the order they were set: r1 first, then r2.
            MFRole r1 = (MFRole) read.getRoles().get(0);
            MFRole r2 = (MFRole) read.getRoles().get(1);
            assertEquals("r1", r1.getRoleId());
            assertTrue(r1.isUnLimited());
            assertEquals("d001", r2.getLimitDepId());
            assertFalse(r2.isUnLimited());
            // An unknown id throws MFFoundationException instead of returning null.
            assertThrows(MFFoundationException.class, () -> store.getSession("wf-no-such-session", conn));
            // Runs only if every assertion passed; an earlier failure leaves the session row in
            // place.
            store.deleteSession(id, conn);
        }
    }

    @Test
    void auditTrail() throws Exception {
        try (Connection conn = connect()) {
            AuditTrailVO a = new AuditTrailVO();
            a.setPiid(piid);
            a.setAiid("ai-1");
            a.setActivityName("Approve");
            a.setProcessName("Leave request");
            a.setCommand("CompleteTask");
            a.setCommandParameters("taskId=t1");
            a.setOperatorId("admin");
            a.setOperatorName("Administrator");
            a.setOperateDate(now);
            AuditTrailDAO.getAuditTrailStore().createAuditTrail(a, conn);
            // The piid is new, so exactly the one entry just written is found.
            List audits = AuditTrailDAO.getAuditTrailStore().getAuditsOfProcess(piid, conn);
            assertEquals(1, audits.size());
            AuditTrailVO read = (AuditTrailVO) audits.get(0);
            assertEquals("CompleteTask", read.getCommand());
            assertEquals("Administrator", AuditTrailDAO.getAuditTrailStore().getAuditById(read.getAuditId(), conn).getOperatorName());
            // an activity with two entries: the trail of its process is listed
            a.setAiid(piid);
            // The same object is written twice and each write adds a row, so the process now has 3
            // entries: one for ai-1 and two under the piid.
            AuditTrailDAO.getAuditTrailStore().createAuditTrail(a, conn);
            AuditTrailDAO.getAuditTrailStore().createAuditTrail(a, conn);
            assertEquals(3, AuditTrailDAO.getAuditTrailStore().getAuditsOfProcessByActInsId(piid, conn).size());
        }
    }

    @Test
    void commentsUrgingsAndMessages() throws Exception {
        try (Connection conn = connect()) {
            AssistantStore store = AssistantDAO.getAssistantStore();
            CommentInfoVO c = new CommentInfoVO();
            c.setPiid(piid);
            c.setAiid("ai-1");
            c.setUserId("admin");
            c.setUserName("Administrator");
            c.setSubject("Opinion");
            c.setContent("Agreed");
            c.setCreatedDate(now);
            c.setLastUpdateDate(now);
            c.setSubmitFlag(true);
            store.createCommentInfo(c, conn);
            // The filter is an SQL fragment with the piid pasted in.
            List comments = store.queryCommentInfos("PIID = '" + piid + "'", null, conn);
            assertEquals(1, comments.size());
            CommentInfo comment = (CommentInfo) comments.get(0);
            assertEquals("Agreed", comment.getContent());
            assertEquals("Agreed", store.getCommentInfoById(comment.getId(), conn).getContent());

            UrgencyInfoVO u = new UrgencyInfoVO();
            u.setPiid(piid);
            u.setAiid("ai-1");
            u.setUserId("admin");
            u.setTitle("Hurry");
            u.setContent("Please finish today");
            u.setLevelValue(2);
            // The target type is built from its numeric value 1; the level value 2 is checked as
            // read back.
            u.setTargetType(UrgencyTargetType.valueToType(1));
            u.setCreatedDate(now);
            u.setLastUpdateDate(now);
            store.createUrgencyInfo(u, conn);
            UrgencyInfo urging = (UrgencyInfo) store.queryUrgencyInfos("PIID = '" + piid + "'", null, conn).get(0);
            assertEquals("Hurry", urging.getTitle());
            assertEquals(2, urging.getLevelValue());

            // Unique to this test, so the count below only sees this one message.
            String user = "m-" + piid;
            MessageInfoVO m = new MessageInfoVO();
            m.setUserId(user);
            m.setSubject("New task");
            m.setContent("A task waits for you");
            m.setCreatedDate(now);
            store.createMessageInfo(m, conn);
            // The new message counts as unread: one row with IS_READED = 0.
            assertEquals(1, store.getMessageInfosCount("USER_ID = '" + user + "' AND IS_READED = 0", conn));
            // Fully qualified, because MessageInfo is not imported.
            assertEquals("New task", ((com.gallarel.api.instance.assistant.MessageInfo)
                    store.queryMessageInfos("USER_ID = '" + user + "'", null, conn).get(0)).getSubject());
        }
    }

    @Test
    void calendars() throws Exception {
        try (Connection conn = connect()) {
            CalendarStore store = CalendarDAO.getCalendarStore();
            String id = UUID.randomUUID().toString();
            BusinessCalendarVO cal = new BusinessCalendarVO();
            cal.setCalendarId(id);
            cal.setCalendarName("cal-" + id);
            cal.setDescription("Office hours");
            // Here the last update takes a long in milliseconds, unlike the Timestamp setters
            // elsewhere.
            cal.setLastUpdateDate(now.getTime());
            store.createCalendar(cal, conn);
            HolidayRange holiday = new HolidayRange();
            holiday.setCalendarId(id);
            holiday.setFromDate("2026-10-01");
            holiday.setToDate("2026-10-07");
            store.createHolidayRange(holiday, conn);
            assertTrue(store.checkCalendarIsExist(id, conn));
            assertEquals("Office hours", store.getCalendarBasicInfo(id, conn).getDescription());
            // The holiday runs from the 1st to the 7th. A window from the 5th to the 10th overlaps
            // it and finds 1; windows wholly after or wholly before find 0, so overlap is what is
            // counted, not containment.
            assertEquals(1, store.getHolidayRangesByTime(id, "2026-10-05", "2026-10-10", conn).size());
            assertEquals(0, store.getHolidayRangesByTime(id, "2026-11-01", "2026-11-30", conn).size());
            assertEquals(0, store.getHolidayRangesByTime(id, "2026-09-01", "2026-09-30", conn).size());
            List holidays = store.getHolidayRangesOfCalendar(id, conn);
            assertEquals("2026-10-01", ((HolidayRange) holidays.get(0)).getFromDate());
            // Loaded by both id and name; the returned calendar keeps the id.
            BusinessCalendar full = store.getCalendar(id, "cal-" + id, conn);
            assertEquals(id, full.getCalendarId());
        }
    }

    @Test
    void substitutes() throws Exception {
        try (Connection conn = connect()) {
            SubstituteStore store = SubstituteDAO.getSubstituteStore();
            String user = "s-" + piid;
            SubstituteItem item = new SubstituteItem();
            item.setUserId(user);
            item.setScopeType(ScopeType.valueToType(1));
            item.setSubstituteType(SubstituteType.valueToType(1));
            item.setProcessName("Leave request");
            item.setSubstitutorId("admin");
            item.setValidFromDate(now);
            // Valid for 86400000 ms, one day, from now.
            item.setValidToDate(new Timestamp(now.getTime() + 86400000L));
            item.setLastModifiedDate(now);
            store.createSubstituteItem(item, conn);
            List items = store.querySubstituteItems("USER_ID = '" + user + "'", null, conn);
            assertEquals(1, items.size());
            SubstituteItem read = (SubstituteItem) items.get(0);
            assertEquals("admin", read.getSubstitutorId());
            assertEquals("Leave request", store.getSubstituteItem(read.getId(), conn).getProcessName());
        }
    }

    @Test
    void substitutePeriodsOverlapAndViewsMerge() throws Exception {
        try (Connection conn = connect()) {
            SubstituteStore store = SubstituteDAO.getSubstituteStore();
            String user = "o-" + piid;
            long day = 86400000L;
            // Item 1 has scope 1, no process, runs from one to two days after now, and is held by
            // u2. Item 2 has scope 2 for this piid's process, an open start, ends five days after
            // now, and is held by u3.
            store.createSubstituteItem(substitute(user, 1, null, at(day), at(2 * day), "u2"), conn);
            store.createSubstituteItem(substitute(user, 2, "pd-" + piid, null, at(5 * day), "u3"), conn);
            // an existing period lying inside the new one, or an open start running past its end
            assertFalse(store.checkItemAvailable(null, 1, 1, user, null, null, now, at(3 * day), conn));
            assertFalse(store.checkItemAvailable(null, 1, 2, user, "pd-" + piid, null, at(day), at(2 * day), conn));
            // The window from two to three days after now only touches item 1's end, and it is
            // accepted.
            assertTrue(store.checkItemAvailable(null, 1, 1, user, null, null, at(2 * day), at(3 * day), conn));

            // A third scope 1 item for the same user, with no dates at all, held by u2.
            store.createSubstituteItem(substitute(user, 1, null, null, null, "u2"), conn);
            // A distinct String object equal to user. The IdentityHashMap returned below matches
            // keys by reference, so the lookup must use this same object that went into the set.
            String id = new String(user);
            IdentityHashMap views = store.getAllSubstituteViewOfActivity(SubstituteType.NORMAL,
                    new HashSet(Arrays.asList(id)), "pd-" + piid, "a1", conn);
            // One view for the one user: u2 as the general substitutor and u3 for this process.
            assertEquals(1, views.size());
            SubstituteView view = (SubstituteView) views.get(id);
            assertEquals("u2", view.getSubstitutor());
            assertEquals("u3", view.getProcSubstituteItem("pd-" + piid).getSubstitutor());
        }
    }

    private Timestamp at(long later) {
        // A time later than now by the given number of milliseconds.
        return new Timestamp(now.getTime() + later);
    }

    /**
     * Builds a NORMAL substitute; a null pdid or date is passed through unchanged, as the open
     * start and end above use.
     */
    private static SubstituteItem substitute(String user, int scope, String pdid, Timestamp from, Timestamp to, String by) {
        SubstituteItem item = new SubstituteItem();
        item.setUserId(user);
        item.setScopeType(ScopeType.valueToType(scope));
        item.setSubstituteType(SubstituteType.NORMAL);
        item.setPdid(pdid);
        item.setSubstitutorId(by);
        item.setValidFromDate(from);
        item.setValidToDate(to);
        return item;
    }

    @Test
    void rules() throws Exception {
        try (Connection conn = connect()) {
            IRuleStore store = RuleDAO.getIRuleStore();
            Rule rule = new Rule();
            rule.setId(UUID.randomUUID().toString());
            rule.setName("amount check");
            rule.setProcessId("pd-" + piid);
            rule.setType(Rule.EXPRESSION);
            rule.setValue("amount > 100");
            store.createRule(rule, conn);
            assertEquals("amount > 100", store.getRuleById(rule.getId(), conn).getValue());
            // A name is taken within a process, but the check skips the rule whose id is passed,
            // so a rule does not clash with itself when edited.
            assertTrue(store.isExistRule("amount check", "pd-" + piid, null, conn));
            assertFalse(store.isExistRule("amount check", "pd-" + piid, rule.getId(), conn));
            RuleItem item = new RuleItem();
            item.setItemId(UUID.randomUUID().toString());
            item.setRuleId(rule.getId());
            item.setCondition("amount > 100");
            item.setResult(true);
            store.createRuleItem(item, conn);
            List items = store.getRuleItemsByRuleId(rule.getId(), conn);
            assertEquals("amount > 100", ((RuleItem) items.get(0)).getCondition());
            // One rule of type EXPRESSION is stored for this piid's process.
            assertEquals(1, store.getRulesByPDIDAndRuleType("pd-" + piid, Rule.EXPRESSION, conn).size());
        }
    }

    @Test
    void nextIndexOfACatalogFollowsItsLastChild() throws Exception {
        try (Connection conn = connect()) {
            IProcessTmplStore store = ProcessTmplDAO.getIProcessTmplStore();
            String catalog = "cat-" + piid;
            // All three nodes are type 1. The catalog sits under a root made from piid, and the
            // other two nodes sit under the catalog.
            for (String id : new String[] { catalog, "a-" + piid, "b-" + piid }) {
                ProcessCatalog node = new ProcessCatalog();
                node.setId(id);
                node.setName(id);
                node.setType(1);
                node.setParentId(id.equals(catalog) ? "root-" + piid : catalog);
                store.createProcessTmpl(node, conn);
            }
            // the catalog itself is the first under its parent, its children take 1 and 2
            assertEquals(3, store.getNewProcessTmplIndex(catalog, conn));
        }
    }
}
