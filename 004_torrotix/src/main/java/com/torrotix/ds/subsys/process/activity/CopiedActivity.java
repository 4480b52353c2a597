package com.torrotix.ds.subsys.process.activity;

import com.torrotix.air.vc.xml.DocumentBuilderHelper;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.workflow.ActivityVCHelper;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class is used to copy a single activity.
 * 
 * Don't use this class directly. Use the CopiedActivityFactory instead.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name = "ds_copied_activity")
public class CopiedActivity
extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 0;

    /**
     * The unique ID of this copied activity.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = UUID.randomUUID();

    /**
     * The user ID of the user who owns this copied activity.
     */
    @NotNull
    @Column(name = "user_id")
    @Length(min = 1, max = 64)
    private String userId = UserLookup.getUser().getId();

    /**
     * The XML data for the activity.
     */
    @NotNull
    @Lob
    @Column(name = "activity_data", length = 10000000)
    private String activity_data;

    /**
     * A label that identifies this activity.
     */
    @Column(name = "label")
    @Length(max = 255)
    private String label;


    /**
     * Constructor required for Hibernate.
     */
    private CopiedActivity() {
    }

    /**
     * Constructor.
     *
     * @param activity The activity being copied.
     * @param label A label that identifies the activity.
     */
    public CopiedActivity(Activity activity, String label) {

        // The activity is serialized to an XML string now, so the stored copy does not follow
        // later changes to the source activity. A null activity throws here, before any other
        // field is set.
        this.setActivityData(activity);
        // The owner is the user current at construction; CopiedActivityFactory compares against
        // this ID before allowing reads and deletes.
        this.userId = UserLookup.getUser().getId();
        this.label = label;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    /**
     * @return The ID of the user who owns this copied activity.
     */
    public String getUserId() {
        return this.userId;
    }


    /**
     * @return The activity that was copied.
     *
     * @throws RuntimeException if a new activity can't be created.
     */
    public Activity getActivity() {
        // Each call parses a new Activity from the stored XML, so callers get separate instances.
        // Parse failures and a null conversion result both become unchecked RuntimeExceptions.
        Activity result = null;

        String activityXmlString = this.getActivityData();

        InputStream input = IOUtils.toInputStream(activityXmlString);
        ActivityVCHelper helper = new ActivityVCHelper();

        DocumentBuilder builder = null;
        try {
            builder = DocumentBuilderHelper.getDocumentBuilder();
            Document document = builder.parse(input);
            result = helper.toObject(document);
            if (result == null) {
                throw new RuntimeException(this.getClass().getName()
                        + " returned a null object when converting from XML.");
            }
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        catch (IOException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        catch (SAXException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }

        return result;
    }

    /**
     * Set the activity data for this copied activity.
     *
     * @param activity The activity containing the data.
     *
     * @throws RuntimeException If the activity data can't be set.
     */
    public void setActivityData(Activity activity) {
        // The activity is turned into indented XML text and stored in activity_data; the checked
        // XML and transform exceptions are rethrown as RuntimeExceptions naming the activity.
        Writer writer = new StringWriter();

        if (activity == null) {
            throw new NullPointerException("Attempting to copy an activity, "
                    + "but the activity was null.");
        }

        try {
            ActivityVCHelper helper = new ActivityVCHelper();
            Document document = helper.toXML(activity);

            TransformerFactory factory = TransformerFactory.newInstance();

            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);

            // The field is assigned only after the transform succeeds, so on any exception the
            // previously stored XML is kept.
            this.activity_data = writer.toString();
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException("Error writing XML for activity data "
                    + activity.getName(), e);
        }
        catch (TransformerConfigurationException e) {
            throw new RuntimeException("Error writing XML for activity data "
                    + activity.getName(), e);
        }
        catch (TransformerException e) {
            throw new RuntimeException("Error writing XML for activity data "
                    + activity.getName(), e);
        }
    }

    /**
     * @return The XML data for the activity being copied.
     */
    public String getActivityData() {
        return this.activity_data;
    }

    /**
     * @return A label that identifies the activity.
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * set a label that identifies the activity.
     *
     * @param label The label
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
