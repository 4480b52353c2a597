package com.torrotix.air.plugin.server.ud.ext;

import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The server settings of a plugin step: its special type, the sub-tag it is listed under and the
 * resource roles it works on.
 */
public class UDCommandExtension implements Extension {

    private final PluginCommandType type;
    private final String subTag;
    private final List<String> roleNames;

    /**
     * @param type null for an ordinary step
     * @param subTag null when the step has none
     */
    public UDCommandExtension(PluginCommandType type, String subTag, List<String> roleNames) {
        this.type = type;
        this.subTag = subTag;
        this.roleNames = Collections.unmodifiableList(new ArrayList<String>(roleNames));
    }

    public PluginCommandType getType() {
        return type;
    }

    public String getSubTag() {
        return subTag;
    }

    public List<String> getRoleNames() {
        return roleNames;
    }
}
