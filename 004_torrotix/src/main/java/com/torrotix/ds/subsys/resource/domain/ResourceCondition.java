package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.agent.Agent;

import java.util.Collection;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds an agent-matching rule parsed from JSON: a check on the agent's name or on one of its
 * properties, a comparison kind and a non-blank value. matchesAgent reads the chosen agent value
 * and applies the comparison, and a missing value never matches. allConditionsMatch combines a set
 * of conditions with AND, and treats an empty set as no match.
 */
public class ResourceCondition {
    private static final Logger log = Logger.getLogger(ResourceCondition.class);

    public enum ConditionType {
        NAME,
        PROPERTY,
        /**
         * TYPE can be parsed, but matchesAgent throws for it.
         */
        TYPE
    }

    public enum ConditionComparison {
        EQUALS,
        CONTAINS,
        STARTS_WITH,
        ENDS_WITH,
        NOT_EQUALS,
        NOT_CONTAINS,
        NOT_STARTS_WITH,
        NOT_ENDS_WITH,
        REGEX
    }

    /**
     * An unknown "type" or "comparison" name makes Enum.valueOf throw IllegalArgumentException. A
     * blank "value" is rejected, so a condition can never match everything by comparing against
     * "".
     */
    public static ResourceCondition fromJSON(JSONObject json) {
        String typeString = JSONUtilities.getStringFromJsonObject(json, "type");
        ConditionType conditionType = ConditionType.valueOf(typeString);

        String typeValue = JSONUtilities.getStringFromJsonObject(json, "typeValue");

        String comparisonString = JSONUtilities.getStringFromJsonObject(json, "comparison");
        ConditionComparison comparison = ConditionComparison.valueOf(comparisonString);

        String value = JSONUtilities.getStringFromJsonObject(json, "value");
        
        // Don't allow empty matches
        if (StringUtils.isBlank(value)) {
            throw new TranslatableException("Comparison value must not be blank");
        }
        
        return new ResourceCondition(conditionType, typeValue, comparison, value);
    }

    /**
     * With no conditions the result is false, not true. Otherwise it stops at the first failing
     * condition.
     */
    public static boolean allConditionsMatch(Collection<ResourceCondition> conditions, Agent agent) {
        // If there are no conditions to satisfy, then no matches are possible.
        boolean result = !conditions.isEmpty();
        for (ResourceCondition condition : conditions) {
            if (!condition.matchesAgent(agent)) {
                result = false;
                break;
            }
        }

        return result;
    }

    private ConditionType type;
    /**
     * Used only for PROPERTY conditions, where it names the agent property to read.
     */
    private String typeValue;
    private ConditionComparison comparison;
    private String value;

    private ResourceCondition(ConditionType type, String typeValue,
                              ConditionComparison comparison, String value) {
        this.type = type;
        this.typeValue = typeValue;
        this.comparison = comparison;
        this.value = value;
    }

    public ConditionType getType() {
        return type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public ConditionComparison getComparison() {
        return comparison;
    }

    public String getValue() {
        return value;
    }

    public boolean matchesAgent(Agent agent) {
        boolean matches = true;

        // Get the agent value to check.
        String checkValue = null;
        // NAME reads the agent's name; PROPERTY reads the property named by typeValue. Any other
        // type, currently TYPE, throws a RuntimeException.
        switch (getType()) {
        case NAME:
            checkValue = agent.getName();
            break;
        case PROPERTY:
            checkValue = agent.getProperty(getTypeValue());
            break;
        default:
            throw new RuntimeException("Unsupported condition type: " + getType());
        }
        
        // The negated comparisons also fail when the agent value is null. For example, NOT_EQUALS
        // "x" on a missing property returns false.
        if (checkValue != null) {
            // Compare
            String conditionValue = getValue();
            switch (getComparison()) {
            case EQUALS:
                if (!checkValue.equals(conditionValue)) {
                    matches = false;
                }
                break;
            case NOT_EQUALS:
                if (checkValue.equals(conditionValue)) {
                    matches = false;
                }
                break;
            case CONTAINS:
                if (!checkValue.contains(conditionValue)) {
                    matches = false;
                }
                break;
            case STARTS_WITH:
                if (!checkValue.startsWith(conditionValue)) {
                    matches = false;
                }
                break;
            case ENDS_WITH:
                if (!checkValue.endsWith(conditionValue)) {
                    matches = false;
                }
                break;
            case NOT_CONTAINS:
                if (checkValue.contains(conditionValue)) {
                    matches = false;
                }
                break;
            case NOT_STARTS_WITH:
                if (checkValue.startsWith(conditionValue)) {
                    matches = false;
                }
                break;
            case NOT_ENDS_WITH:
                if (checkValue.endsWith(conditionValue)) {
                    matches = false;
                }
                break;
            // String.matches needs the whole value to match: "web" does not match agent name
            // "web-01", but "web.*" does.
            case REGEX:
                try {
                    if (!checkValue.matches(conditionValue)) {
                        matches = false;
                    }
                } catch (PatternSyntaxException e) {
                    log.error("Invalid regex pattern entered into Dynamic Resource " + conditionValue);
                    matches = false;
                }
                break;
            default:
                throw new RuntimeException("Unsupported comparison type: " + getComparison());
            }
        }
        else {
            // If the agent doesn't hold the condition value, then it can't match.
            matches = false;
        }

        return matches;
    }
}
