/*
 * Converts pattern application processes to and from XML elements. toObject reads the id and name
 * attributes, lets ApplicationProcessVCHelper fill the shared process fields, and then rebuilds
 * the optional blueprint child. toXML writes the shared fields through the same helper and appends
 * a blueprint element that uses the same attribute names toObject reads.
 */
package com.torrotix.ds.pattern.config;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.domain.integration.pattern.model.ULBlueprint;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessVCHelper;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PatternApplicationProcessVCHelper extends XMLVCHelper<PatternApplicationProcess> {
    
    public static final String UCDP_APPLICATION_PROCESS_ELEMENT = "patternApplicationProcess";
    public static final String UCDP_APPLICATION_PROCESSES_ELEMENT = "patternApplicationProcesses";
    public static final String BLUEPRINT_ELEMENT = "blueprint";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String URL_ATTRIBUTE = "url";
    public static final String INTEGRATION_PROVIDER_ID_ATTRIBUTE = "integrationProviderId";
    public static final String LOCATION_ATTRIBUTE = "location";
    public static final String VERSION_ATTRIBUTE = "version";

    public PatternApplicationProcess toObject(Element element) {
        String idString = element.getAttribute(ID_ATTRIBUTE);
        // UUID.fromString throws IllegalArgumentException when the id attribute is not a valid
        // UUID, so the element cannot be loaded.
        UUID id = UUID.fromString(idString);
        String name = element.getAttribute(NAME_ATTRIBUTE);
        PatternApplicationProcess result = new PatternApplicationProcess(id, name);
        
        // Shared process fields are applied before the blueprint so the blueprint-specific part is
        // added on top of them.
        new ApplicationProcessVCHelper().setApplicationProcessFromXML(element, result);
        
        // The blueprint child is optional; without it the process has no blueprint and its
        // activity graph is not built.
        Element blueprintElement = getVCDOMFactory().getFirstChild(element, BLUEPRINT_ELEMENT);
        if (blueprintElement != null) {
            String blueprintId = blueprintElement.getAttribute(ID_ATTRIBUTE);
            String blueprintName = blueprintElement.getAttribute(NAME_ATTRIBUTE);
            String url = blueprintElement.getAttribute(URL_ATTRIBUTE);
            String blueprintLocation = blueprintElement.getAttribute(LOCATION_ATTRIBUTE);
            // Read as a UUID to match the toString value that toXML writes for this attribute.
            UUID integrationProviderId = getUUIDAttribute(blueprintElement, INTEGRATION_PROVIDER_ID_ATTRIBUTE);
            String blueprintVersion = blueprintElement.getAttribute(VERSION_ATTRIBUTE);
            ULBlueprint ulBlueprint = new ULBlueprint(blueprintId, blueprintName, "", blueprintVersion, url, integrationProviderId, blueprintLocation);
            result.setBlueprint(ulBlueprint);
        }
        
        // Cleared after all fields are set, so a freshly read process does not count as modified.
        result.getPersistenceData().setDirty(false);
        return result;
    }
    
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }

    @Override
    public String getObjectElementName() {
        return UCDP_APPLICATION_PROCESS_ELEMENT;
    }

    public String getObjectCollectionElementName() {
        return UCDP_APPLICATION_PROCESSES_ELEMENT;
    }

    public Class<PatternApplicationProcess> getPersistentClass() {
        return PatternApplicationProcess.class;
    }

    @Override
    public Element toXML(PatternApplicationProcess object,
            Document doc) {
        Element element = doc.createElement(getObjectElementName());
        
        // The shared helper writes the common process fields; this method does not itself set the
        // id and name attributes that toObject reads from this element.
        new ApplicationProcessVCHelper().setXMLFromApplicationProcess(object, doc, element);
        
        // Without a blueprint, no child is written, which toObject reads back as a process with no
        // blueprint.
        if (object.getBlueprint() != null) {
            Element blueprintElement = doc.createElement(BLUEPRINT_ELEMENT);
            blueprintElement.setAttribute(NAME_ATTRIBUTE, object.getBlueprint().getName());
            blueprintElement.setAttribute(ID_ATTRIBUTE, object.getBlueprint().getId());
            blueprintElement.setAttribute(URL_ATTRIBUTE, object.getBlueprint().getUrl());
            blueprintElement.setAttribute(LOCATION_ATTRIBUTE, object.getBlueprint().getLocation());
            // The blueprint needs a non-null integration provider id here, since toString is
            // called on it.
            blueprintElement.setAttribute(INTEGRATION_PROVIDER_ID_ATTRIBUTE, object.getBlueprint().getIntegrationProviderId().toString());
            blueprintElement.setAttribute(VERSION_ATTRIBUTE, object.getBlueprint().getVersion());
            element.appendChild(blueprintElement);
        }
        
        return element;
    }

}
