package com.torrotix.ds.subsys.script;

/**
 * Editable name, description and body shared by all script types.
 */
public interface Script {

    String getName();

    String getDescription();

    String getBody();

    /**
     * @param name the name to set
     */
    void setName(String name);

    /**
     * @param description the description to set
     */
    void setDescription(String description);

    /**
     * @param body the body to set
     */
    void setBody(String body);

}
