package com.torrotix.air.notification.template;

import com.torrotix.air.notification.NotificationException;

import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;

/**
 * A notification template made of named sections (for a mail, "subject" and "body"), each a
 * Velocity template evaluated against the same context.
 */
public class MultiSectionTemplate {

    public static final String SUBJECT = "subject";
    public static final String BODY = "body";

    private static final VelocityEngine engine = new VelocityEngine();
    static {
        engine.init();
    }

    private final String name;
    private final String contentType;
    private final Map<String, String> sections;

    /**
     * @param contentType the MIME type of the rendered body, for example "text/html"
     * @param sections the template text by section name
     */
    public MultiSectionTemplate(String name, String contentType, Map<String, String> sections) {
        this.name = name;
        this.contentType = contentType;
        this.sections = Collections.unmodifiableMap(new LinkedHashMap<String, String>(sections));
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * @return the section evaluated with the context's entries as template variables
     * @throws NotificationException if the template has no such section or it cannot be evaluated
     */
    public String render(String section, Map<String, Object> context) throws NotificationException {
        String text = sections.get(section);
        if (text == null) {
            throw new NotificationException("Template " + name + " has no section " + section);
        }
        StringWriter result = new StringWriter();
        try {
            engine.evaluate(new VelocityContext(new LinkedHashMap<String, Object>(context)), result,
                name + "/" + section, text);
        }
        catch (VelocityException e) {
            throw new NotificationException("Cannot evaluate section " + section + " of template " + name, e);
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return "Template[" + name + "]";
    }
}
