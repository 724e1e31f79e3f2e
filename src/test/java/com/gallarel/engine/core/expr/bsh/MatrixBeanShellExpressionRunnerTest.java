/*
 * The tests run BeanShell scripts either inside a process started by the engine or directly
 * through a runner built by ExpressionLanguageFactory. The first test writes departments and a
 * probe table through the workflow DataSource and starts process ExprScript with a proxy request
 * placed in SessionContextHelper. It then checks the variables, request and session attributes,
 * priorities, extended attribute and next task that the scripts produced. The other tests run
 * expressions against a context that has no session, or one holding the logged-on session id.
 * request and attribute build that proxy request, whose calls all read and write one caller-owned
 * map.
 */
package com.gallarel.engine.core.expr.bsh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.core.expr.ExprException;
import com.gallarel.engine.core.expr.ExpressionLanguageFactory;
import com.gallarel.engine.core.expr.IExpressionRunner;
import com.gallarel.engine.core.expr.IExpressionRunnerContext;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.BasicExecutor;
import com.gallarel.engine.service.helper.ExprProcesses;
import com.gallarel.extention.SessionContextHelper;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * The BeanShell runner: a server activity's script calls the workflow:, tools:, org: and db:
 * functions as the engine runs the instance; the next activity's performer comes from a script.
 */
public class MatrixBeanShellExpressionRunnerTest {

    @Test
    void serverActivityScriptCallsTheEnginesFunctions() throws Exception {
        MFExecutionService service = ExprProcesses.logon();
        // The connection, statement and prepared statement are closed in reverse order when the
        // block ends, before the process is started.
        try (Connection conn = ((DataSource) SpringAdapter.getBean("workflowDS")).getConnection();
                Statement st = conn.createStatement();
                PreparedStatement dep = conn.prepareStatement("INSERT INTO MF_ORG_DEP (DEP_ID, DEP_NAME, DEP_INDEX, PARENT_ID) VALUES (?, ?, 1, ?)")) {
            // Created if missing and emptied, so rows from an earlier run stay out of this one;
            // the test then expects "probes" to be "1".
            st.executeUpdate("CREATE TABLE IF NOT EXISTS EXPR_PROBE (PIID VARCHAR(64))");
            st.executeUpdate("DELETE FROM EXPR_PROBE");
            // Each pair is a department id and its parent, so expr_sub sits under expr_top, which
            // sits under d001. The id is also used as the name.
            String[][] deps = { { "expr_top", "d001" }, { "expr_sub", "expr_top" } };
            for (String[] d : deps) {
                dep.setString(1, d[0]);
                dep.setString(2, d[0]);
                dep.setString(3, d[1]);
                dep.executeUpdate();
            }
        }
        Map<String, Object> attributes = new HashMap<String, Object>();
        // The proxy request is in place only while the process starts. The finally block clears it
        // even when start throws, so later code on this thread does not see it.
        SessionContextHelper.setRequest(request(attributes));
        Map<String, Object> values = new HashMap<String, Object>();
        // The start variables: the test expects "note" to be "amount=7" and "parentDep" to be
        // expr_top, the parent of expr_sub.
        values.put("amount", 7);
        values.put("dep", "expr_sub");
        String piid;
        try {
            piid = ExprProcesses.start(service, "ExprScript", values);
        } finally {
            SessionContextHelper.setRequest(null);
        }
        ActivityInstance svc = null;
        // Keeps the last activity named "svc". If none is found, svc stays null and the assertion
        // on ids throws NullPointerException.
        for (Iterator it = service.getActivityInsesByProcInsId(piid).iterator(); it.hasNext();) {
            ActivityInstance act = (ActivityInstance) it.next();
            if ("svc".equals(act.getActivityName())) {
                svc = act;
            }
        }
        assertEquals("amount=7", service.getProcessInsVariable(piid, "note"));
        // Expected as the instance id and the svc activity's id joined by "/".
        assertEquals(piid + "/" + svc.getAiid(), service.getProcessInsVariable(piid, "ids"));
        assertEquals("req,ses,1,true,y", service.getProcessInsVariable(piid, "tools"));
        assertEquals("expr_top", service.getProcessInsVariable(piid, "parentDep"));
        assertEquals("1", service.getProcessInsVariable(piid, "probes"));
        // Written by the running scripts into the map: request attributes without a prefix,
        // session attributes under "session:".
        assertEquals("req", attributes.get("exprAttr"));
        assertEquals("ses", attributes.get("session:exprSession"));
        assertEquals(1, service.getProcessInsById(piid).getPriority());
        assertEquals("exA", service.getProcessInsById(piid).getExAttributes().getExAttributeA());
        assertEquals(1, service.getActivityInsById(svc.getAiid()).getPriority());
        List tasks = service.getTasksByProcessInsId(piid);
        // Exactly one task should remain, at activity "check", assigned to expr_u2.
        assertEquals(1, tasks.size());
        assertEquals("check", ((Task) tasks.get(0)).getActivityName());
        assertEquals("expr_u2", ((Task) tasks.get(0)).getUserId());
    }

    @Test
    void scriptErrorsAndLiterals() throws Exception {
        IExpressionRunner runner = new ExpressionLanguageFactory()
                .createExpressionRunner(ExpressionLanguageFactory.BEANSHELL_LANGUAGE);
        // Built without a session id, unlike the context in the third test.
        IExpressionRunnerContext context = new BasicExecutor().createExpressionRunnerContext(null);
        // a prefix inside a string literal is text, not a call
        assertEquals("tools:compare(1) b", runner.executeExpression(context,
                "\"tools:compare(1) \" + tools:getElementOfStr(\"a,b\", \",\", \"2\")"));
        // An unknown function fails the script with an ExprException whose message names the call.
        ExprException unknown = assertThrows(ExprException.class, () -> runner.doExecuteScript("tools:nosuch(1);", context));
        assertTrue(unknown.getMessage().contains("tools:nosuch"), unknown.getMessage());
        // compare given a single string fails inside the call, so the cause is a
        // FunctionCallException.
        ExprException badArgs = assertThrows(ExprException.class, () -> runner.doExecuteScript("tools:compare(\"a\");", context));
        assertTrue(badArgs.getCause() instanceof FunctionCallException, String.valueOf(badArgs.getCause()));
    }

    @Test
    void parentDepByLevelAndSqlErrors() throws Exception {
        MFExecutionService service = ExprProcesses.logon();
        try (Connection conn = ((DataSource) SpringAdapter.getBean("workflowDS")).getConnection();
                PreparedStatement dep = conn.prepareStatement("INSERT INTO MF_ORG_DEP (DEP_ID, DEP_NAME, DEP_INDEX, PARENT_ID) VALUES (?, ?, 1, ?)")) {
            // expr_lvl2 sits under expr_lvl1, which sits under d001.
            String[][] deps = { { "expr_lvl1", "d001" }, { "expr_lvl2", "expr_lvl1" } };
            for (String[] d : deps) {
                dep.setString(1, d[0]);
                dep.setString(2, d[0]);
                dep.setString(3, d[1]);
                dep.executeUpdate();
            }
        }
        IExpressionRunner runner = new ExpressionLanguageFactory()
                .createExpressionRunner(ExpressionLanguageFactory.BEANSHELL_LANGUAGE);
        BasicExecutor executor = new BasicExecutor();
        // The session id must be set before the context is created on the next line, so the org:
        // calls run with the logged-on session.
        executor.setSessionId(service.getSessionId());
        IExpressionRunnerContext context = executor.createExpressionRunnerContext(null);
        // With no level, the direct parent is returned; with level 2, the parent two steps up,
        // d001.
        assertEquals("expr_lvl1", runner.executeExpression(context, "org:getParentDepIdByLevel(\"expr_lvl2\")"));
        assertEquals("d001", runner.executeExpression(context, "org:getParentDepIdByLevel(\"expr_lvl2\", 2)"));
        // a failing statement is reported, not taken for done
        ExprException failed = assertThrows(ExprException.class,
                () -> runner.doExecuteScript("db:executeSql(\"insert into EXPR_NO_TABLE (PIID) values ('x')\");", context));
        // The table does not exist, so the failing insert is raised as an ExprException caused by
        // FunctionCallException.
        assertTrue(failed.getCause() instanceof FunctionCallException, String.valueOf(failed.getCause()));
    }

    /** A request (and its session) keeping attributes in the map; session ones under "session:". */
    public static HttpServletRequest request(Map<String, Object> attributes) {
        // Every HttpSession method goes to attribute with the "session:" prefix; methods other
        // than the three attribute calls return null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class[] { HttpSession.class }, (p, m, a) -> attribute(attributes, "session:", m.getName(), a));
        // Any getSession overload returns the session proxy; every other request method goes to
        // attribute with no prefix.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[] { HttpServletRequest.class },
                (p, m, a) -> "getSession".equals(m.getName()) ? session : attribute(attributes, "", m.getName(), a));
    }

    /**
     * args[0] is the attribute name and is prefixed before each map operation. Set and remove
     * store or drop the entry; every call returns null except a matching getAttribute.
     */
    private static Object attribute(Map<String, Object> attributes, String prefix, String method, Object[] args) {
        if ("getAttribute".equals(method)) {
            return attributes.get(prefix + args[0]);
        } else if ("setAttribute".equals(method)) {
            attributes.put(prefix + args[0], args[1]);
        } else if ("removeAttribute".equals(method)) {
            attributes.remove(prefix + args[0]);
        }
        return null;
    }
}
