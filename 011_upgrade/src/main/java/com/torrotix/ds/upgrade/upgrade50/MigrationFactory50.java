/*
 * Stores migration data as five JSON array files in one directory: roles, resource roles, teams,
 * process role requirements and tasks. Each kind has its own list, lookup, save and delete
 * operations. Nothing is cached: every lookup reads the whole file again, and every save or delete
 * reads the full list, changes it in memory and rewrites the whole file. A missing file reads as
 * an empty list, and any read or write failure is rethrown as a RuntimeException carrying the
 * cause. Roles, resource roles, teams and process role requirements are matched by UUID, tasks by
 * name together with path.
 */
package com.torrotix.ds.upgrade.upgrade50;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MigrationFactory50 {

    /**
     * Directory holding the JSON files; the writers create it on first write if it is absent.
     */
    private File migrationDir;

    public MigrationFactory50(File migrationDir){
        this.migrationDir = migrationDir;
    }

    public MigrationFactory50(){
        // Relative path, so it resolves against the process working directory.
        this.migrationDir = new File("../conf/migration");
    }

    /**
     * Returns the security role with the specified ID.
     */
    public MigrationRole50 getRole(UUID id) {
        // Linear scan over a freshly read and sorted list; returns null when no role has the id.
        MigrationRole50 result = null;
        for(MigrationRole50 role : getAllRoles()){
            if(role.getId().equals(id)) {
                result = role;
                break;
            }
        }

        return result;
    }

    /**
     * Parses roles.json element by element with MigrationRole50.fromJSON, then sorts with the
     * role's own compareTo.
     */
    public List<MigrationRole50> getAllRoles() {
        List<MigrationRole50> result = new ArrayList<MigrationRole50>();

        try {
            File rolesFile = new File(migrationDir, "roles.json");
            // A missing file is not an error; the result is then an empty list.
            if (rolesFile.exists()) {
                String rolesString = IO.readText(new FileInputStream(rolesFile));
                JSONArray rolesJson = new JSONArray(rolesString);
                for(int i = 0; i < rolesJson.length(); i++){
                    JSONObject roleJson = rolesJson.getJSONObject(i);
                    result.add(MigrationRole50.fromJSON(roleJson));
                }
            }
        } catch (Exception e) {
            // Malformed JSON, a bad element and an I/O error all surface as this one
            // RuntimeException, and no partial list is returned.
            throw new RuntimeException("Failed to read role JSON", e);
        }

        Collections.sort(result);
        return result;
    }

    /**
     * Upsert: a stored role with the same id is replaced, otherwise the role is added.
     */
    public void saveRole(MigrationRole50 role) {
        try {
            List<MigrationRole50> allRoles = getAllRoles();
            for(MigrationRole50 existingRole : allRoles){
                if(existingRole.getId().equals(role.getId())){
                    // Removing inside the for-each works only because of the break right after;
                    // continuing the loop would throw ConcurrentModificationException.
                    allRoles.remove(existingRole);
                    break;
                }
            }
            // The new or replacing role goes last, so the file holds the sorted roles followed by
            // this one; getAllRoles re-sorts on the next read.
            allRoles.add(role);

            writeRoles(allRoles);

        } catch (Exception e) {
            throw new RuntimeException("Failed to save roles", e);
        }
    }

    /**
     * Matches by id only, so the argument need not be the stored instance. When no id matches, the
     * unchanged list is still rewritten, and a missing roles.json is created holding an empty
     * array.
     */
    public void deleteRole(MigrationRole50 role) {
        try {
            List<MigrationRole50> allRoles = getAllRoles();
            for(MigrationRole50 existingRole : allRoles){
                if(existingRole.getId().equals(role.getId())){
                    allRoles.remove(existingRole);
                    break;
                }
            }

            writeRoles(allRoles);

        } catch (Exception e) {
            throw new RuntimeException("Failed to save roles", e);
        }
    }

    /**
     * Every role is converted with MigrationRole50.toJSON before the file is touched, so a
     * conversion failure leaves the file as it was.
     */
    private void writeRoles(List<MigrationRole50> allRoles) throws JSONException, IOException,
            FileNotFoundException {
        JSONArray rolesJson = new JSONArray();
        for(MigrationRole50 roleToSave : allRoles){
            rolesJson.put(MigrationRole50.toJSON(roleToSave));
        }

        File rolesFile = new File(migrationDir, "roles.json");
        // On the first write this creates the directory chain and an empty file.
        if(!rolesFile.exists()){
            rolesFile.getParentFile().mkdirs();
            rolesFile.createNewFile();
        }

        // Opening the stream truncates the old content; the finally block closes it even if
        // writing fails.
        FileOutputStream out = new FileOutputStream(rolesFile);
        try {
            IO.writeText(out, rolesJson.toString());
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Returns the security resourceRole with the specified ID.
     */
    public MigrationResourceRole50 getResourceRole(UUID id) {
        // Same lookup as getRole, over resourceRoles.json; returns null when nothing matches.
        MigrationResourceRole50 result = null;
        for(MigrationResourceRole50 resourceRole : getAllResourceRoles()){
            if(resourceRole.getId().equals(id)) {
                result = resourceRole;
                break;
            }
        }

        return result;
    }

    /**
     * Same reading steps as getAllRoles, for resourceRoles.json. Sorting uses
     * MigrationResourceRole50.compareTo, which orders by name ignoring case and counts a null name
     * as equal to any other.
     */
    public List<MigrationResourceRole50> getAllResourceRoles() {
        List<MigrationResourceRole50> result = new ArrayList<MigrationResourceRole50>();

        try {
            File resourceRolesFile = new File(migrationDir, "resourceRoles.json");
            if (resourceRolesFile.exists()) {
                String resourceRolesString = IO.readText(new FileInputStream(resourceRolesFile));
                JSONArray resourceRolesJson = new JSONArray(resourceRolesString);
                for(int i = 0; i < resourceRolesJson.length(); i++){
                    JSONObject resourceRoleJson = resourceRolesJson.getJSONObject(i);
                    result.add(MigrationResourceRole50.fromJSON(resourceRoleJson));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to read resourceRole JSON", e);
        }

        Collections.sort(result);
        return result;
    }

    /**
     * Upsert by id into resourceRoles.json, with the same remove-then-break and append-last steps
     * as saveRole.
     */
    public void saveResourceRole(MigrationResourceRole50 resourceRole) {
        try {
            List<MigrationResourceRole50> allResourceRoles = getAllResourceRoles();
            for(MigrationResourceRole50 existingResourceRole : allResourceRoles){
                if(existingResourceRole.getId().equals(resourceRole.getId())){
                    allResourceRoles.remove(existingResourceRole);
                    break;
                }
            }
            allResourceRoles.add(resourceRole);

            writeResourceRoles(allResourceRoles);

        } catch (Exception e) {
            throw new RuntimeException("Failed to save resourceRoles", e);
        }
    }

    /**
     * Removes the entry with a matching id and rewrites resourceRoles.json even when nothing
     * matched.
     */
    public void deleteResourceRole(MigrationResourceRole50 resourceRole) {
        try {
            List<MigrationResourceRole50> allResourceRoles = getAllResourceRoles();
            for(MigrationResourceRole50 existingResourceRole : allResourceRoles){
                if(existingResourceRole.getId().equals(resourceRole.getId())){
                    allResourceRoles.remove(existingResourceRole);
                    break;
                }
            }

            writeResourceRoles(allResourceRoles);

        } catch (Exception e) {
            throw new RuntimeException("Failed to save resourceRoles", e);
        }
    }

    /**
     * Same write steps as writeRoles, aimed at resourceRoles.json.
     */
    private void writeResourceRoles(List<MigrationResourceRole50> allResourceRoles)
            throws JSONException, IOException, FileNotFoundException {
        JSONArray resourceRolesJson = new JSONArray();
        for(MigrationResourceRole50 resourceRoleToSave : allResourceRoles){
            resourceRolesJson.put(MigrationResourceRole50.toJSON(resourceRoleToSave));
        }

        File resourceRolesFile = new File(migrationDir, "resourceRoles.json");
        if(!resourceRolesFile.exists()){
            resourceRolesFile.getParentFile().mkdirs();
            resourceRolesFile.createNewFile();
        }

        FileOutputStream out = new FileOutputStream(resourceRolesFile);
        try {
            IO.writeText(out, resourceRolesJson.toString());
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Returns the team with the specified ID.
     */
    public MigrationTeam50 getTeam(UUID id) {
        // Returns null when no team in teams.json has the id.
        MigrationTeam50 result = null;
        for(MigrationTeam50 Team : getAllTeams()){
            if(Team.getId().equals(id)) {
                result = Team;
                break;
            }
        }

        return result;
    }

    /**
     * Reads teams.json and sorts the result with MigrationTeam50's compareTo.
     */
    public List<MigrationTeam50> getAllTeams() {
        List<MigrationTeam50> result = new ArrayList<MigrationTeam50>();

        try {
            File teamsFile = new File(migrationDir, "teams.json");
            if (teamsFile.exists()) {
                String teamsString = IO.readText(new FileInputStream(teamsFile));
                JSONArray teamsJson = new JSONArray(teamsString);
                for(int i = 0; i < teamsJson.length(); i++){
                    JSONObject teamJson = teamsJson.getJSONObject(i);
                    result.add(MigrationTeam50.fromJSON(teamJson));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to read team JSON", e);
        }

        Collections.sort(result);
        return result;
    }

    /**
     * Upsert by id; the replacing or new team is appended last before the whole file is rewritten.
     */
    public void saveTeam(MigrationTeam50 team) {
        try {
            List<MigrationTeam50> allTeams = getAllTeams();
            for(MigrationTeam50 existingTeam : allTeams){
                if(existingTeam.getId().equals(team.getId())){
                    allTeams.remove(existingTeam);
                    break;
                }
            }
            allTeams.add(team);

            writeTeams(allTeams);

        } catch (Exception e) {
            throw new RuntimeException("Failed to save teams", e);
        }
    }

    /**
     * Delete by id; the file is rewritten whether or not a team matched.
     */
    public void deleteTeam(MigrationTeam50 team) {
        try {
            List<MigrationTeam50> allTeams = getAllTeams();
            for(MigrationTeam50 existingTeam : allTeams){
                if(existingTeam.getId().equals(team.getId())){
                    allTeams.remove(existingTeam);
                    break;
                }
            }

            writeTeams(allTeams);

        } catch (Exception e) {
            throw new RuntimeException("Failed to save teams", e);
        }
    }

    /**
     * Writes teams.json, creating it and its directory when they are missing.
     */
    private void writeTeams(List<MigrationTeam50> allTeams) throws JSONException, IOException,
            FileNotFoundException {
        JSONArray teamsJson = new JSONArray();
        for(MigrationTeam50 teamToSave : allTeams){
            teamsJson.put(MigrationTeam50.toJSON(teamToSave));
        }

        File teamsFile = new File(migrationDir, "teams.json");
        if(!teamsFile.exists()){
            teamsFile.getParentFile().mkdirs();
            teamsFile.createNewFile();
        }

        FileOutputStream out = new FileOutputStream(teamsFile);
        try {
            IO.writeText(out, teamsJson.toString());
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Reads migrationProcessRoleRequirements.json. Unlike roles and teams, this list is not
     * sorted, so file order is kept; a newly saved requirement therefore reads back last.
     */
    public List<MigrationProcessRoleRequirement50> getAllProcessRoleRequirements(){
        List<MigrationProcessRoleRequirement50> result = new ArrayList<MigrationProcessRoleRequirement50>();
        try {
            File ProcessRoleRequirementsFile = new File(migrationDir, "migrationProcessRoleRequirements.json");
            if (ProcessRoleRequirementsFile.exists()) {
                String resourceRolesString = IO.readText(new FileInputStream(ProcessRoleRequirementsFile));
                JSONArray resourceRolesJson = new JSONArray(resourceRolesString);
                for(int i = 0; i < resourceRolesJson.length(); i++){
                    JSONObject resourceRoleJson = resourceRolesJson.getJSONObject(i);
                    result.add(MigrationProcessRoleRequirement50.fromJSON(resourceRoleJson));
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to read migration process role requirement JSON", e);
        }
        return result;
    }

    /**
     * Returns null when no requirement has the id; every call re-reads the file.
     */
    public MigrationProcessRoleRequirement50 getProcessRoleRequirement(UUID id) {
        MigrationProcessRoleRequirement50 result = null;
        for(MigrationProcessRoleRequirement50 role : getAllProcessRoleRequirements()){
            if(role.getId().equals(id)) {
                result = role;
                break;
            }
        }

        return result;
    }

    /**
     * Upsert by id: a stored requirement with the same id is dropped and the given one appended,
     * so a replacement moves to the end of the order that reads keep.
     */
    public void saveProcessRoleRequirement(MigrationProcessRoleRequirement50 team) {
        try {
            List<MigrationProcessRoleRequirement50> allProcessRoleRequirements =
                getAllProcessRoleRequirements();
            for(MigrationProcessRoleRequirement50 existingProcessRoleRequirement : allProcessRoleRequirements){
                if(existingProcessRoleRequirement.getId().equals(team.getId())){
                    allProcessRoleRequirements.remove(existingProcessRoleRequirement);
                    break;
                }
            }

            allProcessRoleRequirements.add(team);
            writeProcessRoleRequirements(allProcessRoleRequirements);
        } catch (Exception e) {
            throw new RuntimeException("Failed to save process role requirements", e);
        }
    }

    /**
     * Delete by id, then rewrite; with no match the file is rewritten unchanged.
     */
    public void deleteProcessRoleRequirement(MigrationProcessRoleRequirement50 team) {
        try {
            List<MigrationProcessRoleRequirement50> allProcessRoleRequirements =
                getAllProcessRoleRequirements();
            for(MigrationProcessRoleRequirement50 existingProcessRoleRequirement : allProcessRoleRequirements){
                if(existingProcessRoleRequirement.getId().equals(team.getId())){
                    allProcessRoleRequirements.remove(existingProcessRoleRequirement);
                    break;
                }
            }

            writeProcessRoleRequirements(allProcessRoleRequirements);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save process role requirements", e);
        }
    }

    /**
     * Same steps as the other writers, aimed at migrationProcessRoleRequirements.json.
     */
    private void writeProcessRoleRequirements(
            List<MigrationProcessRoleRequirement50> allProcessRoleRequirements)
            throws JSONException, IOException, FileNotFoundException {
        JSONArray teamsJson = new JSONArray();
        for(MigrationProcessRoleRequirement50 teamToSave : allProcessRoleRequirements){
            teamsJson.put(MigrationProcessRoleRequirement50.toJSON(teamToSave));
        }

        File teamsFile = new File(migrationDir, "migrationProcessRoleRequirements.json");
        if(!teamsFile.exists()){
            teamsFile.getParentFile().mkdirs();
            teamsFile.createNewFile();
        }

        FileOutputStream out = new FileOutputStream(teamsFile);
        try {
            IO.writeText(out, teamsJson.toString());
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Reads tasks.json in file order, with no sorting.
     */
    public List<MigrationTask50> getAllTasks() {
        List<MigrationTask50> result = new ArrayList<MigrationTask50>();

        try {
            File taskFile = new File(migrationDir, "tasks.json");
            if (taskFile.exists()) {
                String tasksString = IO.readText(new FileInputStream(taskFile));
                JSONArray tasksJson = new JSONArray(tasksString);
                for(int i = 0; i < tasksJson.length(); i++){
                    JSONObject taskJson = tasksJson.getJSONObject(i);
                    result.add(MigrationTask50.fromJSON(taskJson));
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to read migration task JSON", e);
        }

        return result;
    }

    /**
     * A task matches only when both name and path are equal. For example, tasks named "a" under
     * paths "x" and "y" are two separate tasks, and getTask("y", "a") returns only the second.
     * Note that path comes first in the arguments.
     */
    public MigrationTask50 getTask(String path, String name) {
        MigrationTask50 result = null;
        for(MigrationTask50 task : getAllTasks()){
            if(task.getName().equals(name) && task.getPath().equals(path)) {
                result = task;
                break;
            }
        }

        return result;
    }

    /**
     * Upsert keyed by name and path together; a task with the same name but a new path is added,
     * not replaced.
     */
    public void saveTask(MigrationTask50 task) {
        try {
            List<MigrationTask50> allTasks = getAllTasks();
            for(MigrationTask50 existingTask : allTasks){
                if(existingTask.getName().equals(task.getName()) &&
                        existingTask.getPath().equals(task.getPath())){
                    allTasks.remove(existingTask);
                    break;
                }
            }

            allTasks.add(task);
            writeTasks(allTasks);
        } catch (Exception e) {
            throw new RuntimeException("Failed to save process role requirements", e);
        }
    }

    /**
     * Removes the first task whose name and path both match, then rewrites tasks.json.
     */
    public void deleteTask(MigrationTask50 task) {
        try {
            List<MigrationTask50> allTasks = getAllTasks();
            for(MigrationTask50 existingTask : allTasks){
                if(existingTask.getName().equals(task.getName()) &&
                        existingTask.getPath().equals(task.getPath())){
                    allTasks.remove(existingTask);
                    break;
                }
            }

            writeTasks(allTasks);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to save process role requirements", e);
        }
    }

    /**
     * Same write steps as the other writers, aimed at tasks.json.
     */
    private void writeTasks(List<MigrationTask50> allTasks)
            throws JSONException, IOException, FileNotFoundException {
        JSONArray tasksJson = new JSONArray();
        for(MigrationTask50 taskToSave : allTasks){
            tasksJson.put(MigrationTask50.toJSON(taskToSave));
        }

        File tasksFile = new File(migrationDir, "tasks.json");
        if(!tasksFile.exists()){
            tasksFile.getParentFile().mkdirs();
            tasksFile.createNewFile();
        }

        FileOutputStream out = new FileOutputStream(tasksFile);
        try {
            IO.writeText(out, tasksJson.toString());
            out.flush();
        } finally {
            out.close();
        }
    }
}
