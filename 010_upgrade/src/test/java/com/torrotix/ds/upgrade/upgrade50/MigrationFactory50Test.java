/*
 * Checks MigrationFactory50 against roles.json, teams.json and tasks.json, which are written into
 * a new temporary folder before each test. A factory built on that folder reads roles, teams and
 * tasks from those files. Its saves and deletes go back into the same files, so a second factory
 * built on the folder sees them. The tests cover the order of the roles, adding to entries without
 * losing the entries left unsaved, replacing a task, deleting a role, and refusing to save over a
 * teams file that is not JSON.
 */
package com.torrotix.ds.upgrade.upgrade50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MigrationFactory50 over the migration files of a folder given to it.
 */
public class MigrationFactory50Test {

    /**
     * Fixed ids let the JSON files and the assertions name the same entries.
     */
    private static final UUID ROLE_B = UUID.fromString("00000000-0000-0000-0000-0000000000b1");
    private static final UUID ROLE_A = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
    private static final UUID TEAM_1 = UUID.fromString("00000000-0000-0000-0000-000000000071");
    private static final UUID TEAM_2 = UUID.fromString("00000000-0000-0000-0000-000000000072");

    /**
     * Each test gets its own folder, so files changed by one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    @Before
    public void writeMigrationFiles() throws IOException {
        dir = tmp.newFolder("migration");
        // b-role is listed before A-role, and only b-role has an action.
        write("roles.json", "[{\"id\":\"" + ROLE_B + "\",\"name\":\"b-role\","
                + "\"actions\":[{\"type\":\"Agent\",\"name\":\"View Agents\"}]},"
                + "{\"id\":\"" + ROLE_A + "\",\"name\":\"A-role\",\"actions\":[]}]");
        // Team two has no user-to-role mappings.
        write("teams.json", "[{\"id\":\"" + TEAM_1 + "\",\"name\":\"one\","
                + "\"usersToRoles\":[{\"userId\":\"u1\",\"roleId\":\"" + ROLE_B + "\"}]},"
                + "{\"id\":\"" + TEAM_2 + "\",\"name\":\"two\"}]");
        write("tasks.json", "[{\"name\":\"approve\",\"path\":\"apps/one\",\"approvalType\":\"Any\","
                + "\"selectors\":[{\"roleId\":\"" + ROLE_B + "\",\"resource\":\"env1\"}]}]");
    }

    @Test
    public void readsAndSavesRolesTeamsAndTasksInItsFolder() {
        MigrationFactory50 factory = new MigrationFactory50(dir);
        List<MigrationRole50> roles = factory.getAllRoles();
        // A-role is expected first even though the file lists it second.
        assertEquals("A-role", roles.get(0).getName());
        assertEquals("b-role", roles.get(1).getName());

        MigrationRole50 role = factory.getRole(ROLE_B);
        // Role B already has one action from the file, so this one is read back at index 1.
        role.addAction(MigrationAction50.AGENT_WRITE, ROLE_A);
        factory.saveRole(role);
        MigrationTeam50 team = factory.getTeam(TEAM_2);
        team.addResourceMapping("res1", ROLE_A);
        factory.saveTeam(team);
        // A different path from the file's task, so saving adds a second task rather than
        // replacing the first.
        MigrationTask50 task = new MigrationTask50("approve", "apps/two");
        task.addSelector(ROLE_A.toString(), "env2");
        factory.saveTask(task);

        // the entries that were not saved are still in the folder's files
        MigrationFactory50 reread = new MigrationFactory50(dir);
        assertEquals(2, reread.getAllRoles().size());
        assertEquals(MigrationAction50.AGENT_WRITE, reread.getRole(ROLE_B).getActionMappings().get(1).getAction());
        assertEquals(2, reread.getAllTeams().size());
        assertEquals("u1", reread.getTeam(TEAM_1).getUserIdsForRoleId(ROLE_B.toString()).get(0));
        assertEquals(ROLE_A, reread.getTeam(TEAM_2).getResourceMappings().get(0).getResourceRoleId());
        assertEquals(2, reread.getAllTasks().size());
        assertEquals("env1", reread.getTask("apps/one", "approve").getSelectors().get(0).getResourceId());
        assertEquals("env2", reread.getTask("apps/two", "approve").getSelectors().get(0).getResourceId());
    }

    @Test
    public void taskWithSameNameAndPathIsReplacedAndDeletedRoleIsGone() {
        MigrationFactory50 factory = new MigrationFactory50(dir);
        // Same name and path as the task in the file, so saving replaces it and the count stays at
        // 1.
        MigrationTask50 task = new MigrationTask50("approve", "apps/one");
        task.setApprovalType("All");
        factory.saveTask(task);
        factory.deleteRole(factory.getRole(ROLE_A));

        assertEquals(1, factory.getAllTasks().size());
        assertEquals("All", factory.getTask("apps/one", "approve").getApprovalType());
        assertEquals(1, factory.getAllRoles().size());
        assertNull(factory.getRole(ROLE_A));
    }

    @Test
    public void unreadableTeamsFileIsNotOverwrittenOnSave() throws IOException {
        // Overwrites the teams file with text that is not JSON before any factory reads it.
        write("teams.json", "{not json");
        MigrationFactory50 factory = new MigrationFactory50(dir);
        try {
            factory.saveTeam(new MigrationTeam50());
            fail("saved over an unreadable teams file");
        }
        catch (RuntimeException expected) {
            assertEquals("Failed to save teams", expected.getMessage());
        }
        // The failed save must leave the file's text exactly as it was.
        assertEquals("{not json", IO.readTextFile(new File(dir, "teams.json")));
    }

    /**
     * Closes the stream in finally, so a failed write still releases the file.
     */
    private void write(String name, String text) throws IOException {
        OutputStream out = new FileOutputStream(new File(dir, name));
        try {
            IO.writeText(out, text);
        }
        finally {
            out.close();
        }
    }
}
