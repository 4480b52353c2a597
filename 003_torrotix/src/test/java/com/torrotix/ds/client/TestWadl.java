/*
 * Holds a fixed WADL text for tests of code that reads the server's command description. It nests
 * resources (a {id}/rename child under /thing, and /logout under /login) and mixes query and
 * template params, required flags, a default value, an environment name, a CDATA body template and
 * response media types. One document therefore exercises each of these cases.
 */
package com.torrotix.ds.client;

/**
 * A small WADL document in the form the server's /cli/application.wadl has.
 */
final class TestWadl {

    /**
     * Only holds a constant, so it is never instantiated.
     */
    private TestWadl() {
    }

    static final String WADL = ""
        + "<application xmlns=\"http://wadl.dev.java.net/2009/02\">"
        + " <resources base=\"http://127.0.0.1/cli/\">"
        + "  <resource path=\"/thing\">"
        + "   <method name=\"GET\" id=\"getThing\">"
        + "    <doc><description>Show a thing.</description></doc>"
        + "    <request><param name=\"thing\" style=\"query\" type=\"xs:string\" required=\"true\">"
        + "     <doc><description>Name of the thing</description></doc></param></request>"
        + "    <response><representation mediaType=\"application/json\"/></response>"
        + "   </method>"
        + "   <resource path=\"{id}/rename\">"
        + "    <param name=\"id\" style=\"template\" type=\"xs:string\" required=\"true\"/>"
        + "    <method name=\"PUT\" id=\"renameThing\">"
        + "     <doc><template><![CDATA[{\"name\":\"New name\"}]]></template></doc>"
        + "     <request><param name=\"force\" style=\"query\" type=\"xs:boolean\" default=\"false\">"
        + "      <doc><environmentName>DS_FORCE</environmentName></doc></param></request>"
        + "     <response><representation mediaType=\"application/json\"/></response>"
        + "    </method>"
        + "   </resource>"
        + "  </resource>"
        + "  <resource path=\"/login\">"
        + "   <method name=\"PUT\" id=\"login\">"
        + "    <response><representation mediaType=\"text/plain\"/></response>"
        + "   </method>"
        + "   <resource path=\"/logout\"><method name=\"PUT\" id=\"logout\"/></resource>"
        + "  </resource>"
        + "  <resource path=\"/version\">"
        + "   <method name=\"POST\" id=\"addVersionFiles\">"
        + "    <request>"
        + "     <param name=\"component\" style=\"query\" type=\"xs:string\"/>"
        + "     <param name=\"version\" style=\"query\" type=\"xs:string\" required=\"true\"/>"
        + "     <param name=\"base\" style=\"query\" type=\"xs:string\" required=\"true\"/>"
        + "    </request>"
        + "   </method>"
        + "  </resource>"
        + " </resources>"
        + "</application>";
}
