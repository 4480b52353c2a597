package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.PropSheetDefAndTemplateResolverImpl;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Type;

/***
 * The property context houses the properties used for resolution.
 * Contexts are mapped during resolution with PropertyContextGroupMapping objects. These will assign a prop sheet
 * to a particular "prefix".
 */

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "rt_property_context")
public class PropertyContext extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 6155534141164385597L;

    // Matches ${...} expressions; a closing brace inside the expression may be escaped with a backslash
    private static final String TOKEN_STRING = "[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]";
    /**
     * Group 1 is the text between "${" and the closing "}". A backslash may escape a "}" so it
     * does not end the match, and DOTALL lets an expression span lines. For example, "${p:a\}b}"
     * yields group 1 "p:a\}b". The possessive quantifier stops the pattern from backtracking on
     * long inputs.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile(TOKEN_STRING,
                                                                 Pattern.DOTALL | Pattern.MULTILINE);

    private static final Logger log = Logger.getLogger(PropertyContext.class);

    private class StringLengthComparator
            implements Comparator<String> {

        @Override
        public int compare(String string1, String string2) {
            // Longer strings sort first. Lengths are non-negative, so the subtraction cannot
            // overflow. For example, "abcd" comes before "ab".
            return string2.length() - string1.length();
        }
    }

    public interface PropSheetDefAndTemplateResolver {
        public void resolve(Map<Handle, PropSheet> propSheetsByHandle);
    }

    /**
     * Creates a new property context with no mapped properties and no mapped prop sheets
     * @return a property context with no entries
     */
    public static PropertyContext create() {
        PropertyContext result = new PropertyContext();
        // Contexts made here number their mappings from 0. The no-argument constructor otherwise
        // starts from the current time in milliseconds.
        result.nextMappingIndex = 0;
        return result;
    }

    /***
     * Creates a property context with a list of prefixed properties. This will not create a default mapping, properties must be mapped separately
     * @param properties a map of full-path properties
     * @return a property context holding the given properties
     */
    public static PropertyContext create(Map<String, String> properties) {
        return new PropertyContext(properties);
    }

    /***
     * FOR CACHE PURPOSES ONLY. Do not use in any other context
     * @param contextId - ID
     * @param propertyResolutionMap - Property map
     * @param secureValues - Secure Property set
     * @return a read-only property context from an existing context
     */
    public static PropertyContext createPropertyContextFromCache(UUID contextId,
                                                                 SecurePropMap propertyResolutionMap,
                                                                 SecurePropSet secureValues) {
        // The passed map and set are locked in place, so the caller's instances become
        // unmodifiable too. Because the resolution map is non-null, initCache never runs for this
        // context, and fromCache enables tryGetDirectlyFromPropSheet.
        PropertyContext result = create();
        result.id = contextId;
        result.propertyResolutionMap = propertyResolutionMap;
        result.propertyResolutionMap.setUnmodifiable();
        result.secureValues = secureValues;
        result.secureValues.setUnmodifiable();
        result.fromCache = true;
        return result;
    }

    /***
     * Creates a read-only property context from already resolved values
     * @param propertyResolutionMap - Property map
     * @param secureValues - Secure Property set
     * @return a read-only property context from an existing context
     */
    public static PropertyContext createPropertyContextFromExistingValues(Map<String, String> propertyResolutionMap,
                                                                          Set<String> secureValues) {
        PropertyContext result = create();
        SecurePropMap secureMap = new SecurePropMap();
        SecurePropSet secureSet = new SecurePropSet();
        for (Map.Entry<String, String> entry : propertyResolutionMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Secure status is decided by the value, not the key. Any property whose value equals
            // a secure value is stored as secure, e.g. value "s3cret" under both "pw" and "note"
            // marks both secure.
            boolean secure = secureValues.contains(value);
            secureMap.put(key, value, secure);
        }
        secureSet.addAll(secureValues);

        result.propertyResolutionMap = secureMap;
        result.propertyResolutionMap.setUnmodifiable();
        result.secureValues = secureSet;
        result.secureValues.setUnmodifiable();
        result.fromCache = true;
        return result;
    }

    static String escapeForAllProperties(String key) {
        // Backslashes must be doubled first, so the backslashes added before "," and "=" are not
        // doubled again. For example, a,b=c\d becomes a\,b\=c\\d.
        return key.replace("\\", "\\\\")
                .replace(",", "\\,")
                .replace("=", "\\=");
    }

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @OneToOne
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @JoinColumn(name = "prop_sheet_id", updatable = false)
    // no foreign key: the request clean-up (ProcessRequestBaseFactory) deletes the sheets before
    // their contexts
    @ForeignKey(name = "none")
    private PropSheet propSheet = new PropSheet();

    @OneToMany(mappedBy = "propertyContext")
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @OrderBy("order")
    private List<PropertyContextGroupMapping> mappings = new ArrayList<>();

    @Transient
    private transient long nextMappingIndex;

    @Transient
    private transient SecurePropMap propertyResolutionMap;

    @Transient
    private transient SecurePropSet secureValues;

    // Extra properties are a way to pass in properties that are not coming from the cache. A single prop block
    // (ie. process) needing to pass information into blocks that can be called by the original block.
    @Transient
    private transient Map<String, String> extraProperties;

    // Extra secure values; ie. passwords from a single block to another
    @Transient
    private transient Set<String> extraSecureValues;

    // Resolves prop sheet defs and templates; replaceable via setPropSheetDefAndTemplateresolver
    @Transient
    private transient PropSheetDefAndTemplateResolver psr = new PropSheetDefAndTemplateResolverImpl();

    @Transient
    transient boolean fromCache = false;

    @Transient
    transient Map<String, List<PropertyContextGroupMapping>> mappingsMap =
            new HashMap<String, List<PropertyContextGroupMapping>>();

    private PropertyContext() {
        nextMappingIndex = System.currentTimeMillis();
    }

    /**
     * This constructor does not run the no-argument one, so nextMappingIndex stays 0. All given
     * values are stored as non-secure.
     */
    private PropertyContext(Map<String, String> properties) {
        for (Map.Entry<String, String> property : properties.entrySet()) {
            propSheet.setPropValue(property.getKey(), property.getValue());
        }
    }

    /**
     * @return the UUID
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * Gets the propsheet used to lookup properties
     * @return the property context's own prop sheet
     */
    public PropSheet getPropSheet() {
        return propSheet;
    }

    /***
     * Sets extra properties map to pass along internally to related blocks.
     * @param extraProperties extra properties to be used in resolution
     */
    public void setExtraProperties(Map<String, String> extraProperties) {
        // Copied so later changes to the caller's map have no effect. A null argument fails here.
        this.extraProperties = new HashMap<>(extraProperties);
    }

    /**
     * Extra secret values to be used in internal block calls
     *
     * @param extraSecureValues extra secret values to be used in internal block calls
     */
    public void setExtraSecureValues(Set<String> extraSecureValues) {
        this.extraSecureValues = new HashSet<>(extraSecureValues);
    }

    /**
     * Gets list of mappings associated with property context
     * @return list of mappings
     */
    public List<PropertyContextGroupMapping> getPropSheetMappings() {
        // A read-only view; it still reflects mappings added later.
        return Collections.unmodifiableList(mappings);
    }

    public SecurePropMap getPropertyResolutionMap() {
        SecurePropMap result = propertyResolutionMap;
        if (result == null) {
            initCache();
            result = propertyResolutionMap;
        }

        // With extra properties, each call returns a new merged copy, leaving the cached map
        // unchanged.
        if (extraProperties != null && !extraProperties.isEmpty()) {
            SecurePropMap finalResult = new SecurePropMap();
            finalResult.putAll(result);
            result = finalResult;

            result.putAll(extraProperties);
            result.setUnmodifiable();
        }

        return result;
    }

    /***
     * Fetches the list of query values and resolves them
     * @param properties insecure property query map
     * @return the list of resolved properties from the passed in properties (the input is a reference value)
     */
    public Map<String, String> getResolvedProperties(Map<String, String> properties) {
        return getResolvedProperties(properties, false);
    }

    /***
     * Fetches the list of query values and resolves them
     * @param properties insecure property query map
     * @param enforcePropertyResolution if unresolved property expressions should fail the resolution, when the system is configured to do so
     * @return the list of resolved properties from the passed in properties (the input is a reference value)
     */
    public Map<String, String> getResolvedProperties(Map<String, String> properties, boolean enforcePropertyResolution) {
        SecurePropMap securePropMap = new SecurePropMap();
        securePropMap.putAll(properties);
        SecurePropMap result = getSecureResolvedProperties(securePropMap, enforcePropertyResolution);
        return result.getUnmodifiableInsecureInnerMap();
    }

    private SecurePropMap getSecureResolvedProperties(SecurePropMap properties, boolean enforcePropertyResolution) {
        SecurePropMap result = new SecurePropMap();
        Set<String> secureKeys = properties.getSecureKeys();
        Map<String, String> insecureProperties = properties.getUnmodifiableInsecureInnerMap();
        PropertyContextPropertyResolver resolver = new PropertyContextPropertyResolver(this);
        List<String> unresolvedProps = new ArrayList<>();
        for (Map.Entry<String, String> property : insecureProperties.entrySet()) {
            String resolvedProp = resolver.resolve(property.getValue());
            // Unresolved expressions are collected only on request. They fail the call only if the
            // system is also configured to fail on them.
            if (enforcePropertyResolution) {
                unresolvedProps.addAll(findUnresolvedPropertyExpressions(resolvedProp));
            }

            boolean secure = false;
            if (secureKeys.contains(property.getKey())) {
                secure = true;
            }

            result.put(property.getKey(), resolvedProp, secure);
        }

        if (!unresolvedProps.isEmpty() && SystemConfiguration.getInstance().isFailProcessesWithUnresolvedProperties()) {
            String errorMessage = "The following properties were left unresolved: ";
            errorMessage = errorMessage + StringUtils.join(unresolvedProps, ", ") + ". ";
            errorMessage = errorMessage + "Please ensure their values have been given and that the property names are spelled correctly";
            throw new UnresolvedPropertyException(errorMessage);
        }

        result.setUnmodifiable();
        return result;
    }

    /***
     * Finds the property expressions (${p:...} or ${property:...}) left in the given expression
     * @param expression expression to search
     * @return the unresolved property expressions found
     */
    public List<String> findUnresolvedPropertyExpressions(String expression) {
        List<String> result = new ArrayList<>();
        if (!StringUtil.isEmpty(expression)) {
            Matcher matcher = TOKEN_PATTERN.matcher(expression);
            while (matcher.find()) {
                String match = matcher.group(1);
                // Only p: and property: expressions count, case-insensitively, and the whole
                // ${...} text is reported. For example, "${p:x} ${env/y}" gives ["${p:x}"].
                if (match.toLowerCase().startsWith("property:") || match.toLowerCase().startsWith("p:")) {
                    result.add(matcher.group());
                }
            }
        }
        return result;
    }

    public Map<String, String> getResolvedProperties(String... propertyNames) {
        return getResolvedProperties(Arrays.asList(propertyNames));
    }

    public Map<String, String> getResolvedProperties(Collection<String> propertyNames) {
        Map<String, String> result = new HashMap<String, String>();
        Map<String, String> providerSource = getPropertyResolutionMap().getUnmodifiableInsecureInnerMap();
        PropertyContextPropertyResolver resolver = new PropertyContextPropertyResolver(this);

        for (String propertyName : propertyNames) {
            String resolvedProp = resolver.resolve(providerSource.get(propertyName));
            result.put(propertyName, resolvedProp);
        }

        return result;
    }

    /***
     * Secure value retrieval - uses the entire prop map to determine secures/non-secures
     * @return the set of secure values
     */
    public SecurePropSet getSecureValues() {
        SecurePropSet result = secureValues;
        // Secure values are built together with the resolution map when it does not exist yet.
        // While that build is in progress this can return null.
        if (result == null && propertyResolutionMap == null) {
            initCache();
            result = secureValues;
        }

        // Add in extra secure values that came from a call to another block
        if (extraSecureValues != null && !extraSecureValues.isEmpty()) {
            SecurePropSet propSet = new SecurePropSet();
            propSet.addAll(result.getUnmodifiableUnencryptedSet());
            result = propSet;

            result.addAll(extraSecureValues);
            result.setUnmodifiable();
        }

        return result;
    }

    /***
     * Resolves a single property value against the built property context - mappings and all
     * @param value property value to resolve
     * @return resolved value
     */
    public String getResolvedProperty(String value) {
        return getResolvedProperty(value, false);
    }

    public String getResolvedProperty(String value,
                                      boolean enforcePropertyResolution) {
        Map<String, String> propertyMap = new HashMap<String, String>();
        // The value is resolved as the only entry of a one-entry map and read back from it.
        propertyMap.put("", value);
        return getResolvedProperties(propertyMap, enforcePropertyResolution).get("");
    }

    /**
     * Adds a mapping between the specified prop sheet and the specified property path. This will always put it in at the end.
     * @param prefix - string representing a property path to put the mapping at.
     * @param propSheet - property sheet
     */
    public void addMapping(String prefix, PropSheet propSheet) {
        // Null or unsaved sheets are ignored. The resolution map is not rebuilt, so mappings added
        // after it exists are not reflected in it.
        if (propSheet == null || propSheet.getId() == null) {
            return;
        }

        PropertyContextGroupMapping mapping = new PropertyContextGroupMapping(this, prefix, propSheet);
        mappings.add(mapping);
    }

    public Map<String, String> getPropertiesByPath(String prefix) {
        return getPropertiesByPath(prefix, false);
    }

    public Map<String, String> getPropertiesByPath(String prefix, boolean enforcePropertyResolution) {
        // if the name doesn't end with '/' then append it to the path
        if (!prefix.endsWith("/")) {
            prefix += "/";
        }

        Map<String, String> result = new HashMap<String, String>();
        Map<String, String> allProperties = getResolvedProperties(propSheet.getPropMap(), enforcePropertyResolution);
        for (Map.Entry<String, String> property : allProperties.entrySet()) {
            String origName = property.getKey();
            if (origName.startsWith(prefix)) {
                String value = property.getValue();
                String finalName = origName.substring(prefix.length());
                result.put(finalName, value);
            }
        }
        return result;
    }


    public Integer getVersionForPropSheetPath(String path) {
        Integer result = null;
        // When several mappings use the same path, the last one wins; null if none match.
        for (PropertyContextGroupMapping mapping : mappings) {
            Handle handle = mapping.getPropSheetHandle();
            if (handle != null && StringUtils.equals(handle.getPath(), path)) {
                result = handle.getVersion();
            }
        }
        return result;
    }

    public List<String> getPropertyPrefixes() {
        List<String> result = new ArrayList<String>();

        PropSheet contextProperties = propSheet;

        List<String> props = contextProperties.getPropValueNames();
        Set<String> uniquePrefixes = new HashSet<String>();
        for (String property : props) {
            // The prefix is the text before the first "." or "/", e.g. "env/host" and "env.port"
            // both give "env". Results are de-duplicated and sorted.
            String[] propParts = property.split("\\.|/");
            if (propParts.length > 0) {
                uniquePrefixes.add(propParts[0]);
            }
        }

        for (PropertyContextGroupMapping mapping : mappings) {
            String prefix = mapping.getPrefix();
            String[] propParts = prefix.split("\\.|/");
            if (propParts.length > 0) {
                uniquePrefixes.add(propParts[0]);
            }
        }

        result.addAll(uniquePrefixes);

        Collections.sort(result);
        return result;
    }

    long getNextMappingIndex() {
        // Returns the current index, then advances it.
        return nextMappingIndex++;
    }

    boolean isFromCache() {
        return fromCache;
    }

    /***
     * Will return values directly from prop sheets using prop sheet mappings.
     * This is meant to be invoked on PropertyContexts that were retrieved from a cache.
     * @param propName fully-qualified property name
     * @return associated property value read directly from the mapped prop sheets, or null if none is found
     */
    String tryGetDirectlyFromPropSheet(String propName) {
        if (!isFromCache()) {
            throw new UnsupportedOperationException("This method is only for use on property contexts loaded from a cache");
        }

        int propNameLen = propName.length();
        // Tries every "/" position from left to right, e.g. "a/b/c" tries prefix "a" with "b/c",
        // then "a/b" with "c". A name with no "/" or starting with "/" is never looked up.
        for (int curInd = propName.indexOf("/"); curInd < propNameLen && curInd > 0; curInd = propName.indexOf("/", curInd + 1)) {
            String prefix = propName.substring(0, curInd);
            String curPropName = propName.substring(curInd + 1);

            // mappings are cached per prefix as we go along; property values are not cached
            List<PropertyContextGroupMapping> mappings = getMappingsForCached(prefix);
            if (mappings != null) {
                // Mappings are checked in ascending order; the first non-null value wins.
                for (PropertyContextGroupMapping mapping : mappings) {
                    String val = mapping.getPropSheet().getPropValue(curPropName);
                    if (val != null) {
                        return val;
                    }
                }
            }
        }
        return null;
    }

    private List<PropertyContextGroupMapping> getMappingsForCached(String prefix) {
        List<PropertyContextGroupMapping> mappings;
        // Results, including empty or null ones, are kept per prefix, so each prefix is queried at
        // most once per instance.
        if (mappingsMap.containsKey(prefix)) {
            mappings = mappingsMap.get(prefix);
        } else {
            mappings =
                    FactoryLookup.getPropertyContextFactory().getMappingsForPropertyContext(id, prefix);
            mappingsMap.put(prefix, mappings);
        }
        return mappings;
    }

    private void initCache() {
        long startTime = System.currentTimeMillis();

        if (log.isDebugEnabled()) {
            log.debug("initCache called");
        }

        Map<UUID, PropSheet> id2propSheet = new HashMap<UUID, PropSheet>();
        Map<Handle, PropSheet> handle2propSheet = new HashMap<Handle, PropSheet>();
        List<Handle> missingHandles = new ArrayList<Handle>();

        // collect handles of mappings whose prop sheet is not loaded
        for (PropertyContextGroupMapping mapping : this.mappings) {
            // Mappings whose prop sheet is not loaded are collected so their sheets can be
            // restored in one batch by handle.
            if (mapping.isPropSheetNull()) {
                missingHandles.add(mapping.getPropSheetHandle());
            } else {
                if (mapping.getPropSheet() != null) {
                    id2propSheet.put(mapping.getPropSheet().getId(), mapping.getPropSheet());
                }
            }
        }

        // Retrieve the prop sheets for the missing handles
        handle2propSheet.putAll(PropSheetFactoryRegistry.getFactory().restoreWithHandlesIntoMap(missingHandles));

        // Now resolve props
        psr.resolve(handle2propSheet);

        // Secure values collected here are resolved at the end
        SecurePropMap unresolvedValueMap = new SecurePropMap();

        // use this to generate the expected property name entries; ie. projectname/propname
        Map<String, SecurePropMap> allPropertiesMap = new HashMap<>();
        List<String> orderedAllPropertiesKeys = new ArrayList<>();

        for (PropertyContextGroupMapping mapping : this.mappings) {
            Handle psh = mapping.getPropSheetHandle();
            PropSheet mappingPropSheet;

            // we will take the mapping's own prop sheet if the handle is null
            if (mapping.getPropSheetHandle() == null) {
                mappingPropSheet = mapping.getPropSheet();
            } else {
                mappingPropSheet = handle2propSheet.get(psh);
            }

            if (mappingPropSheet != null) {
                String prefix = mapping.getPrefix();
                // Prefixes keep first-seen mapping order, which decides which prefix wins for bare
                // names.
                if (!orderedAllPropertiesKeys.contains(prefix)) {
                    orderedAllPropertiesKeys.add(prefix);
                }

                List<PropValue> propValueList = mappingPropSheet.getPropValueList();
                for (PropValue propValue : propValueList) {
                    if (propValue.isSecure()) {
                        String value = propValue.getValue();
                        if (value != null && !StringUtils.isEmpty(value.trim())) {
                            // Raw secure values are keyed by themselves; blank values are skipped.
                            unresolvedValueMap.put(value, value, true);
                        }
                    }
                }

                // now generate the allProperties entry for this prop sheet entry
                SecurePropMap allPropertiesEntry = allPropertiesMap.get(prefix);
                if (allPropertiesEntry == null) {
                    allPropertiesEntry = new SecurePropMap();
                    allPropertiesMap.put(prefix, allPropertiesEntry);
                }

                // get the prop def map, used for filtering
                PropSheetDef propSheetDef = mappingPropSheet.getPropSheetDef();

                for (PropValue propEntry : mappingPropSheet.getPropValueList()) {
                    String name = propEntry.getName();
                    String value = propEntry.getValue();
                    Boolean secure = propEntry.isSecure();

                    // Property is added if there is no def, if the def is unversioned and this is not the latest
                    // version, or if the def contains the property

                    // for the purpose of this check "-1" equals "latest"
                    Integer relVer = psh == null ? -1 : psh.getVersion();
                    boolean latest = relVer != null && relVer.intValue() == -1;
                    boolean doAdd = false;

                    // Unversioned defs let every property through unless the mapping is latest. In
                    // that case, as with versioned defs, only properties the def declares are
                    // kept.
                    if (propSheetDef == null) {
                        doAdd = true;
                    } else if (!propSheetDef.isVersioned() && !latest) {
                        doAdd = true;
                    } else if (propSheetDef.getPropDef(name) != null) {
                        doAdd = true;
                    }

                    if (doAdd) {
                        String existingValue = allPropertiesEntry.get(name);
                        // Within one prefix a later mapping overrides an earlier one for the same
                        // name, except that an empty value never replaces a non-empty one.
                        if (StringUtils.isEmpty(value) && !StringUtils.isEmpty(existingValue)) {
                            continue;
                        }
                        allPropertiesEntry.put(name, value, secure);
                    }
                }
            }
        }

        SecurePropMap resolvedProps = new SecurePropMap();
        for (String allPropertiesEntryName : orderedAllPropertiesKeys) {
            StringBuilder builder = new StringBuilder();
            SecurePropMap allProperties = allPropertiesMap.get(allPropertiesEntryName);
            Set<String> secureKeys = allProperties.getSecureKeys();

            boolean first = true;
            for (String key : allProperties.keySet()) {
                String name = allPropertiesEntryName + "/" + key;
                String value = allProperties.get(key);
                String replacedKey = escapeForAllProperties(key);
                String replacedValue = escapeForAllProperties(value);

                boolean isSecure = secureKeys.contains(key);

                // add in the entry properties
                resolvedProps.put(key, value, isSecure);
                resolvedProps.put(name, value, isSecure);

                // add in the secure value
                if (isSecure && !replacedValue.trim().isEmpty()) {
                    // The escaped form is what appears in the allProperties string. Adding it lets
                    // that text be masked as well as the raw value collected earlier.
                    unresolvedValueMap.put(replacedValue, replacedValue, true);
                }

                if (!first) {
                    builder.append(',');
                }
                builder.append(replacedKey);
                builder.append('=');
                builder.append(replacedValue);

                first = false;
            }
            String allPropertiesString = builder.toString();
            // Example: a=1 and b=x,y give "a=1,b=x\,y". The whole string is always stored as
            // secure, since it may embed secure values.
            resolvedProps.put(allPropertiesEntryName + "/allProperties", allPropertiesString, true);
        }

        // import the self-property values
        for (PropValue propValue : propSheet.getPropValueList()) {
            String name = propValue.getName();
            String value = propValue.getValue();
            boolean secure = propValue.isSecure();

            resolvedProps.put(name, value, secure);
        }

        StringBuilder allPropertiesBuilder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> property : propSheet.getPropMap().entrySet()) {
            if (!first) {
                allPropertiesBuilder.append(',');
            }
            String key = escapeForAllProperties(property.getKey());
            String value = escapeForAllProperties(property.getValue());
            allPropertiesBuilder.append(key);
            allPropertiesBuilder.append('=');
            allPropertiesBuilder.append(value);
            first = false;
        }
        String allProperties = allPropertiesBuilder.toString();
        resolvedProps.put("allProperties", allProperties, true);

        resolvedProps.setUnmodifiable();

        // getPropertyResolutionMap only calls initCache while this field is null. Assigning it
        // before the secure values are resolved below means lookups through this context during
        // that step use the map just built instead of starting another build.
        this.propertyResolutionMap = resolvedProps;

        // The self properties may themselves have secures; add those as well.
        List<PropValue> propValueList = this.propSheet.getPropValueList();
        for (PropValue propValue : propValueList) {
            if (propValue.isSecure()) {
                String value = propValue.getValue();
                if (value != null && !StringUtils.isEmpty(value.trim())) {
                    unresolvedValueMap.put(value, value, true);
                }
            }
        }

        // Now we resolve these values so they can be used internally.
        SecurePropMap resolvedProperties = getSecureResolvedProperties(unresolvedValueMap, false);

        // We're going to get the values that aren't masked out.
        List<String> orderedValues = new ArrayList<String>(resolvedProperties.getUnmodifiableInsecureInnerMap().values());

        // We will order them with longer ones being first - this will help with a join on string replace without
        // inadvertently replacing something we didn't mean to
        Collections.sort(orderedValues, new StringLengthComparator());

        SecurePropSet finalResult = new SecurePropSet();
        finalResult.addAll(orderedValues);
        finalResult.setUnmodifiable();
        this.secureValues = finalResult;

        long initCacheTime = System.currentTimeMillis() - startTime;
        if (log.isDebugEnabled()) {
            log.debug("initCache took: " + initCacheTime + " milliseconds.");
        }
    }

    /**
     * Takes effect only if set before the resolution map is first built.
     */
    public void setPropSheetDefAndTemplateresolver(PropSheetDefAndTemplateResolver psr) {
        this.psr = psr;
    }
}
