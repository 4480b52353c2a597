/*
 * Converts a Report to and from a DOM "report" element whose attributes hold the scalar fields and
 * whose "properties" and "hiddenColumns" children hold the map and the list. toXML writes each
 * field as text, the creation date as a millisecond count, and the concrete runtime class name so
 * the same subclass can be rebuilt. toObject reads those values back and does not construct the
 * report itself: it passes every value to the report factory from FactoryLookup. The three
 * recurrence attributes are written and read as a group, either all three or none.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class for version controlling Reports.
 */
public class ReportVCHelper
    extends XMLVCHelper<Report> {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    public static final String REPORT_ELEMENT = "report";
    public static final String REPORTS_ELEMENT = "reports";
    public static final String PROPERTIES_ELEMENT = "properties";
    public static final String PROPERTY_ELEMENT = "property";
    public static final String PROPERTY_NAME_ATTRIBUTE = "name";
    public static final String PROPERTY_VALUE_ATTRIBUTE = "value";
    public static final String HIDDEN_COLUMNS_ELEMENT = "hiddenColumns";
    public static final String HIDDEN_COLUMN_ELEMENT = "hiddenColumn";
    /**
     * Same literal "name" as NAME_ATTRIBUTE and PROPERTY_NAME_ATTRIBUTE; they never collide
     * because each is read from a different element.
     */
    public static final String COLUMN_NAME_ATTRIBUTE = "name";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String CLASS_ATTRIBUTE = "class";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String SHARED_ATTRIBUTE = "shared";
    public static final String SYSTEM_ATTRIBUTE = "system";
    public static final String OWNER_ATTRIBUTE = "owner";
    /**
     * Holds Date.getTime() as decimal text, for example "1500000000000".
     */
    public static final String CREATED_ATTRIBUTE = "created";
    public static final String SCHEDULED_START_DATE_ATTRIBUTE = "scheduledStartDate";
    public static final String RECURRENCE_PATTERN_ATTRIBUTE = "recurrencePattern";
    public static final String RECURRING_ENTRY_ID_ATTRIBUTE = "recurringEntryId";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getObjectElementName() {
        return REPORT_ELEMENT;
    }

    /**
     * {@inheritDoc}
     */
    public String getObjectCollectionElementName() {
        return REPORTS_ELEMENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Report toObject(Element element) {
        Report result = null;
        Map<String, String> props = new HashMap<String, String>();
        List<String> hiddenColumns = new ArrayList<String>();

        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String className = element.getAttribute(CLASS_ATTRIBUTE);
        String description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        // Owner is the only attribute read through the nullable helper; toXML omits it when empty,
        // and restoreReport substitutes the current user's name when it receives null.
        String owner = getNullableStringAttribute(element, OWNER_ATTRIBUTE);
        // DOM getAttribute returns an empty string, not null, for a missing attribute, so these
        // strings are never null.
        String created = element.getAttribute(CREATED_ATTRIBUTE);
        // Boolean.valueOf gives false for a missing attribute or any text other than "true" in any
        // letter case.
        Boolean shared = Boolean.valueOf(element.getAttribute(SHARED_ATTRIBUTE));
        Boolean system = Boolean.valueOf(element.getAttribute(SYSTEM_ATTRIBUTE));
        String startDate = element.getAttribute(SCHEDULED_START_DATE_ATTRIBUTE);
        String recurrencePattern = element.getAttribute(RECURRENCE_PATTERN_ATTRIBUTE);
        String recurringEntryId = element.getAttribute(RECURRING_ENTRY_ID_ATTRIBUTE);

        // getElementsByTagName searches all descendants, but only the first match is read, and
        // only its direct children are examined.
        NodeList propertiesElements = element.getElementsByTagName(PROPERTIES_ELEMENT);
        if (propertiesElements.getLength() != 0) {
            Node propertiesNode = propertiesElements.item(0);
    
            NodeList children = propertiesNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
    
                // The name test skips whitespace text nodes and any other children between
                // property elements.
                if (childNode.getNodeName().equals(PROPERTY_ELEMENT)) {
                    // A property element without a name or value attribute makes getNamedItem
                    // return null, so this line throws a NullPointerException.
                    String propName = childNode.getAttributes().getNamedItem(PROPERTY_NAME_ATTRIBUTE).getNodeValue();
                    String propValue = childNode.getAttributes().getNamedItem(PROPERTY_VALUE_ATTRIBUTE).getNodeValue();
                    // With duplicate property names, the later element wins.
                    props.put(propName,  propValue);
                }
            }
        }

        NodeList hiddenColumnsElements = element.getElementsByTagName(HIDDEN_COLUMNS_ELEMENT);
        if (hiddenColumnsElements.getLength() != 0) {
            Node columnsNode = hiddenColumnsElements.item(0);
    
            NodeList children = columnsNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
    
                if (childNode.getNodeName().equals(HIDDEN_COLUMN_ELEMENT)) {
                    String columnName = childNode.getAttributes().getNamedItem(COLUMN_NAME_ATTRIBUTE).getNodeValue();
                    // Column names keep document order, and duplicates are kept.
                    hiddenColumns.add(columnName);
                }
            }
        }

        Date createdDate = null;
        // In commons-lang, isNumeric returns true for "", so the blank check is what leaves
        // createdDate null for a missing attribute. Text such as "1500000000000" becomes that many
        // milliseconds since the epoch, but digit strings beyond the long range make parseLong
        // throw.
        if (StringUtils.isNumeric(created) && StringUtils.isNotBlank(created)) {
            createdDate = new Date(Long.parseLong(created));
        }

        // All three recurrence attributes must be non-empty; if any is missing, the report is
        // restored as non-recurring.
        if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(recurrencePattern)
                && StringUtils.isNotEmpty(recurringEntryId)) { //for recurring reports
            // Malformed numbers or UUID text throw here rather than falling back to the
            // non-recurring branch.
            long startDateLong = Long.parseLong(startDate);
            UUID recurringEntryUUID = UUID.fromString(recurringEntryId);

            result = getReportFactory().restoreReport(id, className, name, description, owner, createdDate, shared, system, 
                    props, hiddenColumns, startDateLong, recurrencePattern, recurringEntryUUID);
        }
        else { //non-recurring
            // The values 0L, null and null mean "not recurring", matching the toXML condition that
            // only writes recurrence when the start date is non-zero.
            result = getReportFactory().restoreReport(id, className, name, description, owner, createdDate, shared, system, 
                    props, hiddenColumns, 0L, null, null);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element toXML(Report report,  Document document) {
        Element element = document.createElement(getObjectElementName());

        // report persistence data
        element.setAttribute(ID_ATTRIBUTE, report.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, report.getName());
        // The runtime subclass name is stored, not the declared type, so that loadReportClass can
        // rebuild the same concrete class.
        element.setAttribute(CLASS_ATTRIBUTE, report.getClass().getName());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, report.getDescription());
        // An empty or null owner is left out entirely rather than written as "".
        if (StringUtils.isNotEmpty(report.getOwner())) {
            element.setAttribute(OWNER_ATTRIBUTE, report.getOwner());
        }
        element.setAttribute(SHARED_ATTRIBUTE, String.valueOf(report.isShared()));
        element.setAttribute(SYSTEM_ATTRIBUTE, String.valueOf(report.isSystem()));

        // Without a creation date the attribute is omitted, and toObject then passes a null date.
        Date createdDate = report.getCreatedDate();
        if (createdDate != null) {
            element.setAttribute(CREATED_ATTRIBUTE, String.valueOf(createdDate.getTime()));
        }

        // properties
        Element propertiesElement = document.createElement(PROPERTIES_ELEMENT);
        for (String propName : report.getPropertyNames()) {
            Element propertyElement = document.createElement(PROPERTY_ELEMENT);
            propertyElement.setAttribute(PROPERTY_NAME_ATTRIBUTE, propName);
            propertyElement.setAttribute(PROPERTY_VALUE_ATTRIBUTE, report.getProperty(propName));
            propertiesElement.appendChild(propertyElement);
        }
        element.appendChild(propertiesElement);

        // hidden columns
        Element columnsElement = document.createElement(HIDDEN_COLUMNS_ELEMENT);
        for (String columnName : report.getHiddenColumns()) {
            Element columnElement = document.createElement(HIDDEN_COLUMN_ELEMENT);
            columnElement.setAttribute(COLUMN_NAME_ATTRIBUTE, columnName);
            columnsElement.appendChild(columnElement);
        }
        element.appendChild(columnsElement);

        /* for recurring reports */
        if (StringUtils.isNotEmpty(report.getRecurrencePattern()) && report.getRecurringEntryId() != null
            && report.getScheduledStartDate() != 0L) {

            // These attributes are written only when the pattern is non-empty, the entry id is
            // non-null and the start date is non-zero, which is why a start date of 0 cannot be
            // stored as recurring.
            element.setAttribute(RECURRENCE_PATTERN_ATTRIBUTE,  report.getRecurrencePattern());
            element.setAttribute(RECURRING_ENTRY_ID_ATTRIBUTE,  report.getRecurringEntryId().toString());
            element.setAttribute(SCHEDULED_START_DATE_ATTRIBUTE,  String.valueOf(report.getScheduledStartDate()));
        }

        return element;
    }

    /**
     * {@inheritDoc}
     */
    public Class<Report> getPersistentClass() {
        return Report.class;
    }

    /* Get report factory via FactoryLookup */
    private ReportFactory getReportFactory() {
        // The factory is fetched on every call rather than cached in a field.
        return FactoryLookup.getReportFactory();
    }

}
