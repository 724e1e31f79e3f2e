/*
 * Exercises the organisation stores that answer questions about users, departments, roles and
 * their links. The database test deletes and re-inserts its own rows over the connection given by
 * the jdbc.url system property, then queries the store chosen by the settings, which must be the
 * MySQL one; the KingBase store's role paging is also run against the same database. The LDAP test
 * builds an in-memory directory, points an LDAPOrgStore at it by setting its mapping fields by
 * hand, and checks the same kinds of lookups. Each test loads the settings first.
 */
package com.gallarel.engine.foundation.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFDep;
import com.gallarel.api.identity.MFRole;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.test.EngineTestSupport;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Users, departments, roles and their links, from the database (org_mapping.xml) and from LDAP. */
class OrganizationStoresTest {

    @Test
    void databaseOrganisation() throws Exception {
        EngineTestSupport.settings();
        IdentityStore org = OrganizationDAO.getOrganizationStore();
        // The DAO must hand out the MySQL store, which matches the MYSQL type that the settings
        // test reads.
        assertTrue(org instanceof MySqlOrganizationStore);
        try (Connection conn = DriverManager.getConnection(System.getProperty("jdbc.url"), "workflow", "workflow");
                Statement st = conn.createStatement()) {
            // Deleting first lets the test run again: rows left by an earlier run would otherwise
            // clash with these inserts or add extra users.
            st.executeUpdate("DELETE FROM MF_ORG_DEP WHERE DEP_ID IN ('d002', 'd003')");
            st.executeUpdate("DELETE FROM MF_ORG_USER WHERE USER_ID IN ('u7', 'u8')");
            st.executeUpdate("DELETE FROM MF_USER_HAS_DEP WHERE USER_ID IN ('u7', 'u8')");
            st.executeUpdate("DELETE FROM MF_USER_HAS_ROLE WHERE USER_ID = 'u7'");
            st.executeUpdate("DELETE FROM MF_ORG_ROLE WHERE ROLE_ID IN ('clerk', 'cat1')");
            // The tree built here is d001, then d002, then d003, with u7 in d002 and u8 in d003 as
            // their main jobs; d001, root and the admin user are not inserted, so they must
            // already be in the database.
            st.executeUpdate("INSERT INTO MF_ORG_DEP (DEP_ID, DEP_NAME, DEP_INDEX, PARENT_ID) VALUES ('d002', 'Branch', 2, 'd001')");
            st.executeUpdate("INSERT INTO MF_ORG_USER (USER_ID, LOGON_NAME, PASSWORD, USER_NAME, ORG_ID, EMAIL, MOBILE, RTX_NUMBER, IS_ABSENT) VALUES ('u7', 'bob', 'MTIzNA==', 'Bob', 'd001', 'bob@localhost', '139', '7', 0)");
            st.executeUpdate("INSERT INTO MF_USER_HAS_DEP (USER_ID, DEP_ID, USER_ORDER, IS_MAIN_JOB) VALUES ('u7', 'd002', 1, 1)");
            st.executeUpdate("INSERT INTO MF_ORG_DEP (DEP_ID, DEP_NAME, DEP_INDEX, PARENT_ID) VALUES ('d003', 'Export', 1, 'd002')");
            st.executeUpdate("INSERT INTO MF_ORG_USER (USER_ID, LOGON_NAME, PASSWORD, USER_NAME, ORG_ID, IS_ABSENT) VALUES ('u8', 'carl', 'MTIzNA==', 'Carl', 'd001', 0)");
            st.executeUpdate("INSERT INTO MF_USER_HAS_DEP (USER_ID, DEP_ID, USER_ORDER, IS_MAIN_JOB) VALUES ('u8', 'd003', 1, 1)");
            st.executeUpdate("INSERT INTO MF_ORG_ROLE (ROLE_ID, ROLE_NAME, PARENT_ID, ROLE_TYPE, ROLE_INDEX) VALUES ('cat1', 'Office roles', 'root', 0, 2)");
            st.executeUpdate("INSERT INTO MF_ORG_ROLE (ROLE_ID, ROLE_NAME, PARENT_ID, ROLE_TYPE, ROLE_INDEX) VALUES ('clerk', 'Clerk', 'cat1', 1, 1)");
            // u7 holds clerk limited to d002, which the limited-role checks below read back.
            st.executeUpdate("INSERT INTO MF_USER_HAS_ROLE (USER_ID, ROLE_ID, LIMIT_DEPID, ROLE_ORDER) VALUES ('u7', 'clerk', 'd002', 1)");

            MFUser admin = org.lookupUser("admin", conn);
            assertEquals("admin", admin.getUserId());
            assertEquals("Administrator", admin.getUserName());
            assertEquals("admin@localhost", admin.getEmail());
            assertEquals(Collections.singletonList("d001"), org.getDepIdsOfUser("admin", conn));
            // SysAdmin is expected first among admin's roles, with no department limit.
            MFRole sysAdmin = (MFRole) org.getRoleInfosOfUser("admin", conn).get(0);
            assertEquals("SysAdmin", sysAdmin.getRoleId());
            assertTrue(sysAdmin.isUnLimited());
            MFRole clerk = (MFRole) org.getRoleInfosOfUser("u7", conn).get(0);
            assertFalse(clerk.isUnLimited());
            assertEquals("d002", clerk.getLimitDepId());

            // a department holds the users of the departments under it
            assertEquals(Arrays.asList("u7", "u8"), sorted(org.getUserIdsInDep("d002", conn)));
            // Only direct members count here, so u8, who belongs to the sub-department d003, is
            // left out.
            assertEquals(Collections.singletonList("u7"), org.getUserIdsInCurrentDep("d002", conn));
            // Starting from d003, the ids climb the parent chain through d002 and d001 to root,
            // giving four ids.
            assertEquals(Arrays.asList("d001", "d002", "d003", "root"), sorted(org.getTotalDepIds(Collections.singletonList("d003"), null, conn)));
            assertEquals("d003", ((MFDep) org.getSubDepInfosOfDep("d002", conn).get(0)).getDepId());
            // The role is asked for within d002, the department u7's clerk role is limited to.
            assertEquals(Collections.singletonList("u7"), org.getUserIdsWithRole("clerk", "d002", conn));
            assertEquals(Collections.singletonList("u7"), org.getUserIdsInDepAndRole("d002", "clerk", conn));
            assertEquals("cat1", ((MFRole) org.getSubRoleCatalogInfosOfRoleCatalog("root", conn).get(0)).getRoleId());
            assertEquals("clerk", ((MFRole) org.getSubRoleInfosOfRoleCatalog("cat1", conn).get(0)).getRoleId());
            assertEquals("Bob", org.getUserIdNameMapping(Collections.singletonList("u7"), conn).get("u7"));
            // An unknown logon name raises MFFoundationException instead of returning null.
            assertThrows(MFFoundationException.class, () -> org.lookupUser("nobody", conn));
        }
    }

    /** the KingBase paging puts the sort before LIMIT/OFFSET, a form MariaDB reads the same way */
    @Test
    void kingBaseRolePageSorted() throws Exception {
        EngineTestSupport.settings();
        try (Connection conn = DriverManager.getConnection(System.getProperty("jdbc.url"), "workflow", "workflow")) {
            // Start 0 and size 10 ask for the first page, and SysAdmin must come first in it when
            // sorted by ROLE_ID.
            Page page = new KingBaseOrganizationStore().queryRoleInfosPage("SysAdmin", null, " ORDER BY ROLE_ID", 0, 10, conn);
            assertEquals("SysAdmin", ((MFRole) page.getDataList().get(0)).getRoleId());
        }
    }

    /** every search of LDAPOrgStore carries the subentries control, so the entries are subentries */
    private static final String SUB = "objectClass: ldapSubentry";

    @Test
    void ldapOrganisation() throws Exception {
        EngineTestSupport.settings();
        // The directory lives in memory for this test only; every entry below is added under this
        // base DN.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // With the schema set to null the server skips schema checks, so attributes such as userId
        // or depId are accepted on the extensibleObject entries.
        config.setSchema(null);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // Parents are added before their children: first the base entry, then one organizational
        // unit per table, then the entries inside them.
        server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        for (String ou : new String[] {"users", "deps", "roles", "userdeps", "userroles"}) {
            server.add("dn: ou=" + ou + ",dc=example,dc=com", "objectClass: organizationalUnit", "ou: " + ou);
        }
        server.add("dn: userId=u1,ou=users,dc=example,dc=com", "objectClass: extensibleObject", SUB, "userId: u1",
                "logonName: alice", "userName: Alice", "mail: alice@localhost");
        server.add("dn: depId=d1,ou=deps,dc=example,dc=com", "objectClass: extensibleObject", SUB, "depId: d1",
                "depName: Board", "parentId: root");
        server.add("dn: depId=d2,ou=deps,dc=example,dc=com", "objectClass: extensibleObject", SUB, "depId: d2",
                "depName: Audit", "parentId: d1");
        server.add("dn: roleId=r1,ou=roles,dc=example,dc=com", "objectClass: extensibleObject", SUB, "roleId: r1",
                "roleName: Auditor");
        server.add("dn: cn=u1-d2,ou=userdeps,dc=example,dc=com", "objectClass: extensibleObject", SUB, "cn: u1-d2",
                "userId: u1", "depId: d2");
        // limitDepId mf_root must read as no limit, which role.isUnLimited() checks below.
        server.add("dn: cn=u1-r1,ou=userroles,dc=example,dc=com", "objectClass: extensibleObject", SUB, "cn: u1-r1",
                "userId: u1", "roleId: r1", "limitDepId: mf_root");
        // No listen port was configured, so the server picks a free one, which getListenPort reads
        // below.
        server.startListening();
        try {
            LDAPOrgStore org = new LDAPOrgStore();
            // The store is pointed at this server through its fields and binds with the DN and
            // password registered above.
            org.ldapConfig = new LDAPServerConfig("cn=Directory Manager", "127.0.0.1",
                    String.valueOf(server.getListenPort()), "secret");
            org.isLdapEnable = true;
            // Every kind of lookup is switched to LDAP, which is why the calls below pass null as
            // the connection.
            org.isLdapUser = org.isLdapDep = org.isLdapRole = org.isLdapUserDep = org.isLdapUserRole = true;
            // Each table field holds the DN of the unit searched for that kind of entry.
            org.USERTABLE = "ou=users,dc=example,dc=com";
            org.DEPTABLE = "ou=deps,dc=example,dc=com";
            org.ROLETABLE = "ou=roles,dc=example,dc=com";
            org.USERDEPTABLE = "ou=userdeps,dc=example,dc=com";
            org.USERROLETABLE = "ou=userroles,dc=example,dc=com";
            org.USERID = "userId";
            org.USERNAME = "userName";
            org.USEREMAIL = "mail";
            // Attributes these entries do not carry are set to null.
            org.USERMOBILE = org.USERRTX = org.USERORGID = null;
            org.DEPID = "depId";
            org.DEPNAME = "depName";
            org.DEPPARENTID = "parentId";
            org.DEPINDEX = null;
            org.ROLEID = "roleId";
            org.ROLENAME = "roleName";
            org.ROLEINDEX = null;
            org.USERDEPUSERID = org.USERROLEUSERID = "userId";
            org.USERDEPDEPID = "depId";
            org.USERDEPINDEX = org.USERROLEINDEX = null;
            org.USERROLEROLEID = "roleId";
            org.USERROLELIMITDEPID = "limitDepId";

            // The user is looked up by logon name, and the returned object takes its id from the
            // userId attribute.
            MFUser alice = org.lookupUser("alice", null);
            assertEquals("u1", alice.getUserId());
            assertEquals("Alice", alice.getUserName());
            assertEquals("alice@localhost", alice.getEmail());
            // The link entry u1-d2 puts u1 in department d2.
            assertEquals(Collections.singletonList("d2"), org.getDepIdsOfUser("u1", null));
            MFRole role = (MFRole) org.getRoleInfosOfUser("u1", null).get(0);
            assertEquals("r1", role.getRoleId());
            assertTrue(role.isUnLimited());
            // d2 is found as a child of d1 through its parentId attribute.
            assertEquals("d2", ((MFDep) org.getSubDepInfosOfDep("d1", null).get(0)).getDepId());
            assertEquals("Board", org.getDepIdNameMapping(Collections.singletonList("d1"), null).get("d1"));
            assertEquals("Alice", org.getUserIdNameMapping(Collections.singletonList("u1"), null).get("u1"));
        } finally {
            // true also closes connections that are still open, not just the listener.
            server.shutDown(true);
        }
    }

    /**
     * Sorts in place and returns the same list; the raw type lets it accept the raw lists the
     * store returns.
     */
    private static List sorted(List list) {
        Collections.sort(list);
        return list;
    }
}
