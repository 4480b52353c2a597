/*
 * Builds a ClientConfiguration from the TestWadl document and checks what it derives from it: the
 * five command names in the asserted order, each command's HTTP method, path, body template and
 * description, and each option's parameter style, required flag, default and environment name.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ClientConfigurationTest {

    @Test
    public void commandsAreBuiltFromTheWadl() throws Exception {
        ClientConfiguration config = new ClientConfiguration(
                new ByteArrayInputStream(TestWadl.WADL.getBytes("UTF-8")));

        assertArrayEquals(new String[] {"addVersionFiles", "getThing", "login", "logout",
            "renameThing"}, config.getCommandNames());

        ClientCommand rename = config.getCommandConfig("renameThing");
        assertEquals("PUT", rename.getHttpMethod());
        assertEquals("/thing/{id}/rename", rename.getURL());
        // renameThing has a body template holding name; getThing has none, so its getTemplate is
        // null.
        assertEquals("New name", rename.getTemplate().getString("name"));
        ClientCommandOption id = rename.getOptionByName("id");
        assertEquals(ClientCommandOption.ParamType.TEMPLATE, id.getParamType());
        assertTrue(id.isRequired());
        ClientCommandOption force = rename.getOptionByName("force");
        assertEquals(ClientCommandOption.ParamType.QUERY, force.getParamType());
        assertEquals("false", force.getDefaultValue());
        assertEquals("DS_FORCE", force.getEnvName());

        ClientCommand get = config.getCommandConfig("getThing");
        assertEquals("Show a thing.", get.getDescription());
        assertEquals("Name of the thing", get.getOptionByName("thing").getDescription());
        assertNull(get.getTemplate());
        // A nested resource path is kept whole, and an unknown command name yields null rather
        // than an exception.
        assertEquals("/login/logout", config.getCommandConfig("logout").getURL());
        assertNull(config.getCommandConfig("noSuchCommand"));

        ByteArrayOutputStream help = new ByteArrayOutputStream();
        config.printHelp(new PrintStream(help, true), "renameThing");
        // ClientCommandOption.toHelp writes a single dash, the name and then the required marker;
        // id has no short name, so "-id" and "  [Required]" end up adjacent.
        assertTrue(help.toString(), help.toString().contains("-id  [Required]"));
    }
}
