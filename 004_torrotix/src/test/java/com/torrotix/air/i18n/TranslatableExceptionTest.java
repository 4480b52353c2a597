/*
 * Checks how translatable exceptions choose their text. A format-string key is looked up in the
 * loaded bundle for the current locale and its arguments are filled in. When no translation exists
 * the key itself is used, and getMessage stays in English. TranslateUtil is a shared singleton, so
 * the locale a test sets is cleared after it. Accept-Language matching against the supported
 * locales is checked as well.
 */
package com.torrotix.air.i18n;

import static org.junit.Assert.assertEquals;

import com.torrotix.ds.subsys.deploy.license.LicenseException;
import com.torrotix.ds.web.rest.mappers.TranslatableExceptionMapper;
import com.torrotix.security.AirSecurityException;

import java.util.Arrays;
import java.util.Locale;

import javax.ws.rs.core.Response;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's translatable errors, answered by TranslatableExceptionMapper.
 */
public class TranslatableExceptionTest {

    @BeforeClass
    public static void loadBundle() {
        TranslateUtil.getInstance().loadBundle("com.torrotix.air.i18n.TranslatableExceptionTestMessages");
    }

    @After
    public void resetLocale() {
        // Without this reset, the French locale set by one test would carry into the next.
        TranslateUtil.getInstance().setCurrentLocale(null);
    }

    @Test
    public void mapperAnswersInTheRequestLocaleWithTheExceptionStatus() {
        TranslateUtil.getInstance().setCurrentLocale(Locale.FRENCH);
        LicenseException e = new LicenseException("License %s has expired.", "K-1");
        e.setStatus(403);

        Response response = new TranslatableExceptionMapper().generateResponse(e);

        assertEquals(403, response.getStatus());
        assertEquals("La licence K-1 a expiré.", response.getEntity());
        // the log keeps the English text
        assertEquals("License K-1 has expired.", e.getMessage());
    }

    @Test
    public void messageWithoutTranslationIsItsKeyWithArguments() {
        TranslateUtil.getInstance().setCurrentLocale(Locale.FRENCH);
        AirSecurityException e = new AirSecurityException("User %s may not %s", "bob", "delete");

        assertEquals("User bob may not delete", e.getTranslatedMessage());
    }

    @Test
    public void percentSignWithoutArgumentsIsKept() {
        // With no arguments the text must not go through String.format, which would read "% f" as
        // a conversion and fail for lack of an argument.
        AirSecurityException e = new AirSecurityException("Disk 100% full");

        assertEquals("Disk 100% full", e.getMessage());
        assertEquals("Disk 100% full", e.getTranslatedMessage());
    }

    @Test
    public void acceptLanguageHeaderPicksBestSupportedLocale() {
        TranslateUtil.init(Arrays.asList(Locale.US, Locale.FRENCH, new Locale("pt", "BR")));

        // fr-CA has full weight and matches French by its language, while en weighs only 0.5.
        assertEquals(Locale.FRENCH, TranslateUtil.getLocaleForRequestHeader("fr-CA,en;q=0.5"));
        // German is unsupported, so the next choice, pt at 0.8, maps to the supported pt_BR.
        assertEquals(new Locale("pt", "BR"), TranslateUtil.getLocaleForRequestHeader("de;q=0.9,pt;q=0.8"));
        assertEquals(null, TranslateUtil.getLocaleForRequestHeader("de"));
    }
}
