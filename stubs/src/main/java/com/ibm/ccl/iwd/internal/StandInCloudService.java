/*
 * Stand-in for the client library of a cloud-pattern server (this package), which no reachable
 * registry serves. Only the members the project calls are here. It reaches no real server: it
 * connects only to the stand-in cloud server, which serves a JSON file (see StandInCloudService).
 */
package com.ibm.ccl.iwd.internal;

import com.ibm.ccl.iwd.internal.exceptions.InvalidHostException;
import com.ibm.ccl.iwd.internal.exceptions.NotFoundException;
import com.ibm.ccl.iwd.internal.resources.CloudGroup;
import com.ibm.ccl.iwd.internal.resources.CloudGroupReference;
import com.ibm.ccl.iwd.internal.resources.EnvironmentProfile;
import com.ibm.ccl.iwd.internal.resources.IpGroup;
import com.ibm.ccl.iwd.internal.resources.IpGroupReference;
import com.ibm.ccl.iwd.internal.resources.VirtualSystemPattern;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A session with a stand-in cloud: a JSON file, served by the stand-in cloud server
 * ({@link StandInCloudServer}) at the http: URL given to connect, that holds what a
 * cloud-pattern server would list, each entry with a numeric "id" and a "name":
 * <pre>
 * { "virtualSystemPatterns": [ {"id", "name", "description", "parts": [...]} ],
 *   "cloudGroups":           [ {"id", "name", "description", "owner"} ],
 *   "ipGroups":              [ {"id", "name"} ],
 *   "environmentProfiles":   [ {"id", "name", "description",
 *                               "cloudGroups": [ {"id", "ipGroups": [ipGroupId, ...]} ]} ],
 *   "virtualSystems":        [ {"id", "name", ...} ] }
 * </pre>
 * An environment profile names its cloud groups and their IP groups by id. The provisioning
 * library's stand-in (weaver_api.rb) reads the patterns' parts from the same file and adds a
 * virtual system for each deployment; deleteVirtualSystem removes it again. connect asks the
 * stand-in cloud server for the file: URL of its file, and every call reads the file anew, so
 * changes to it show at once. Any URL that names no stand-in cloud server is unreachable.
 */
class StandInCloudService implements IIWDService {

    private File cloud;

    StandInCloudService() {
    }

    /** A session with the stand-in cloud in that file (the stand-in cloud server's own). */
    StandInCloudService(File cloud) {
        this.cloud = cloud;
    }

    @Override
    public void connect(String url, String username, String password)
            throws InvalidHostException, IOException {
        File file = null;
        try {
            URL cloudFile = new URL(url.replaceAll("/+$", "") + StandInCloudServer.CLOUD_FILE);
            if ("http".equals(cloudFile.getProtocol())) {
                try (Scanner answer = new Scanner(cloudFile.openStream(), "UTF-8")) {
                    file = new File(new URI(answer.useDelimiter("\\A").next()));
                }
            }
        }
        catch (Exception noStandInCloud) {
            // any other URL names no stand-in cloud
        }
        if (file == null || !file.isFile()) {
            throw new InvalidHostException("No cloud-pattern server is reachable at " + url);
        }
        cloud = file;
        read();
    }

    @Override
    public List<VirtualSystemPattern> getVirtualSystemPatterns() throws IOException {
        List<VirtualSystemPattern> result = new ArrayList<VirtualSystemPattern>();
        for (final JSONObject entry : entries("virtualSystemPatterns")) {
            result.add(new VirtualSystemPattern() {
                public long getId() { return entry.optLong("id"); }
                public String getName() { return entry.optString("name", null); }
                public String getDescription() { return entry.optString("description", null); }
            });
        }
        return result;
    }

    @Override
    public List<CloudGroup> getCloudGroups() throws IOException {
        List<CloudGroup> result = new ArrayList<CloudGroup>();
        for (JSONObject entry : entries("cloudGroups")) {
            result.add(cloudGroup(entry));
        }
        return result;
    }

    @Override
    public CloudGroup getCloudGroup(long id) throws IOException, NotFoundException {
        return cloudGroup(entry("cloudGroups", id));
    }

    @Override
    public List<EnvironmentProfile> getEnvironmentProfiles() throws IOException, NotFoundException {
        List<EnvironmentProfile> result = new ArrayList<EnvironmentProfile>();
        for (JSONObject entry : entries("environmentProfiles")) {
            result.add(environmentProfile(entry));
        }
        return result;
    }

    @Override
    public EnvironmentProfile getEnvironmentProfile(long id) throws IOException, NotFoundException {
        return environmentProfile(entry("environmentProfiles", id));
    }

    @Override
    public List<IpGroup> getIpGroups() throws IOException {
        List<IpGroup> result = new ArrayList<IpGroup>();
        for (final JSONObject entry : entries("ipGroups")) {
            result.add(new IpGroup() {
                public long getId() { return entry.optLong("id"); }
                public String getName() { return entry.optString("name", null); }
            });
        }
        return result;
    }

    /** Removes the virtual system from the stand-in cloud. */
    @Override
    public void deleteVirtualSystem(long id) throws IOException, NotFoundException {
        synchronized (StandInCloudService.class) {
            JSONObject json = read();
            JSONArray kept = new JSONArray();
            boolean found = false;
            for (JSONObject system : entries(json, "virtualSystems")) {
                if (system.optLong("id") == id) {
                    found = true;
                }
                else {
                    kept.put(system);
                }
            }
            if (!found) {
                throw new NotFoundException("No virtual system " + id);
            }
            try {
                json.put("virtualSystems", kept);
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            write(json);
        }
    }

    /** Adds the virtual system to the stand-in cloud with the next free id; that id. */
    long addVirtualSystem(JSONObject system) throws IOException {
        synchronized (StandInCloudService.class) {
            JSONObject json = read();
            long id = 1;
            for (JSONObject existing : entries(json, "virtualSystems")) {
                id = Math.max(id, existing.optLong("id") + 1);
            }
            try {
                if (!json.has("virtualSystems")) {
                    json.put("virtualSystems", new JSONArray());
                }
                json.getJSONArray("virtualSystems").put(system.put("id", id));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            write(json);
            return id;
        }
    }

    /** The file: URL of the stand-in cloud's file. */
    URI file() {
        return cloud.toURI();
    }

    private void write(JSONObject json) throws IOException {
        try {
            // written aside and moved in, so that a reader never sees a half-written cloud
            Path written = Files.write(cloud.toPath().resolveSibling(cloud.getName() + ".new"),
                json.toString(2).getBytes(StandardCharsets.UTF_8));
            Files.move(written, cloud.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private CloudGroup cloudGroup(final JSONObject entry) {
        return new CloudGroup() {
            public long getId() { return entry.optLong("id"); }
            public String getName() { return entry.optString("name", null); }
            public String getDescription() { return entry.optString("description", null); }
            public long getOwnerId() { return entry.optLong("owner"); }
        };
    }

    /** The profile's cloud groups and their IP groups, with their names looked up by id. */
    private EnvironmentProfile environmentProfile(final JSONObject entry) throws IOException, NotFoundException {
        final List<CloudGroupReference> cloudGroups = new ArrayList<CloudGroupReference>();
        for (JSONObject reference : entries(entry, "cloudGroups")) {
            final long cloudGroupId = reference.optLong("id");
            final String cloudGroupName = entry("cloudGroups", cloudGroupId).optString("name", null);
            final List<IpGroupReference> ipGroups = new ArrayList<IpGroupReference>();
            JSONArray ipGroupIds = reference.optJSONArray("ipGroups");
            for (int i = 0; ipGroupIds != null && i < ipGroupIds.length(); i++) {
                final long ipGroupId = ipGroupIds.optLong(i);
                final String ipGroupName = entry("ipGroups", ipGroupId).optString("name", null);
                ipGroups.add(new IpGroupReference() {
                    public long getId() { return ipGroupId; }
                    public String getName() { return ipGroupName; }
                });
            }
            cloudGroups.add(new CloudGroupReference() {
                public long getId() { return cloudGroupId; }
                public String getName() { return cloudGroupName; }
                public List<IpGroupReference> getIpGroups() { return ipGroups; }
            });
        }
        return new EnvironmentProfile() {
            public long getId() { return entry.optLong("id"); }
            public String getName() { return entry.optString("name", null); }
            public String getDescription() { return entry.optString("description", null); }
            public List<CloudGroupReference> getCloudGroups() { return cloudGroups; }
        };
    }

    JSONObject entry(String list, long id) throws IOException, NotFoundException {
        for (JSONObject entry : entries(list)) {
            if (entry.optLong("id") == id) {
                return entry;
            }
        }
        throw new NotFoundException("No " + list + " entry with id " + id);
    }

    List<JSONObject> entries(String list) throws IOException {
        return entries(read(), list);
    }

    static List<JSONObject> entries(JSONObject json, String list) throws IOException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray array = json.optJSONArray(list);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry == null) {
                throw new IOException("Entry " + i + " of " + list + " is not an object");
            }
            result.add(entry);
        }
        return result;
    }

    JSONObject read() throws IOException {
        if (cloud == null) {
            throw new IllegalStateException("not connected to a cloud-pattern server");
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(cloud.toPath()), StandardCharsets.UTF_8));
        }
        catch (JSONException e) {
            throw new IOException("The stand-in cloud " + cloud + " is not a JSON object: " + e.getMessage(), e);
        }
    }
}
