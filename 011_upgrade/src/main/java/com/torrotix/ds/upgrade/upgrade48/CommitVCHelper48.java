/*
 * Maps commit XML elements to Commit48 objects, for reading only. toObject parses one commit
 * element, while the element names and getPath tell the XMLVCHelper base how commits sit under a
 * collection element and are keyed. toXML throws, so commits cannot be written back through this
 * helper.
 */
package com.torrotix.ds.upgrade.upgrade48;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommitVCHelper48 extends XMLVCHelper<Commit48> {

    /**
     * Expected layout: a commits element holds commit elements with id, user, comment and time
     * attributes. Each commit may have pathsModified and pathsDeleted children, and these list
     * pathEntry elements that carry a path attribute.
     */
    public final static String ELEMENT_NAME = "commit";
    public final static String COLLECTION_ELEMENT_NAME = "commits";
    public final static String ID_ATTRIBUTE = "id";
    public final static String COMMENT_ATTRIBUTE = "comment";
    public final static String USER_ATTRIBUTE = "user";
    public final static String TIME_ATTRIBUTE = "time";
    public final static String PATH_MODIFIED_LIST_ELEMENT = "pathsModified";
    public final static String PATH_DELETED_LIST_ELEMENT = "pathsDeleted";
    public final static String PATH_ENTRY_ELEMENT = "pathEntry";
    public final static String PATH_ATTRIBUTE = "path";

    @Override
    public Commit48 toObject(Element element) {
        String idString = DOMUtils.getAttribute(element, ID_ATTRIBUTE);
        // Long.valueOf throws NumberFormatException if the id text is not a decimal number; the
        // time attribute below is parsed the same way.
        Long id = Long.valueOf(idString);

        String comment = DOMUtils.getAttribute(element, COMMENT_ATTRIBUTE);
        String user = DOMUtils.getAttribute(element, USER_ATTRIBUTE);
        String timeString = DOMUtils.getAttribute(element, TIME_ATTRIBUTE);
        Long time = Long.valueOf(timeString);

        Commit48 result = new Commit48(id, user, comment, time);

        // Either path list may be absent, and the commit then has no paths of that kind; entries
        // keep their XML order.
        Element pathModifiedList = DOMUtils.getFirstChild(element, PATH_MODIFIED_LIST_ELEMENT);
        if (pathModifiedList != null) {
            List<Element> pathList = DOMUtils.getChildElementList(pathModifiedList, PATH_ENTRY_ELEMENT);
            for (Element pathElement : pathList) {
                String path = DOMUtils.getAttribute(pathElement, PATH_ATTRIBUTE);
                result.addPathModified(path);
            }
        }

        Element pathDeletedList = DOMUtils.getFirstChild(element, PATH_DELETED_LIST_ELEMENT);
        if (pathDeletedList != null) {
            List<Element> pathList = DOMUtils.getChildElementList(pathDeletedList, PATH_ENTRY_ELEMENT);
            for (Element pathElement : pathList) {
                String path = DOMUtils.getAttribute(pathElement, PATH_ATTRIBUTE);
                result.addPathDeleted(path);
            }
        }

        return result;
    }

    public Element toXML(Commit48 target, Document doc) {
        throw new UnsupportedOperationException();
    }

    /**
     * The key is the decimal id, e.g. id 42 gives "42".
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

}
