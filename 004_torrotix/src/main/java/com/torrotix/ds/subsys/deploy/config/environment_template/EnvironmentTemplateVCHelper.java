/*
 * Converts an environment template to and from an XML element for version-controlled storage.
 * toXML writes each field as an attribute on one element, with version conditions as nested
 * children, and toObject reads the same attributes back, passing the ids and security resource to
 * the EnvironmentTemplate constructor and assigning the rest directly. Both directions share the
 * name constants below, so the two methods must stay in step for a stored record to restore with
 * the same values.
 */
package com.torrotix.ds.subsys.deploy.config.environment_template;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The constants are the keys of the stored format; changing a value changes what toXML writes, and
 * records already written under the old key would then no longer be found by toObject.
 */
public class EnvironmentTemplateVCHelper extends XMLVCHelper<EnvironmentTemplate> {

    public static final String ENVIRONMENT_TEMPLATE_ELEMENT = "environmentTemplate";
    public static final String ENVIRONMENT_TEMPLATES_ELEMENT = "environmentTemplates";
    public static final String ID_ATTRIBUTE = "id";
    public static final String RESOURCE_ID_ATTRIBUTE = "resourceId";
    public static final String APP_TEMPLATE_ID_ATTRIBUTE = "appTemplateId";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String DATE_CREATED_ATTRIBUTE = "dateCreated";
    public static final String USER_ID_ATTRIBUTE = "userId";
    public static final String COLOR_ATTRIBUTE = "color";
    public static final String SNAPSHOT_DAYS_ATTRIBUTE = "snapshotDaysToKeep";
    public static final String CLEANUP_COUNT_ATTRIBUTE = "cleanupCountToKeep";
    public static final String CLEANUP_DAYS_ATTRIBUTE = "cleanupDaysToKeep";
    public static final String ENABLE_PROCESS_HISTORY_CLEANUP = "enableProcessHistoryCleanup";
    public static final String USE_SYSTEM_DEFAULT_DAYS = "useSystemDefaultDays";
    public static final String HISTORY_DAYS_ATTRIBUTE = "historyDaysToKeep";
    public static final String LOCK_SNAPSHOTS_ATTRIBUTE = "lockSnapshots";
    public static final String SNAPSHOT_LOCK_TYPE_ATTRIBUTE = "snapshotLockType";
    public static final String REQUIRE_SNAPSHOT_ATTRIBUTE = "requireSnapshot";
    public static final String REQUIRE_APPROVALS_ATTRIBUTE = "requireApprovals";
    public static final String NO_SELF_APPROVALS_ATTRIBUTE = "noSelfApprovals";
    public static final String RESOURCE_TEMPLATE_ID_ATTRIBUTE = "resourceTemplateId";
    public static final String EXEMPT_PROCESSES_ATTRIBUTE = "exemptProcesses";
    public static final String VERSION_CONDITIONS_ELEMENT = "versionConditions";
    public static final String VERSION_CONDITION_ELEMENT = "versionCondition";
    public static final String VERSION_CONDITION_ORDER_ATTRIBUTE = "order";
    public static final String VERSION_CONDITION_VALUE_ATTRIBUTE = "value";
    public static final String ENVIRONMENT_TYPE_ATTRIBUTE = "environmentTypeId";

    @Override
    public EnvironmentTemplate toObject(Element element) {

        // The three ids are read first because the constructor needs them; every other field is
        // assigned after the object exists.
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        UUID appTemplateId = getUUIDAttribute(element, APP_TEMPLATE_ID_ATTRIBUTE);
        UUID resourceTemplateId = getUUIDAttribute(element, RESOURCE_TEMPLATE_ID_ATTRIBUTE);
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String userId = element.getAttribute(USER_ID_ATTRIBUTE);
        String lockTypeString = element.getAttribute(SNAPSHOT_LOCK_TYPE_ATTRIBUTE);
        Snapshot.SnapshotLockType lockType = null;

        // DOM getAttribute returns an empty string for a missing attribute, so an absent lock type
        // leaves lockType null, while a non-empty name that matches no enum constant makes valueOf
        // throw IllegalArgumentException.
        if (StringUtils.isNotEmpty(lockTypeString)) {
            lockType = Snapshot.SnapshotLockType.valueOf(lockTypeString);
        }

        String resourceId = element.getAttribute(RESOURCE_ID_ATTRIBUTE);
        // The security resource is looked up by the id stored in the XML and handed to the
        // constructor along with the ids.
        SecurityResource resource = SecurityConfiguration.getResourceFactory().getResourceById(resourceId);

        EnvironmentTemplate result = new EnvironmentTemplate(resource,
                id, appTemplateId, resourceTemplateId);

        result.name = name;
        result.userId = userId;
        result.description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        result.dateCreated = getLongAttribute(element, DATE_CREATED_ATTRIBUTE);
        result.color = element.getAttribute(COLOR_ATTRIBUTE);
        result.cleanupCountToKeep = getIntegerAttribute(element, CLEANUP_COUNT_ATTRIBUTE);
        result.cleanupDaysToKeep = getIntegerAttribute(element, CLEANUP_DAYS_ATTRIBUTE);

        /* Check if the attributes are set on this object first.
         * If they are missing, keep the values the constructor set. */
        Boolean enableProcessHistoryCleanup = getBooleanAttribute(element, ENABLE_PROCESS_HISTORY_CLEANUP);
        // Setting the field only when the helper returns non-null keeps the constructor's value
        // for records written without this attribute; the same pattern is used for the flags and
        // day counts that follow.
        if (enableProcessHistoryCleanup != null) {
            result.enableProcessHistoryCleanup = enableProcessHistoryCleanup;
        }

        Boolean useSystemDefaultDays = getBooleanAttribute(element, USE_SYSTEM_DEFAULT_DAYS);
        if(useSystemDefaultDays != null) {
            result.useSystemDefaultDays = useSystemDefaultDays;
        }
        Long historyDaysToKeep = getLongAttribute(element,  HISTORY_DAYS_ATTRIBUTE);
        if (historyDaysToKeep != null) {
            // a stored -1 is replaced with 365 days
            if(historyDaysToKeep == -1) {
                historyDaysToKeep = 365L;
            }
            result.historyDaysToKeep = historyDaysToKeep;
        }

        Long snapshotDaysToKeep = getLongAttribute(element, SNAPSHOT_DAYS_ATTRIBUTE);
        if (snapshotDaysToKeep != null) {
            result.snapshotDaysToKeep = snapshotDaysToKeep;
        }

        // Unlike the guarded fields above, lockSnapshots and requireApprovals are assigned
        // directly, so the constructor's value is always replaced by whatever getBooleanAttribute
        // returns.
        result.lockSnapshots = getBooleanAttribute(element, LOCK_SNAPSHOTS_ATTRIBUTE);
        result.snapshotLockType = lockType;
        result.requireApprovals = getBooleanAttribute(element, REQUIRE_APPROVALS_ATTRIBUTE);

        Boolean noSelfApprovals = getBooleanAttribute(element, NO_SELF_APPROVALS_ATTRIBUTE);
        if(noSelfApprovals != null) {
            result.noSelfApprovals = noSelfApprovals;
        }

        Boolean requireSnapshot = getBooleanAttribute(element, REQUIRE_SNAPSHOT_ATTRIBUTE);
        if (requireSnapshot != null) {
            result.requireSnapshot = requireSnapshot;
        }

        result.exemptProcesses = element.getAttribute(EXEMPT_PROCESSES_ATTRIBUTE);
        result.environmentTypeId = getUUIDAttribute(element, ENVIRONMENT_TYPE_ATTRIBUTE);

        // Import version conditions
        List<VersionCondition> conditionsList = new ArrayList<VersionCondition>();
        // Conditions are read in document order, each with its order attribute kept as an Integer;
        // if the versionConditions element or its children are absent, the list stays empty rather
        // than null.
        Element conditionsElement = getVCDOMFactory().getFirstChild(element, VERSION_CONDITIONS_ELEMENT);
        if (conditionsElement != null) {
            List<Element> conditionElements = getVCDOMFactory().getChildElementList(conditionsElement, VERSION_CONDITION_ELEMENT);
            if (conditionElements != null) {
                for (Element conditionElement : conditionElements) {
                    Integer order = getIntegerAttribute(conditionElement, VERSION_CONDITION_ORDER_ATTRIBUTE);
                    String value = conditionElement.getAttribute(VERSION_CONDITION_VALUE_ATTRIBUTE);
                    // Each condition restores as an EnvironmentTemplateVersionCondition, the type
                    // toXML requires when writing.
                    conditionsList.add(new EnvironmentTemplateVersionCondition(value, order));
                }
            }
        }
        result.environmentVersionConditions = conditionsList;

        return result;
    }

    @Override
    public Element toXML(EnvironmentTemplate object, Document doc) {
        // The element name comes from getObjectElementName, so it matches the name the base helper
        // uses for this type.
        Element element = doc.createElement(getObjectElementName());
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(APP_TEMPLATE_ID_ATTRIBUTE, object.getApplicationTemplateId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        element.setAttribute(RESOURCE_ID_ATTRIBUTE, object.getSecurityResourceId());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        // Numeric and boolean fields are written as decimal and true/false strings, the forms the
        // attribute readers in toObject parse back.
        element.setAttribute(DATE_CREATED_ATTRIBUTE, Long.toString(object.dateCreated));
        element.setAttribute(USER_ID_ATTRIBUTE, object.userId);
        element.setAttribute(COLOR_ATTRIBUTE, object.color);
        element.setAttribute(SNAPSHOT_DAYS_ATTRIBUTE, Long.toString(object.snapshotDaysToKeep));
        element.setAttribute(CLEANUP_COUNT_ATTRIBUTE, Integer.toString(object.cleanupCountToKeep));
        element.setAttribute(CLEANUP_DAYS_ATTRIBUTE, Integer.toString(object.cleanupDaysToKeep));
        element.setAttribute(HISTORY_DAYS_ATTRIBUTE, Long.toString(object.historyDaysToKeep));
        element.setAttribute(ENABLE_PROCESS_HISTORY_CLEANUP, Boolean.toString(object.enableProcessHistoryCleanup));
        element.setAttribute(USE_SYSTEM_DEFAULT_DAYS, Boolean.toString(object.useSystemDefaultDays));
        element.setAttribute(REQUIRE_APPROVALS_ATTRIBUTE, Boolean.toString(object.requireApprovals));
        element.setAttribute(NO_SELF_APPROVALS_ATTRIBUTE, Boolean.toString(object.noSelfApprovals));
        element.setAttribute(LOCK_SNAPSHOTS_ATTRIBUTE, Boolean.toString(object.isLockSnapshots()));
        element.setAttribute(EXEMPT_PROCESSES_ATTRIBUTE, object.exemptProcesses);
        element.setAttribute(REQUIRE_SNAPSHOT_ATTRIBUTE, Boolean.toString(object.isRequireSnapshot()));

        UUID environmentTypeId = object.getEnvironmentTypeId();
        // The environment type attribute is written only when set, so a template without a type
        // restores with whatever getUUIDAttribute returns for an absent attribute.
        if (environmentTypeId != null) {
            element.setAttribute(ENVIRONMENT_TYPE_ATTRIBUTE, environmentTypeId.toString());
        }

        Snapshot.SnapshotLockType type = object.getSnapshotLockType();
        if (type != null) {
            // Written with toString and read back in toObject with valueOf, which expects the
            // constant's name.
            element.setAttribute(SNAPSHOT_LOCK_TYPE_ATTRIBUTE, type.toString());
        }

        String resourceTemplateId = null;
        // The id is converted only when present; otherwise null is passed to setAttribute.
        if (object.resourceTemplateId != null) {
            resourceTemplateId = object.resourceTemplateId.toString();
        }
        element.setAttribute(RESOURCE_TEMPLATE_ID_ATTRIBUTE, resourceTemplateId);

        // Export version conditions
        Element conditionsElement = doc.createElement(VERSION_CONDITIONS_ELEMENT);
        List<VersionCondition> conditions = object.getVersionConditionList();
        // Each condition is cast to EnvironmentTemplateVersionCondition, so a list holding another
        // VersionCondition type throws ClassCastException here.
        for (VersionCondition condition : conditions) {
            EnvironmentTemplateVersionCondition cond = (EnvironmentTemplateVersionCondition) condition;
            Element conditionElement = doc.createElement(VERSION_CONDITION_ELEMENT);
            // getOrder must be non-null, since toString is called on it directly.
            conditionElement.setAttribute(VERSION_CONDITION_ORDER_ATTRIBUTE, cond.getOrder().toString());
            conditionElement.setAttribute(VERSION_CONDITION_VALUE_ATTRIBUTE, cond.getValue());
            conditionsElement.appendChild(conditionElement);
        }
        // The versionConditions element is appended even when the list is empty, so toObject then
        // finds it with no children and restores an empty list.
        element.appendChild(conditionsElement);

        return element;
    }

    @Override
    public String getObjectElementName() {
        // Singular element name for one template; the plural form below names the collection
        // element.
        return ENVIRONMENT_TEMPLATE_ELEMENT;
    }

    /**
     * Name of the element that wraps a list of templates, paired with the singular name above.
     */
    public String getObjectCollectionElementName() {
        return ENVIRONMENT_TEMPLATES_ELEMENT;
    }

    public Class<EnvironmentTemplate> getPersistentClass() {
        // Tells the base helper which persistent type this helper reads and writes.
        return EnvironmentTemplate.class;
    }

    private VCDOMFactory getVCDOMFactory() {
        // The DOM helper is fetched from FactoryLookup on each call instead of being held in a
        // field.
        return FactoryLookup.getVCDOMFactory();
    }
}
