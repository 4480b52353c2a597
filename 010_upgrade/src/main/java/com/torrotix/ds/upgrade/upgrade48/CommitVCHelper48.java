/*
 * Converts commit elements from version-controlled XML into Commit48 objects, in one direction
 * only: toObject reads the id, user, comment and time attributes and the optional pathsModified
 * and pathsDeleted lists, while toXML always throws. The constants name the XML vocabulary, for
 * example a commit element with id, user, comment and time attributes holding pathsModified and
 * pathsDeleted children whose pathEntry elements carry a path attribute. All DOM access goes
 * through the VCDOMFactory from FactoryLookup.
 */
package com.torrotix.ds.upgrade.upgrade48;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommitVCHelper48 extends XMLVCHelper<Commit48> {
    public static final String ELEMENT_NAME = "commit";
    public static final String COLLECTION_ELEMENT_NAME = "commits";
    public static final String ID_ATTRIBUTE = "id";
    public static final String COMMENT_ATTRIBUTE = "comment";
    public static final String USER_ATTRIBUTE = "user";
    public static final String TIME_ATTRIBUTE = "time";
    public static final String PATH_MODIFIED_LIST_ELEMENT = "pathsModified";
    public static final String PATH_DELETED_LIST_ELEMENT = "pathsDeleted";
    public static final String PATH_ENTRY_ELEMENT = "pathEntry";
    public static final String PATH_ATTRIBUTE = "path";
    
    
    @Override
    public Commit48 toObject(Element element) {
        String idString = this.getVCDOMFactory().getAttribute(element, ID_ATTRIBUTE);
        // Long.valueOf throws NumberFormatException unless the text is a decimal long, so a bad id
        // or time aborts the whole conversion.
        Long id = Long.valueOf(idString);
        String comment = this.getVCDOMFactory().getAttribute(element, COMMENT_ATTRIBUTE);
        String user = this.getVCDOMFactory().getAttribute(element, USER_ATTRIBUTE);
        String timeString = this.getVCDOMFactory().getAttribute(element, TIME_ATTRIBUTE);
        Long time = Long.valueOf(timeString);
        Commit48 result = new Commit48(id, user, comment, time);
        
        Element pathModifiedList = this.getVCDOMFactory().getFirstChild(element, PATH_MODIFIED_LIST_ELEMENT); 
        // A missing pathsModified element is allowed and leaves the modified list empty; the
        // deleted list below follows the same rule.
        if (pathModifiedList != null) {
            List<Element> pathList = this.getVCDOMFactory().getChildElementList(pathModifiedList, PATH_ENTRY_ELEMENT);
            for (Element pathElement : pathList) {
                String path = this.getVCDOMFactory().getAttribute(pathElement, PATH_ATTRIBUTE);
                result.addPathModified(path);
            }
        }
        
        Element pathDeletedList = this.getVCDOMFactory().getFirstChild(element, PATH_DELETED_LIST_ELEMENT); 
        if (pathDeletedList != null) {
            List<Element> pathList = this.getVCDOMFactory().getChildElementList(pathDeletedList, PATH_ENTRY_ELEMENT);
            for (Element pathElement : pathList) {
                String path = this.getVCDOMFactory().getAttribute(pathElement, PATH_ATTRIBUTE);
                result.addPathDeleted(path);
            }
        }
        
        return result;
    }
    
    
    @Override
    public Element toXML(Commit48 target, Document doc) {
        // Commits are only ever read back here; asking this helper to write one fails.
        throw new UnsupportedOperationException();
    }

    
    /**
     * The path is the id in decimal, so a commit with id 42 maps to "42".
     */
    public String getPath(Commit48 target) {
        return Long.toString(target.getId());
    }
    
    
    public Class<Commit48> getPersistentClass() {
        return Commit48.class;
    }

    
    public String getObjectCollectionElementName() {
        return COLLECTION_ELEMENT_NAME;
    }

    
    public String getObjectElementName() {
        return ELEMENT_NAME;
    }

    
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
