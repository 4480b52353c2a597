/*
 * Runs CommandLineParser over argument arrays together with an explicit environment map. It checks
 * which options, flags, command and file name come out. It also checks that a missing required
 * option surfaces only when its value is asked for, with the environment as a fallback.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class CommandLineParserTest {

    private static ParsedCommandLine parse(Map<String, String> env, String... args) throws Exception {
        return new CommandLineParser().parse(args, env);
    }

    @Test
    public void optionsFlagsCommandAndFileAreParsed() throws Exception {
        // Single and double dashes are both accepted. -v and -t are flags, include given twice
        // keeps both values, the first bare word is the command and the next one is the file name.
        ParsedCommandLine pcl = parse(Collections.<String, String>emptyMap(),
                "--weburl", "http://h:8080", "-v", "-include", "a/**", "--include", "b/*",
                "-t", "renameThing", "body.json");

        assertEquals("http://h:8080", pcl.getOptionValue(ClientConfiguration.OPTION_WEB_URL));
        // The values come back as a set, so the comparison ignores their order.
        assertEquals(new HashSet<String>(Arrays.asList("a/**", "b/*")),
                pcl.getOptionValues("include", false));
        assertTrue(pcl.isFlagSet(ClientConfiguration.FLAG_VERBOSE));
        assertTrue(pcl.isFlagSet(ClientConfiguration.FLAG_TEMPLATE));
        assertFalse(pcl.isPrintHelpAndExit());
        assertEquals("renameThing", pcl.getCommandName());
        assertEquals("body.json", pcl.getFileName());
        // A lone -h requests help, which the longer command line above left unset.
        assertTrue(parse(Collections.<String, String>emptyMap(), "-h").isPrintHelpAndExit());
    }

    @Test
    public void missingRequiredOptionIsReportedUnlessTheEnvironmentHasIt() throws Exception {
        // parse itself succeeds here; the error is thrown by getOptionValue, and its message names
        // the DS_WEB_URL variable as well.
        try {
            parse(Collections.<String, String>emptyMap(), "getThing")
                    .getOptionValue(ClientConfiguration.OPTION_WEB_URL);
            fail("weburl is required");
        }
        catch (MissingRequiredParameterException e) {
            assertEquals("Missing required parameter --weburl (or environment variable DS_WEB_URL).",
                    e.toString());
        }
        // With DS_WEB_URL in the map given to parse, the same call returns that value instead of
        // throwing.
        assertEquals("http://env", parse(Collections.singletonMap("DS_WEB_URL", "http://env"),
                "getThing").getOptionValue(ClientConfiguration.OPTION_WEB_URL));
    }

    @Test(expected = Exception.class)
    public void optionWithoutValueIsRejected() throws Exception {
        // An option given as the last argument has no value to take, so parse throws.
        parse(Collections.<String, String>emptyMap(), "getThing", "--thing");
    }
}
