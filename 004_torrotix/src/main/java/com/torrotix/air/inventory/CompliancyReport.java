package com.torrotix.air.inventory;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Compares desired inventory with what resources have. A subclass's run registers, per resource,
 * each desired version and then whether the resource has it (correct) or not (missing); this class
 * keeps and reports the tallies. A resource is noncompliant when it misses any desired version.
 */
public abstract class CompliancyReport {

    private final Map<String, List<CompliancyEntry>> desired = new LinkedHashMap<String, List<CompliancyEntry>>();
    private final Map<String, List<CompliancyEntry>> correct = new LinkedHashMap<String, List<CompliancyEntry>>();
    private final Map<String, List<CompliancyEntry>> missing = new LinkedHashMap<String, List<CompliancyEntry>>();

    /**
     * Works out the report, registering its entries.
     */
    public abstract void run();

    protected void registerDesiredEntry(String resourceId, String versionId, String status) {
        register(desired, resourceId, versionId, status);
    }

    protected void registerCorrectEntry(String resourceId, String versionId, String status) {
        register(correct, resourceId, versionId, status);
    }

    protected void registerMissingEntry(String resourceId, String versionId, String status) {
        register(missing, resourceId, versionId, status);
    }

    private static void register(Map<String, List<CompliancyEntry>> map, String resourceId, String versionId,
            String status) {
        List<CompliancyEntry> entries = map.get(resourceId);
        if (entries == null) {
            entries = new ArrayList<CompliancyEntry>();
            map.put(resourceId, entries);
        }
        entries.add(new CompliancyEntry(resourceId, versionId, status));
    }

    public int getDesiredEntryCount() {
        return count(desired);
    }

    public int getCorrectEntryCount() {
        return count(correct);
    }

    public int getMissingEntryCount() {
        return count(missing);
    }

    private static int count(Map<String, List<CompliancyEntry>> map) {
        int result = 0;
        for (List<CompliancyEntry> entries : map.values()) {
            result += entries.size();
        }
        return result;
    }

    /**
     * @return every desired registration, of every resource
     */
    public List<CompliancyEntry> getDesiredVersions() {
        return all(desired);
    }

    /**
     * @return every correct registration, of every resource
     */
    public List<CompliancyEntry> getCorrectVersions() {
        return all(correct);
    }

    private static List<CompliancyEntry> all(Map<String, List<CompliancyEntry>> map) {
        List<CompliancyEntry> result = new ArrayList<CompliancyEntry>();
        for (List<CompliancyEntry> entries : map.values()) {
            result.addAll(entries);
        }
        return result;
    }

    /**
     * @return the ids of the resources with desired versions
     */
    public Set<String> getDesiredResources() {
        return Collections.unmodifiableSet(desired.keySet());
    }

    /**
     * @return the ids of the resources that have at least one desired version
     */
    public Set<String> getCorrectResources() {
        return Collections.unmodifiableSet(correct.keySet());
    }

    /**
     * @return the ids of the resources that miss at least one desired version
     */
    public Set<String> getNoncompliantResources() {
        return Collections.unmodifiableSet(missing.keySet());
    }

    public List<CompliancyEntry> getDesiredVersionsForResource(String resourceId) {
        return forResource(desired, resourceId);
    }

    public List<CompliancyEntry> getCorrectVersionsForResource(String resourceId) {
        return forResource(correct, resourceId);
    }

    public List<CompliancyEntry> getMissingVersionsForResource(String resourceId) {
        return forResource(missing, resourceId);
    }

    private static List<CompliancyEntry> forResource(Map<String, List<CompliancyEntry>> map, String resourceId) {
        List<CompliancyEntry> entries = map.get(resourceId);
        return (entries == null) ? Collections.<CompliancyEntry>emptyList() : Collections.unmodifiableList(entries);
    }

    /**
     * Looks the noncompliant resources up in the calling thread's transaction.
     *
     * @return the noncompliant resources by id; a resource that no longer exists maps to null
     */
    public Map<String, Resource> getNonCompliantResourceMap() {
        Map<String, Resource> result = new LinkedHashMap<String, Resource>();
        for (String resourceId : missing.keySet()) {
            result.put(resourceId, FactoryLookup.getResourceFactory().getResourceForId(UUID.fromString(resourceId)));
        }
        return result;
    }
}
