package com.gallarel.client.foundation.org;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.app.api.BizException;
import com.gallarel.client.foundation.BoundRequest;
import com.gallarel.client.foundation.function.action.FunctionAction;
import com.gallarel.client.foundation.function.flow.CommissionService;
import com.gallarel.client.foundation.function.flow.CommissionTaskProcessor;
import com.gallarel.client.foundation.function.service.FunctionServiceImpl;
import com.gallarel.client.foundation.org.action.OrgAction;
import com.gallarel.client.foundation.org.service.OrgServiceImpl;
import com.gallarel.client.foundation.password.service.PasswordService;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.model.component.composite.DynamicTreeNode;
import com.gallarel.form.model.component.composite.MatrixClientTreeNode;
import com.gallarel.form.model.component.composite.QueryForm;
import com.gallarel.form.model.component.composite.Tree;
import com.gallarel.form.util.DataObjectHelper;
import com.gallarel.test.EngineTestSupport;

import commonj.sdo.DataObject;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Departments, users, roles, functions and delegation items as the desktop's tree handlers and forms save them. */
class OrgAndFunctionTest {

    static DataService ds;

    @BeforeAll
    static void start() throws Exception {
        EngineTestSupport.startWeb();
        ds = (DataService) MFormContext.getService("DataService");
    }

    @AfterEach
    void unbind() {
        BoundRequest.unbind();
    }

    private static DataObject department(String name, String number) throws BizException {
        DataObject dep = DataObjectHelper.getDataObjectOfEntity("foundation.org.Department");
        dep.setString("sequenceId", "");
        dep.setString("depName", name);
        dep.setString("depId", number);
        dep.setString("parentId", "d001");
        dep.setInt("depType", 2);
        new OrgServiceImpl().saveOrg(dep);
        return dep;
    }

    @Test
    void departmentsUsersAndRoles() throws Exception {
        BoundRequest.bind("admin", "1234", "parentDepId", "d001", "input004", "secret");
        DataObject sales = department("Sales", "01");
        DataObject support = department("Support", "02");
        assertEquals("d00101", sales.getString("depId"), "the number is prefixed with the parent's");
        assertThrows(BizException.class, () -> department("Sales", "03"), "a name is taken once per parent");

        OrgServiceImpl orgs = new OrgServiceImpl();
        int salesIndex = sales.getInt("depIndex");
        assertTrue(orgs.moveOrgDown(sales.getString("sequenceId")));
        assertEquals(salesIndex, ds.load("foundation.org.Department", support.getString("sequenceId")).getInt("depIndex"));

        DataObject sam = DataObjectHelper.getDataObjectOfEntity("foundation.org.User");
        sam.setString("logonName", "sam");
        sam.setString("userName", "Sam");
        sam.setString("depId", sales.getString("sequenceId"));
        sam.setBoolean("isMainJob", true);
        orgs.saveUser(sam);
        String samId = sam.getString("userId");
        assertEquals("d001", sam.getString("orgId"), "the user belongs to the department's organisation");

        MatrixClientTreeNode salesNode = MatrixClientTreeNode.getInstance();
        salesNode.setEntityId(sales.getString("sequenceId"));
        List users = new OrgAction().loadUserChildren(salesNode, new Tree(), null);
        assertEquals(1, users.size());
        assertEquals("Sam", ((DataObject) users.get(0)).getString("userName"));

        DataObject role = DataObjectHelper.getDataObjectOfEntity("foundation.org.Role");
        role.setString("roleName", "Clerks");
        role.setString("parentId", "root");
        role.setInt("isRoleType", 1);
        orgs.saveRole(role);
        orgs.addUserHasRole(samId, role.getString("roleId"));

        MFExecutionService samSession = MFExecutionAgent.getExecutionService();
        samSession.logon("sam", "secret");
        assertTrue(samSession.getMFUser().getRoleIds().contains(role.getString("roleId")), "the engine sees the new user and role");

        orgs.resetPassword(samId);
        MFExecutionAgent.getExecutionService().logon("sam", "1234");
        BoundRequest.bind("sam", "1234");
        PasswordService passwords = (PasswordService) MFormContext.getService("passwordServiceImpl");
        assertTrue(passwords.updateUserPassword("wrong", "abcd").contains("'result':false"));
        assertTrue(passwords.updateUserPassword("1234", "abcd").contains("'result':true"));
        MFExecutionAgent.getExecutionService().logon("sam", "abcd");
        BoundRequest.bind("admin", "1234", "parentDepId", "d001", "input004", "secret");

        MatrixClientTreeNode samNode = MatrixClientTreeNode.getInstance();
        samNode.setEntityId(samId);
        assertTrue(new OrgAction().removeUserTreeNode(samNode, salesNode, new Tree()));
        assertEquals(1, ds.load("foundation.org.User", samId).getInt("isDeleted"));
        BoundRequest.bind("admin", "1234", "logonName", "sam");
        assertDoesNotThrow(orgs::checkLogonName, "the logon name of a removed user is free again");
        BoundRequest.bind("admin", "1234", "parentDepId", "d001", "input004", "secret");
        MatrixClientTreeNode supportNode = MatrixClientTreeNode.getInstance();
        supportNode.setEntityId(support.getString("sequenceId"));
        assertTrue(new OrgAction().removeOrgTreeNode(supportNode, null, new Tree()));
        assertEquals(1, ds.load("foundation.org.Department", support.getString("sequenceId")).getInt("isDeleted"));
    }

    @Test
    void quotesInNamesAndNumbersAreSavedAsTyped() throws Exception {
        BoundRequest.bind("admin", "1234", "parentDepId", "d001", "input004", "secret");
        DataObject desk = department("Children's Desk", "0'3");
        assertEquals("d0010'3", desk.getString("depId"));

        OrgServiceImpl orgs = new OrgServiceImpl();
        DataObject role = DataObjectHelper.getDataObjectOfEntity("foundation.org.Role");
        role.setString("roleName", "Director's Office");
        role.setString("parentId", "root");
        role.setInt("isRoleType", 1);
        orgs.saveRole(role);
        DataObject user = DataObjectHelper.getDataObjectOfEntity("foundation.org.User");
        user.setString("logonName", "o'neil");
        user.setString("userName", "O'Neil");
        user.setString("depId", desk.getString("sequenceId"));
        user.setBoolean("isMainJob", true);
        orgs.saveUser(user);
        assertEquals("o'neil", ds.load("foundation.org.User", user.getString("userId")).getString("logonName"));
    }

    @Test
    void functionsLinkedToARoleMakeTheUsersMenu() throws Exception {
        BoundRequest.bind("admin", "1234");
        FunctionServiceImpl functions = new FunctionServiceImpl();
        DataObject report = DataObjectHelper.getDataObjectOfEntity("foundation.function.Function");
        report.setString("functionName", "Reports");
        report.setString("functionValue", "/reports.jsp");
        report.setString("parentId", "bizRoot");
        report.setInt("isCatalog", 0);
        report.setInt("isDefault", 0);
        functions.saveFunction(report);
        DataObject other = DataObjectHelper.getDataObjectOfEntity("foundation.function.Function");
        other.setString("functionName", "Settings");
        other.setString("parentId", "bizRoot");
        other.setInt("isCatalog", 0);
        other.setInt("isDefault", 0);
        functions.saveFunction(other);

        DataObject role = DataObjectHelper.getDataObjectOfEntity("foundation.org.Role");
        role.setString("roleId", "Readers");
        role.setString("roleName", "Readers");
        role.setString("parentId", "root");
        role.setInt("isRoleType", 1);
        ds.save(role);
        functions.addRolesHasFunction(report.getString("functionId"), role.getString("roleId"));

        DataObject reader = DataObjectHelper.getDataObjectOfEntity("foundation.org.User");
        reader.setString("logonName", "reader");
        reader.setString("userName", "Reader");
        reader.setString("password", "MTIzNA==");
        ds.save(reader);
        DataObject link = DataObjectHelper.getDataObjectOfEntity("foundation.org.UserHasRole");
        link.setString("userId", reader.getString("userId"));
        link.setString("roleId", role.getString("roleId"));
        link.setString("limitDepId", "mf_root");
        ds.save(link);

        BoundRequest.bind("reader", "1234");
        MatrixClientTreeNode root = MatrixClientTreeNode.getInstance();
        root.setEntityId(MatrixClientTreeNode.RootNodeId);
        List menu = new FunctionAction().loadFunctionForUser(root, new Tree(), new DynamicTreeNode("menu", "foundation.function.Function", "bizRoot", false));
        assertEquals(1, menu.size(), "only the role's function");
        assertEquals("Reports", ((DataObject) menu.get(0)).getString("functionName"));
        assertEquals(1, new FunctionAction().loadFunctionForUser(root, new Tree(),
                new DynamicTreeNode("menu", "foundation.function.Function", "bizRoot", true)).size(), "the whole tree at once: still only the role's function");

        BoundRequest.bind("admin", "1234");
        assertEquals(2, new FunctionAction().loadFunctionForUser(root, new Tree(),
                new DynamicTreeNode("menu", "foundation.function.Function", "bizRoot", false)).size(), "the administrator sees all");
    }

    @Test
    void aCatalogIsNotRenamedToItsSiblingsName() throws Exception {
        BoundRequest.bind("admin", "1234");
        FunctionServiceImpl functions = new FunctionServiceImpl();
        DataObject[] catalogs = new DataObject[2];
        for (int i = 0; i < 2; i++) {
            catalogs[i] = DataObjectHelper.getDataObjectOfEntity("foundation.function.Function");
            catalogs[i].setString("functionName", "Folder " + i);
            catalogs[i].setString("parentId", "configRoot");
            catalogs[i].setInt("isCatalog", 1);
            catalogs[i].setInt("isDefault", 0);
            functions.saveFunction(catalogs[i]);
        }
        catalogs[1].setString("functionName", "Folder 0");
        assertThrows(BizException.class, () -> functions.saveFunction(catalogs[1]));
    }

    @Test
    void delegationItemsAreSavedListedAndDeleted() throws Exception {
        BoundRequest.bind("admin", "1234", "type", "2", "substituteType", "1", "substitutorId", "reader2",
                "substitutorName", "Reader Two", "validFrom", "2026-12-20 00:00", "validTo", "2026-12-24 00:00", "scope", "1");
        new CommissionService().saveOrUpdateCommission(DataObjectHelper.getDataObjectOfEntity("foundation.flow.SubstituteItem"));

        QueryForm form = new QueryForm();
        new CommissionTaskProcessor().loadData(form);
        assertEquals(1, form.getTotalCount());
        DataObject item = (DataObject) form.getData().get(0);
        assertEquals("reader2", item.getString("substitutorId"));

        DataObject loaded = new CommissionService().initload(item.getString("id"));
        assertEquals("reader2", loaded.getString("substitutorId"));

        BoundRequest.bind("admin", "1234", "id", item.getString("id"));
        new CommissionService().deleteCommission(null);
        form = new QueryForm();
        new CommissionTaskProcessor().loadData(form);
        assertEquals(0, form.getTotalCount());

        BoundRequest.bind("admin", "1234", "type", "2", "substituteType", "1", "substitutorId", "reader2",
                "substitutorName", "Reader Two", "validFrom", "2026-12-20 08:30:00", "validTo", "2026-12-24 17:00:00", "scope", "1");
        new CommissionService().saveOrUpdateCommission(DataObjectHelper.getDataObjectOfEntity("foundation.flow.SubstituteItem"));
        form = new QueryForm();
        new CommissionTaskProcessor().loadData(form);
        assertEquals(1, form.getTotalCount(), "dates with seconds are taken as they are");
        BoundRequest.bind("admin", "1234", "id", ((DataObject) form.getData().get(0)).getString("id"));
        new CommissionService().deleteCommission(null);
    }
}
