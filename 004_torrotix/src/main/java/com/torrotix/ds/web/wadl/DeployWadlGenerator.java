/*
 * Extends Jersey's default WADL generator so that generated resource, method and parameter
 * elements also carry an extra WADL doc block built from custom annotations on the resource model.
 * Each override first lets the superclass build the standard element, then reads the annotations,
 * builds DOM elements from a fresh Document and wraps them in a Doc appended to the element's doc
 * list. Any exception while building that block, including the template lookup errors, is logged,
 * and the superclass result is returned without the block. Delegation is refused: a supplied
 * delegate is only logged.
 */
package com.torrotix.ds.web.wadl;

import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.api.model.Parameter;
import com.sun.jersey.server.wadl.WadlGenerator;
import com.sun.jersey.server.wadl.WadlGeneratorImpl;
import com.sun.research.ws.wadl.Doc;
import com.sun.research.ws.wadl.Method;
import com.sun.research.ws.wadl.Param;
import com.sun.research.ws.wadl.Resource;
import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;
import com.torrotix.ds.web.wadl.annotation.DefaultValue;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.EnvironmentName;
import com.torrotix.ds.web.wadl.annotation.ExampleRequest;
import com.torrotix.ds.web.wadl.annotation.NotDocumented;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeployWadlGenerator extends WadlGeneratorImpl {
    private static final Logger log = Logger.getLogger(DeployWadlGenerator.class);

    /*
     * (non-Javadoc)
     * @see com.sun.jersey.server.wadl.WadlGeneratorImpl#createParam(com.sun.jersey.api.model.AbstractResource, com.sun.jersey.api.model.AbstractMethod, com.sun.jersey.api.model.Parameter)
     */
    @Override
    public Param createParam(AbstractResource resource, AbstractMethod method, Parameter param) {
        // Starts from the element the superclass builds, so the standard WADL attributes stay in
        // place and this method only adds to them.
        Param result = super.createParam(resource, method, param);
        
        Description description = param.getAnnotation(Description.class);
        Required required = param.getAnnotation(Required.class);
        DefaultValue defaultValue = param.getAnnotation(DefaultValue.class);
        EnvironmentName environmentName = param.getAnnotation(EnvironmentName.class);
        
        if (defaultValue != null) {
            result.setDefault(defaultValue.value());
        }
        // Always set, so a parameter without the annotation is explicitly marked not required,
        // replacing whatever the superclass chose.
        result.setRequired(required != null);
        
        
        try {
            //set up the XML document to handle the generation
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder()
                    .newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The Document only serves as an element factory; the elements are never appended to
            // it, only placed in the Doc content list.
            Document paramDocument = builder.newDocument();
            // A Doc is appended even when neither annotation is present, so every parameter gets a
            // doc entry, possibly an empty one.
            Doc doc = new Doc();

            if (description != null) {
                Element descriptionElement = paramDocument.createElement("description");
                descriptionElement.setTextContent(description.value());
                doc.getContent().add(descriptionElement);
            }
            
            if (environmentName != null) {
                Element environmentNameElement = paramDocument.createElement("environmentName");
                environmentNameElement.setTextContent(environmentName.value());
                doc.getContent().add(environmentNameElement);
            }
            
            result.getDoc().add(doc);
        }
        catch (Exception e) {
            // Default and required were set before the try, so they survive a failure here; only
            // the doc block is lost.
            log.error(e);
        }
        

        return result;
    }

    @Override
    public Method createMethod(AbstractResource resource, AbstractResourceMethod method) {
        Method result = super.createMethod(resource, method);
        
        Summary summary = method.getAnnotation(Summary.class);
        Description description = method.getAnnotation(Description.class);
        Template template = method.getAnnotation(Template.class);
        NotDocumented notDocumented = method.getAnnotation(NotDocumented.class);
        ExampleRequest exampleRequest = method.getAnnotation(ExampleRequest.class);
        // This is the standard Java annotation, which is retained at runtime and so visible
        // through the model.
        Deprecated deprecated = method.getAnnotation(Deprecated.class);

        try {
            //set up the XML document to handle the generation
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder()
                    .newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document methodDocument = builder.newDocument();
            Doc doc = new Doc();

            // The order of these checks fixes the order of children in the doc block: summary,
            // description, notDocumented, Deprecated, template, example.
            if (summary != null) {
                Element summaryElement = methodDocument.createElement("summary");
                summaryElement.setTextContent(summary.value());
                doc.getContent().add(summaryElement);
            }

            if (description != null) {
                Element descriptionElement = methodDocument.createElement("description");
                descriptionElement.setTextContent(description.value());
                doc.getContent().add(descriptionElement);
            }

            if (notDocumented != null) {
                Element notDocumentedElement = methodDocument.createElement("notDocumented");
                // The text is fixed; the annotation carries no value that is used here.
                notDocumentedElement.setTextContent("Method not documented");
                doc.getContent().add(notDocumentedElement);
            }
            
            if (deprecated != null) {
                // An empty marker element whose presence alone flags the method.
                Element deprecatedElement = methodDocument.createElement("Deprecated");
                doc.getContent().add(deprecatedElement);
            }

            if (template != null) {
                JSONObject templateJson = null;
                try {
                    // The annotation value names a public field of the resource class, looked up
                    // by reflection; e.g. a value of CREATE_TEMPLATE reads that field, and
                    // get(null) is a static read with no instance.
                    Field templateField = method.getMethod().getDeclaringClass()
                            .getField(template.value());
                    templateJson = (JSONObject) templateField.get(null);
                }
                catch (NoSuchFieldException e) {
                    // This and the exception below are thrown inside the outer try, so they reach
                    // the catch further down and are logged rather than escaping to Jersey.
                    throw new RuntimeException("The resource class "
                            + method.getMethod().getDeclaringClass().getSimpleName()
                            + " has no static field" + " matching the JSON template annotation"
                            + " value of " + template.value() + " on method "
                            + method.getMethod().getName());
                }
                catch (ClassCastException e) {
                    throw new RuntimeException("Invalid field type for static" + " field "
                            + template.value() + " in resource class "
                            + method.getMethod().getDeclaringClass().getSimpleName()
                            + " for method " + method.getMethod().getName()
                            + " - Expected a JSONObject.");
                }

                Element templateElement = methodDocument.createElement("template");
                // Wrapping the JSON text in CDATA keeps its braces and quotes literal in the XML
                // output.
                templateElement.appendChild(methodDocument.createCDATASection(templateJson
                        .toString()));
                doc.getContent().add(templateElement);
            }
            
            // The example value is set as plain text, so any markup in it is escaped rather than
            // parsed.
            if (exampleRequest != null) {
                Element exampleElement = methodDocument.createElement("example");
                exampleElement.setTextContent(exampleRequest.value());
                doc.getContent().add(exampleElement);
            }
            
            // As with parameters, a Doc is appended even when no annotation applied.
            result.getDoc().add(doc);
        }
        catch (Exception e) {
            // Any failure, template problems included, leaves the method element as the superclass
            // built it.
            log.error(e);
        }

        return result;
    }

    @Override
    public Resource createResource(AbstractResource abstractResource, String path) {
        // Resources get a smaller set than methods: summary, Deprecated and notDocumented only,
        // with no description, template or example.
        Resource result = super.createResource(abstractResource, path);
        
        Summary summary = abstractResource.getAnnotation(Summary.class);
        Deprecated deprecated = abstractResource.getAnnotation(Deprecated.class);
        NotDocumented notDocumented = abstractResource.getAnnotation(NotDocumented.class);

        try {
            //set up the XML document to handle the generation
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder()
                    .newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document resourceDocument = builder.newDocument();
            Doc doc = new Doc();

            if (summary != null) {
                Element summaryElement = resourceDocument.createElement("summary");
                summaryElement.setTextContent(summary.value());
                doc.getContent().add(summaryElement);
            }
            
            if (deprecated != null) {
                Element deprecatedElement = resourceDocument.createElement("Deprecated");
                doc.getContent().add(deprecatedElement);
            }

            if (notDocumented != null) {
                Element notDocumentedElement = resourceDocument.createElement("notDocumented");
                // Uses the same fixed text as the method case.
                notDocumentedElement.setTextContent("Method not documented");
                doc.getContent().add(notDocumentedElement);
            }
            
            result.getDoc().add(doc);
        }
        catch (Exception e) {
            // On failure the resource keeps only what the superclass produced.
            log.error(e);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.sun.jersey.server.wadl.WadlGenerator#setWadlGeneratorDelegate(com.sun.jersey.server.wadl.WadlGenerator)
     */
    @Override
    public void setWadlGeneratorDelegate(WadlGenerator delegate) {
        // The delegate is ignored, so this generator never chains to another one; only a debug
        // message records the call.
        log.debug("Attempted to set a delegate (" + delegate + ") on WadlGenerator " + this
                + ", which does not use delegates.");
    }

}
