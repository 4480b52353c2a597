package com.torrotix.ds.upgrade.upgrade47;

/**
 * Status as defined by a status plugin. Equality depends only on name and effective color.
 */
public class Status47 {

    private String name = null;

    private String description = null;

    private String color = null;

    private String componentRoleName = null;

    private boolean unique = false;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *      the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *      the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the color
     */
    public String getColor() {
        // A null color reads as "#FFFFFF". Because equals and hashCode use getColor, a status with
        // no color equals one explicitly set to "#FFFFFF".
        String result = color;
        if (result == null) {
            result = "#" + "FFFFFF"; // TODO don't assume
        }
        return result;
    }

    /**
     * @param color
     *      the color to set
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * @return the unique
     */
    public boolean isUnique() {
        return unique;
    }

    /**
     * @param unique
     *      the unique status to set
     */
    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * @return the componentRoleName
     */
    public String getComponentRoleName() {
        return componentRoleName;
    }

    /**
     * @param componentRoleName
     *      the component role name to set
     */
    public void setComponentRoleName(String componentRoleName) {
        this.componentRoleName = componentRoleName;
    }

    /**
     * description, componentRoleName and unique do not affect equality. Two statuses differing
     * only in those fields are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Status47) {
            Status47 other = (Status47)obj;
            result = other.getName().equals(this.getName()) && other.getColor().equals(this.getColor());
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        // TODO do this better
        int result = 13;
        // Uses the same two values as equals, including the default color, so equal statuses hash
        // alike.
        result = 31 * result + this.hash(this.getName());
        result = 31 * result + this.hash(this.getColor());
        return result;
    }
    
    /**
     * Maps null to 0 so a null name does not throw while hashing.
     */
    private int hash(Object o) {
        int result = 0;
        if (o == null) {
            result = 0;
        }
        else {
            result = o.hashCode();
        }
        return result;
    }
}
