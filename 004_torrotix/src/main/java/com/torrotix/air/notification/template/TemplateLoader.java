package com.torrotix.air.notification.template;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the notification templates of a folder: each file named NAME.xml holds the template NAME,
 * <pre>
 * &lt;template contentType="text/html"&gt;
 *   &lt;section name="subject"&gt;Process ${request.id} finished&lt;/section&gt;
 *   &lt;section name="body"&gt;...&lt;/section&gt;
 * &lt;/template&gt;
 * </pre>
 * The content type is that of the body, text/html when not given.
 */
public class TemplateLoader {

    private static final Logger log = Logger.getLogger(TemplateLoader.class);

    private static final String SUFFIX = ".xml";

    private final Map<String, MultiSectionTemplate> templates = new TreeMap<String, MultiSectionTemplate>();

    /**
     * Reads every template file of the folder; a folder that does not exist holds no templates.
     *
     * @throws JDOMException if a template file is not well-formed XML
     * @throws IOException if a template file cannot be read
     */
    public TemplateLoader(String directory) throws JDOMException, IOException {
        File dir = new File(directory);
        File[] files = dir.listFiles();
        if (files == null) {
            log.warn("No notification templates: " + dir.getAbsolutePath() + " is not a readable folder");
            return;
        }
        SAXBuilder builder = new SAXBuilder();
        for (File file : files) {
            String fileName = file.getName();
            if (file.isFile() && fileName.endsWith(SUFFIX)) {
                String name = fileName.substring(0, fileName.length() - SUFFIX.length());
                templates.put(name, read(name, builder.build(file)));
            }
        }
        log.info("Loaded notification templates " + templates.keySet() + " from " + dir.getAbsolutePath());
    }

    private static MultiSectionTemplate read(String name, Document document) {
        Element root = document.getRootElement();
        String contentType = root.getAttributeValue("contentType", "text/html");
        Map<String, String> sections = new LinkedHashMap<String, String>();
        for (Object child : root.getChildren("section")) {
            Element section = (Element) child;
            sections.put(section.getAttributeValue("name"), section.getText());
        }
        return new MultiSectionTemplate(name, contentType, sections);
    }

    /**
     * @return the template names, sorted
     */
    public Set<String> getTemplateNames() {
        return Collections.unmodifiableSet(templates.keySet());
    }

    /**
     * @return the template of that name, null if there is none
     */
    public MultiSectionTemplate getMultiSectionTemplateByName(String name) {
        return templates.get(name);
    }
}
