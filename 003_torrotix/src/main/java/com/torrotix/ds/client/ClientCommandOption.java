package com.torrotix.ds.client;

import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * An option that takes a value: one of the global options, or a parameter of a command read from
 * the server's WADL document. Its value comes from the command line (--name or -shortName), then
 * the environment variable, then the default.
 */
public class ClientCommandOption {

    /**
     * Where a command sends the value: into a {name} placeholder of its path, or as a query
     * parameter. Global options have no type and are not sent this way.
     */
    public enum ParamType {
        TEMPLATE,
        QUERY;

        /**
         * The type for a WADL param "style" attribute; null for styles the client does not send
         * (header, matrix, plain).
         */
        static ParamType fromStyle(String style) {
            if ("template".equals(style)) {
                return TEMPLATE;
            }
            if ("query".equals(style)) {
                return QUERY;
            }
            return null;
        }
    }

    private final String name;
    private final String shortName;
    private final String envName;
    private final String description;
    private final boolean required;
    private final String defaultValue;
    private final ParamType paramType;

    public ClientCommandOption(String name, String shortName, String envName, String description,
            boolean required, String defaultValue, ParamType paramType) {
        this.name = name;
        this.shortName = shortName;
        this.envName = envName;
        this.description = description;
        this.required = required;
        this.defaultValue = defaultValue;
        this.paramType = paramType;
    }

    /**
     * Reads a WADL param element: attributes name, style, required and default; its doc element
     * may hold description and environmentName children (see the server's WADL generator).
     */
    public static ClientCommandOption fromXML(Element paramElement) {
        String name = paramElement.getAttribute("name");
        ParamType type = ParamType.fromStyle(paramElement.getAttribute("style"));
        boolean required = "true".equals(paramElement.getAttribute("required"));
        String defaultValue = DOMUtils.getAttribute(paramElement, "default");

        String description = null;
        String envName = null;
        for (Element docElement : DOMUtils.getChildElementList(paramElement, "doc")) {
            if (description == null) {
                description = DOMUtils.getFirstChildText(docElement, "description");
            }
            if (envName == null) {
                envName = DOMUtils.getFirstChildText(docElement, "environmentName");
            }
        }

        return new ClientCommandOption(name, null, envName, description, required, defaultValue,
                type);
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getEnvName() {
        return envName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public ParamType getParamType() {
        return paramType;
    }

    /**
     * The names and markers on one line, then the wrapped description; ends with a line
     * separator.
     */
    public String toHelp() {
        final String LS = System.getProperty("line.separator");
        final String indent = "      ";
        StringBuilder sb = new StringBuilder();
        sb.append("  -").append(name);
        if (shortName != null && !shortName.equals(name)) {
            sb.append(", -").append(shortName);
        }
        if (required) {
            sb.append("  [Required]");
        }
        if (defaultValue != null) {
            sb.append("  [Default: ").append(defaultValue).append("]");
        }
        if (envName != null) {
            sb.append("  [Env: ").append(envName).append("]");
        }
        sb.append(LS).append(indent);
        String text = description == null ? "No description." : description;
        HelpUtil.manageLineWrapping(sb, text, indent.length(), new ConsoleSize().getColumns());
        return sb.toString();
    }
}
