package com.torrotix.air.plugin.runtime;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces property references in a text with the values from a {@link PluginPropertyProvider}.
 * A reference is <code>${...}</code>, in which a backslash escapes a closing brace:
 * <ul>
 * <li><code>${p:name}</code> or <code>${property:name}</code>: the property; left as written when
 * there is none, so unresolved references can be found afterwards;</li>
 * <li><code>${p?:name}</code> or <code>${property?:name}</code>: the property, or the empty string
 * when there is none;</li>
 * <li><code>${name}</code>: the property, else the JVM system property, else the environment
 * variable of that name; left as written when there is none.</li>
 * </ul>
 * Prefixes are matched in any letter case. Values are resolved in turn, so a property may refer to
 * others; a reference back to a property being resolved is left as if the property were missing.
 */
public abstract class AbstractPropertyResolver {

    private static final Pattern TOKEN_PATTERN =
            Pattern.compile("[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]", Pattern.DOTALL);

    private static final String[] REQUIRED_PREFIXES = {"p:", "property:"};
    private static final String[] OPTIONAL_PREFIXES = {"p?:", "property?:"};

    private final PluginPropertyProvider provider;
    private final Map<String, String> properties;

    /**
     * Reads the provider's properties once, here, whether or not a value resolved later holds a
     * reference: a property context's provider builds the context's resolution map (and with it
     * its secure values) when asked.
     */
    protected AbstractPropertyResolver(PluginPropertyProvider provider) {
        this.provider = provider;
        this.properties = provider.getProperties();
    }

    /**
     * Called with each property name before it is looked up.
     */
    protected abstract void preResolveWork(String propName);

    /**
     * The property's value from the provider's properties, or null when it has none.
     */
    protected String getProperty(String propName) {
        return properties.get(propName);
    }

    /**
     * The value with its references replaced; null for null.
     */
    public String resolve(String value) {
        return resolve(value, new HashSet<String>());
    }

    private String resolve(String value, Set<String> resolving) {
        if (value == null) {
            return null;
        }
        Matcher matcher = TOKEN_PATTERN.matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String expression = matcher.group(1).replace("\\}", "}");
            String replacement = resolveExpression(expression, resolving);
            if (replacement == null) {
                replacement = matcher.group();
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The expression's value, or null to leave the reference as written.
     */
    private String resolveExpression(String expression, Set<String> resolving) {
        String lower = expression.toLowerCase(Locale.ENGLISH);
        for (String prefix : OPTIONAL_PREFIXES) {
            if (lower.startsWith(prefix)) {
                String result = lookup(expression.substring(prefix.length()), false, resolving);
                return result == null ? "" : result;
            }
        }
        for (String prefix : REQUIRED_PREFIXES) {
            if (lower.startsWith(prefix)) {
                return lookup(expression.substring(prefix.length()), false, resolving);
            }
        }
        return lookup(expression, true, resolving);
    }

    private String lookup(String name, boolean withEnvironment, Set<String> resolving) {
        if (resolving.contains(name)) {
            return null;
        }
        preResolveWork(name);
        String result = getProperty(name);
        if (result == null && withEnvironment) {
            result = provider.getJVMEnvironment().get(name);
            if (result == null) {
                result = provider.getEnvironment().get(name);
            }
        }
        if (result != null) {
            resolving.add(name);
            try {
                result = resolve(result, resolving);
            }
            finally {
                resolving.remove(name);
            }
        }
        return result;
    }
}
