/*
 * Keeps the upgrade's migration records (roles, resource roles, teams, process role requirements
 * and tasks) as five JSON array files in one directory, one file per kind. Each kind follows the
 * same cycle. getAllX reads and parses its whole file into a fresh list, and the single-item
 * getter scans that list. Save or delete edit the list in memory and hand it to a private writer,
 * which serialises it and writes it back through the FileFactory. Nothing is cached; the directory
 * is the only shared state, so each call sees the file as the last write left it. Checked I/O and
 * JSON errors reach callers wrapped in RuntimeException.
 */
package com.torrotix.ds.upgrade.upgrade50;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.util.file.FileFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MigrationFactory50 {
    /**
     * Directory holding all five JSON files; it is set only by a constructor and read by every
     * load and write.
     */
    private File migrationDir;
    
    public MigrationFactory50(File migrationDir) {
        this.migrationDir = migrationDir;
    }
    
    public MigrationFactory50() {
        // This is a relative path, so java.io.File resolves it against the process's working
        // directory, not against where this class lives.
        migrationDir = new File("../conf/migration");
    }
    
    /**
     * Returns a role with the specified ID.
     * @param id
     * @return a role matching the ID, null if not found
     */
    public MigrationRole50 getRole(UUID id) {
        MigrationRole50 result = null;
        
        // Reads and parses roles.json on every call, so one lookup costs a full file load. The
        // first UUID match wins, and null comes back when nothing matches or the file is absent.
        for (MigrationRole50 role : getAllRoles()) {
            if (role.getId().equals(id)) {
                result = role;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Returns a collection of all of the configured roles in the system.
     * @return a collection of all of the configured roles in the system.
     */
    public List<MigrationRole50> getAllRoles() {
        List<MigrationRole50> result = new ArrayList<MigrationRole50>();
        
        try {
            File rolesFile = new File(migrationDir, "roles.json");
            // A missing file is not an error: the method returns an empty list, and save and
            // delete also start from that list on a fresh directory.
            if (rolesFile.exists()) {
                String rolesString = IO.readText(new FileInputStream(rolesFile));
                JSONArray rolesJson = new JSONArray(rolesString);
                for (int i = 0; i < rolesJson.length(); i++) {
                    // getJSONObject throws if an element is not a JSON object. That case, bad JSON
                    // text and a failing fromJSON all end up in the RuntimeException below.
                    JSONObject roleJson = rolesJson.getJSONObject(i);
                    result.add(MigrationRole50.fromJSON(roleJson));
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to read role JSON", e);
        }
        
        // Sorting needs MigrationRole50 to be Comparable, so callers get roles in that order
        // rather than in file order.
        Collections.sort(result);
        return result;
    }
    
    /**
     * Inserts or replaces a role by ID. It loads the current list, drops the entry whose ID
     * matches, appends the given object and rewrites the whole file.
     */
    public void saveRole(MigrationRole50 role) {
        try {
            List<MigrationRole50> allRoles = getAllRoles();
            
            for (MigrationRole50 existingRole : allRoles) {
                if (existingRole.getId().equals(role.getId())) {
                    // Removing from the list being iterated works only because the loop breaks
                    // right after. If it kept going, the for-each iterator would throw
                    // ConcurrentModificationException. At most one matching entry is dropped per
                    // call.
                    allRoles.remove(existingRole);
                    break;
                }
            }
            
            // The saved role goes to the end of the sorted list. For example, with roles sorted as
            // A, B, C, re-saving B writes A, C, B to disk, and the next getAllRoles sorts it
            // again.
            allRoles.add(role);
            
            writeRoles(allRoles);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save roles", e);
        }
    }
    
    /**
     * Deletes by ID, not by object identity. If no role matches, the list is unchanged, yet the
     * file is still rewritten, and it is created as an empty JSON array if it did not exist.
     */
    public void deleteRole(MigrationRole50 role) {
        try {
            List<MigrationRole50> allRoles = getAllRoles();
            
            for (MigrationRole50 existingRole : allRoles) {
                if (existingRole.getId().equals(role.getId())) {
                    allRoles.remove(existingRole);
                    break;
                }
            }
            
            writeRoles(allRoles);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save roles", e);
        }
    }

    /**
     * Serialises the list in its given order with MigrationRole50.toJSON and writes it out as the
     * file's text; saveRole and deleteRole both write through here.
     */
    private void writeRoles(List<MigrationRole50> allRoles) throws JSONException,
        IOException, FileNotFoundException {
        JSONArray rolesJson = new JSONArray();
        for (MigrationRole50 roleToSave : allRoles) {
            rolesJson.put(MigrationRole50.toJSON(roleToSave));
        }
            
        File rolesFile = new File(migrationDir, "roles.json");
        // Creating the directory chain and the empty file first means a first save into a
        // directory that does not yet exist still has a file to write to.
        if (!rolesFile.exists()) {
            rolesFile.getParentFile().mkdirs();
            rolesFile.createNewFile();
        }
        // The stream comes from the FileFactory rather than from FileOutputStream directly.
        OutputStream out = getFileFactory().createFileOutputStream(rolesFile);
        try {
            IO.writeText(out, rolesJson.toString());
            out.flush();
        }
        finally {
            // Closing in finally releases the stream even when writing the text throws.
            out.close();
        }
    }
    
    /**
     * Returns a resource role with the specified ID.
     * @param id
     * @return a role matching the ID, null if not found
     */
    public MigrationResourceRole50 getResourceRole(UUID id) {
        MigrationResourceRole50 result = null;
        
        // Same read-and-scan scheme as the role methods, over resourceRoles.json, matching by
        // UUID.
        for (MigrationResourceRole50 resourceRole : getAllResourceRoles()) {
            if (resourceRole.getId().equals(id)) {
                result = resourceRole;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Returns a collection of all of the configured resource roles in the system.
     * @return a collection of all of the configured resource roles in the system.
     */
    public List<MigrationResourceRole50> getAllResourceRoles() {
        List<MigrationResourceRole50> result = new ArrayList<MigrationResourceRole50>();
        
        try {
            File resourceRolesFile = new File(migrationDir, "resourceRoles.json");
            if (resourceRolesFile.exists()) {
                String resourceRolesString = IO.readText(new FileInputStream(resourceRolesFile));
                JSONArray resourceRolesJson = new JSONArray(resourceRolesString);
                for (int i = 0; i < resourceRolesJson.length(); i++) {
                    JSONObject resourceRoleJson = resourceRolesJson.getJSONObject(i);
                    result.add(MigrationResourceRole50.fromJSON(resourceRoleJson));
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to read resourceRole JSON", e);
        }
        
        // Order comes from MigrationResourceRole50.compareTo, which compares names ignoring case
        // and treats a null name as equal to anything.
        Collections.sort(result);
        return result;
    }
    
    public void saveResourceRole(MigrationResourceRole50 resourceRole) {
        try {
            List<MigrationResourceRole50> allResourceRoles = getAllResourceRoles();
            
            for (MigrationResourceRole50 existingResourceRole : allResourceRoles) {
                if (existingResourceRole.getId().equals(resourceRole.getId())) {
                    allResourceRoles.remove(existingResourceRole);
                    break;
                }
            }
            
            // As in saveRole, the updated resource role lands at the end of the list before the
            // list is written.
            allResourceRoles.add(resourceRole);
            
            writeResourceRoles(allResourceRoles);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save resourceRoles", e);
        }
    }
    
    public void deleteResourceRole(MigrationResourceRole50 resourceRole) {
        try {
            List<MigrationResourceRole50> allResourceRoles = getAllResourceRoles();
            
            for (MigrationResourceRole50 existingResourceRole : allResourceRoles) {
                if (existingResourceRole.getId().equals(resourceRole.getId())) {
                    allResourceRoles.remove(existingResourceRole);
                    break;
                }
            }
            
            writeResourceRoles(allResourceRoles);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save resourceRoles", e);
        }
    }

    private void writeResourceRoles(List<MigrationResourceRole50> allResourceRoles) throws JSONException,
        IOException, FileNotFoundException {
        JSONArray resourceRolesJson = new JSONArray();
        for (MigrationResourceRole50 resourceRoleToSave : allResourceRoles) {
            resourceRolesJson.put(MigrationResourceRole50.toJSON(resourceRoleToSave));
        }
            
        File resourceRolesFile = new File(migrationDir, "resourceRoles.json");
        if (!resourceRolesFile.exists()) {
            resourceRolesFile.getParentFile().mkdirs();
            resourceRolesFile.createNewFile();
        }
        OutputStream out = getFileFactory().createFileOutputStream(resourceRolesFile);
        try {
            IO.writeText(out, resourceRolesJson.toString());
            out.flush();
        }
        finally {
            out.close();
        }
    }
    
    /**
     * Returns a team with the specified ID.
     * @param id
     * @return a team matching the ID, null if not found
     */
    public MigrationTeam50 getTeam(UUID id) {
        MigrationTeam50 result = null;
        
        // Teams follow the same pattern over teams.json: a fresh load on each call, then the first
        // UUID match.
        for (MigrationTeam50 team : getAllTeams()) {
            if (team.getId().equals(id)) {
                result = team;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Returns a collection of all of the configured teams in the system.
     * @return a collection of all of the configured teams in the system.
     */
    public List<MigrationTeam50> getAllTeams() {
        List<MigrationTeam50> result = new ArrayList<MigrationTeam50>();
        
        try {
            File teamsFile = new File(migrationDir, "teams.json");
            if (teamsFile.exists()) {
                String teamsString = IO.readText(new FileInputStream(teamsFile));
                JSONArray teamsJson = new JSONArray(teamsString);
                for (int i = 0; i < teamsJson.length(); i++) {
                    JSONObject teamJson = teamsJson.getJSONObject(i);
                    result.add(MigrationTeam50.fromJSON(teamJson));
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to read team JSON", e);
        }
        
        // Team order is whatever MigrationTeam50's Comparable implementation defines.
        Collections.sort(result);
        return result;
    }
    
    public void saveTeam(MigrationTeam50 team) {
        try {
            List<MigrationTeam50> allTeams = getAllTeams();
            
            for (MigrationTeam50 existingTeam : allTeams) {
                if (existingTeam.getId().equals(team.getId())) {
                    allTeams.remove(existingTeam);
                    break;
                }
            }
            
            allTeams.add(team);
            
            writeTeams(allTeams);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save teams", e);
        }
    }
    
    public void deleteTeam(MigrationTeam50 team) {
        try {
            List<MigrationTeam50> allTeams = getAllTeams();
            
            for (MigrationTeam50 existingTeam : allTeams) {
                if (existingTeam.getId().equals(team.getId())) {
                    allTeams.remove(existingTeam);
                    break;
                }
            }
            
            writeTeams(allTeams);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save teams", e);
        }
    }

    private void writeTeams(List<MigrationTeam50> allTeams) throws JSONException,
        IOException, FileNotFoundException {
        JSONArray teamsJson = new JSONArray();
        for (MigrationTeam50 teamToSave : allTeams) {
            teamsJson.put(MigrationTeam50.toJSON(teamToSave));
        }
            
        File teamsFile = new File(migrationDir, "teams.json");
        if (!teamsFile.exists()) {
            teamsFile.getParentFile().mkdirs();
            teamsFile.createNewFile();
        }
        OutputStream out = getFileFactory().createFileOutputStream(teamsFile);
        try {
            IO.writeText(out, teamsJson.toString());
            out.flush();
        }
        finally {
            out.close();
        }
    }
    
    /**
     * Unlike roles, resource roles and teams, this list is not sorted: entries come back in file
     * order.
     */
    public List<MigrationProcessRoleRequirement50> getAllProcessRoleRequirements() {
        List<MigrationProcessRoleRequirement50> result = new ArrayList<MigrationProcessRoleRequirement50>();
        
        try {
            File roleRequirementsFile = new File(migrationDir, "migrationProcessRoleRequirements.json");
            if (roleRequirementsFile.exists()) {
                String roleRequirementsString = IO.readText(new FileInputStream(roleRequirementsFile));
                JSONArray roleRequirementsJson = new JSONArray(roleRequirementsString);
                for (int i = 0; i < roleRequirementsJson.length(); i++) {
                    JSONObject roleRequirementJson = roleRequirementsJson.getJSONObject(i);
                    result.add(MigrationProcessRoleRequirement50.fromJSON(roleRequirementJson));
                }
            }
            return result;
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to read migration process role requirement JSON", e);
        }
    }
    
    /**
     * Linear scan by UUID over a fresh load; it returns null if the ID is absent or the file is
     * missing.
     */
    public MigrationProcessRoleRequirement50 getProcessRoleRequirement(UUID id) {
        MigrationProcessRoleRequirement50 result = null;
        
        for (MigrationProcessRoleRequirement50 roleRequirement : getAllProcessRoleRequirements()) {
            if (roleRequirement.getId().equals(id)) {
                result = roleRequirement;
                break;
            }
        }
        
        return result;
    }
    
    public void saveProcessRoleRequirement(MigrationProcessRoleRequirement50 roleRequirement) {
        try {
            List<MigrationProcessRoleRequirement50> allProcessRoleRequirements = getAllProcessRoleRequirements();
            
            for (MigrationProcessRoleRequirement50 existingProcessRoleRequirement : allProcessRoleRequirements) {
                if (existingProcessRoleRequirement.getId().equals(roleRequirement.getId())) {
                    allProcessRoleRequirements.remove(existingProcessRoleRequirement);
                    break;
                }
            }
            
            // Because this list is never re-sorted, saving moves an existing requirement to the
            // end. For example, file R1, R2, R3 with R1 saved becomes R2, R3, R1, and later reads
            // keep that order.
            allProcessRoleRequirements.add(roleRequirement);
            
            writeProcessRoleRequirements(allProcessRoleRequirements);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save process role requirements", e);
        }
    }
    
    public void deleteProcessRoleRequirement(MigrationProcessRoleRequirement50 roleRequirement) {
        try {
            List<MigrationProcessRoleRequirement50> allProcessRoleRequirements = getAllProcessRoleRequirements();
            
            for (MigrationProcessRoleRequirement50 existingProcessRoleRequirement : allProcessRoleRequirements) {
                if (existingProcessRoleRequirement.getId().equals(roleRequirement.getId())) {
                    allProcessRoleRequirements.remove(existingProcessRoleRequirement);
                    break;
                }
            }
            
            // The file is rewritten even when nothing matched, which creates it if it was missing.
            writeProcessRoleRequirements(allProcessRoleRequirements);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save process role requirements", e);
        }
    }

    /**
     * Same write sequence as writeRoles, targeting migrationProcessRoleRequirements.json.
     */
    private void writeProcessRoleRequirements(List<MigrationProcessRoleRequirement50> allProcessRoleRequirements) throws JSONException,
        IOException, FileNotFoundException {
        JSONArray roleRequirementsJson = new JSONArray();
        for (MigrationProcessRoleRequirement50 roleRequirementToSave : allProcessRoleRequirements) {
            roleRequirementsJson.put(MigrationProcessRoleRequirement50.toJSON(roleRequirementToSave));
        }
            
        
        File roleRequirementsFile = new File(migrationDir, "migrationProcessRoleRequirements.json");
        if (!roleRequirementsFile.exists()) {
            roleRequirementsFile.getParentFile().mkdirs();
            roleRequirementsFile.createNewFile();
        }
        OutputStream out = getFileFactory().createFileOutputStream(roleRequirementsFile);
        try {
            IO.writeText(out, roleRequirementsJson.toString());
            out.flush();
        }
        finally {
            out.close();
        }
    }
    
    /**
     * Tasks are kept in file order without sorting, like the process role requirements.
     */
    public List<MigrationTask50> getAllTasks() {
        List<MigrationTask50> result = new ArrayList<MigrationTask50>();
        
        try {
            File taskFile = new File(migrationDir, "tasks.json");
            if (taskFile.exists()) {
                String tasksString = IO.readText(new FileInputStream(taskFile));
                JSONArray tasksJson = new JSONArray(tasksString);
                for (int i = 0; i < tasksJson.length(); i++) {
                    JSONObject taskJson = tasksJson.getJSONObject(i);
                    result.add(MigrationTask50.fromJSON(taskJson));
                }
            }
            return result;
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to read migration task JSON", e);
        }
    }
    
    /**
     * Tasks have no UUID key here. A task is found by its path and name together, both compared
     * with equals, so both must match exactly, including case.
     */
    public MigrationTask50 getTask(String path, String name) {
        MigrationTask50 result = null;
        
        for (MigrationTask50 task : getAllTasks()) {
            if (task.getName().equals(name) && task.getPath().equals(path)) {
                result = task;
                break;
            }
        }
        
        return result;
    }
    
    public void saveTask(MigrationTask50 task) {
        try {
            List<MigrationTask50> allTasks = getAllTasks();
            
            for (MigrationTask50 existingTask : allTasks) {
                // Identity for save and delete is the path and name pair. Saving a task whose path
                // or name has changed adds a new entry and leaves the old one in the file.
                if (existingTask.getName().equals(task.getName()) && 
                    existingTask.getPath().equals(task.getPath())) {
                    allTasks.remove(existingTask);
                    break;
                }
            }
           
            // Appended last, so a re-saved task moves to the end of tasks.json.
            allTasks.add(task);
            
            writeTasks(allTasks);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save tasks", e);
        }
    }
    
    public void deleteTask(MigrationTask50 task) {
        try {
            List<MigrationTask50> allTasks = getAllTasks();
            
            for (MigrationTask50 existingTask : allTasks) {
                if (existingTask.getName().equals(task.getName()) && 
                    existingTask.getPath().equals(task.getPath())) {
                    allTasks.remove(existingTask);
                    break;
                }
            }
            
            writeTasks(allTasks);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save tasks", e);
        }
    }

    private void writeTasks(List<MigrationTask50> allTasks) throws JSONException, IOException, FileNotFoundException {
        JSONArray tasksJson = new JSONArray();
        for (MigrationTask50 taskToSave : allTasks) {
            tasksJson.put(MigrationTask50.toJSON(taskToSave));
        }
            
        
        File tasksFile = new File(migrationDir, "tasks.json");
        if (!tasksFile.exists()) {
            tasksFile.getParentFile().mkdirs();
            tasksFile.createNewFile();
        }
        OutputStream out = getFileFactory().createFileOutputStream(tasksFile);
        try {
            IO.writeText(out, tasksJson.toString());
            out.flush();
        }
        finally {
            out.close();
        }
    }
    
    /**
     * Looked up through FactoryLookup on every call, so each write uses whatever factory the
     * lookup returns at that moment.
     */
    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
}
