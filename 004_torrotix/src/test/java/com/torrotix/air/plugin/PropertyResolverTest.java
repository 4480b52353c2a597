/*
 * Tests how plugin property references are expanded and how secret text is masked in output. A
 * `${p:name}` reference is expanded through other properties in turn. A `${p?:name}` reference to
 * a missing property becomes empty text, while a `${p:name}` reference to a missing property stays
 * as written. The insecure-only resolver refuses any property named in its secure set. Each test
 * builds its own provider from a plain map, so no state passes between tests.
 */
package com.torrotix.air.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrotix.air.plugin.runtime.DefaultPluginPropertyProvider;
import com.torrotix.air.plugin.runtime.InsecureOnlyPropertyResolver;
import com.torrotix.air.plugin.runtime.PluginPropertyResolver;
import com.torrotix.air.plugin_command.redaction.Redactor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PropertyResolverTest {

    @Test
    public void referencesResolveThroughOtherPropertiesAndMissingOnesStay() {
        Map<String, String> props = new HashMap<String, String>();
        // work.dir itself refers to app, so "${p:resource/work.dir}/bin" first becomes
        // "/opt/${p:app}/bin" and then "/opt/shop/bin".
        props.put("resource/work.dir", "/opt/${p:app}");
        props.put("app", "shop");
        // loop refers to itself. The expected result "${p:loop}xx" shows one substitution, after
        // which the inner reference is left as text instead of being expanded without end.
        props.put("loop", "${p:loop}x");
        PluginPropertyResolver resolver =
                new PluginPropertyResolver(new DefaultPluginPropertyProvider(props, null, null));

        assertEquals("/opt/shop/bin", resolver.resolve("${p:resource/work.dir}/bin"));
        // The "?" form turns a missing property into empty text, so "[${p?:missing}]" closes up to
        // "[]".
        assertEquals("[]", resolver.resolve("[${p?:missing}]"));
        // Without the "?" a reference to an unknown property is kept literally, which keeps
        // unresolved names visible in the result.
        assertEquals("${p:missing}", resolver.resolve("${p:missing}"));
        assertEquals("${p:loop}xx", resolver.resolve("${p:loop}x"));
    }

    @Test
    public void insecureOnlyResolverRefusesSecureProperty() {
        Map<String, String> props = new HashMap<String, String>();
        props.put("lock", "L-${p:env}");
        props.put("env", "prod");
        props.put("password", "s3cret");
        InsecureOnlyPropertyResolver resolver = new InsecureOnlyPropertyResolver(
                new DefaultPluginPropertyProvider(props, null, null), Collections.singleton("password"));

        assertEquals("L-prod", resolver.resolve("${p:lock}"));
        try {
            // The bare form without the p: prefix must also be refused with
            // IllegalArgumentException. lock, which only reaches env, resolved normally above.
            resolver.resolve("${password}");
            fail("a secure property was resolved");
        }
        catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void redactorMasksLongerSecretWhole() {
        // The empty entry must mask nothing. abcdef must be masked whole instead of abc masking
        // its first half and leaving "def". Every secret, whatever its length, becomes the same
        // four stars.
        Redactor redactor = new Redactor(Arrays.asList("abc", "abcdef", ""));
        assertEquals("pw=**** and ****", redactor.redact("pw=abcdef and abc"));
    }
}
