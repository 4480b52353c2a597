package com.torrotix.ds.client;

/**
 * A switch without a value, given as --name or -shortName (or -name).
 */
public class ClientCommandFlag {

    private final String name;
    private final String shortName;
    private final String description;

    public ClientCommandFlag(String name, String shortName, String description) {
        this.name = name;
        this.shortName = shortName;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The names on one line, then the wrapped description; ends with a line separator.
     */
    public String toHelp() {
        final String LS = System.getProperty("line.separator");
        final String indent = "      ";
        StringBuilder sb = new StringBuilder();
        sb.append("  --").append(name);
        if (shortName != null && !shortName.equals(name)) {
            sb.append(", -").append(shortName);
        }
        sb.append(LS).append(indent);
        HelpUtil.manageLineWrapping(sb, description, indent.length(), new ConsoleSize().getColumns());
        return sb.toString();
    }
}
