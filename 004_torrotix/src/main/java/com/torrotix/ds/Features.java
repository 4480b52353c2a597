/*
 * Exposes two boolean feature flags read from system properties. Each flag's holder class reads
 * its property once, on first access. The safe-edit flag can then be overwritten at runtime.
 */
package com.torrotix.ds;

public final class Features {

    private static final class AgentWebCommEnabledLazyInitializer {
        static final boolean enabled;
        static {
            // Any trimmed value other than `true` (case ignored) gives false; absent means true.
            enabled = Boolean.parseBoolean(System.getProperty("agentcomm.enabled", "true").trim());
        }
    }

    private static final class SafeEditLazyInitializer {
        static boolean enabled;
        static {
            enabled = Boolean.parseBoolean(System.getProperty("experimental.safeEdit.enabled", "false").trim());
        }
    }

    public static boolean isWebAgentCommEnabled() {
        return AgentWebCommEnabledLazyInitializer.enabled;
    }

    public static boolean isSafeEditEnabled() {
        return SafeEditLazyInitializer.enabled;
    }

    public static void setSafeEditEnabled(boolean enabled) {
        SafeEditLazyInitializer.enabled = enabled;
    }

    private Features() {
        super();
    }
}
