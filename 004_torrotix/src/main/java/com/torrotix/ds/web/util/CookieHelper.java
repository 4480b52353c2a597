package com.torrotix.ds.web.util;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityUser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility class to create login cookies and extract credentials from them
 */
public class CookieHelper {
    private static CookieHelper instance = null;
    
    /**
     * Get singleton instance
     * @return The instance
     */
    public static synchronized CookieHelper getInstance() {
        if (instance == null) {
            instance = new CookieHelper();
        }
        return instance;
    }
    
    /** The name of this cookie */
    public static final String LOGIN_COOKIE_NAME = "login-cookie";
    
    /*
     * Cookie security stuff
     */
    /** The name of the algorithm used to encrypt the cookie */
    protected static final String AES_ALGORITHM = "AES";
    /** The size of the AES key in bits */
    protected static final int AES_KEY_SIZE = 128;
    /** The cipher transformation used to encrypt the cookie */
    private static final String AES_CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    /** The size of the GCM nonce in bytes */
    private static final int GCM_IV_LENGTH = 12;
    /** The size of the GCM authentication tag in bits */
    private static final int GCM_TAG_LENGTH = 128;
    /** Source of nonces */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Character encoding used for cookie values */
    protected static final String ENCODING = "UTF-8";

    /**
     * Decodes an encoded cookie token value back to its plain text.
     * @param token The base 64, AES encoded string
     * @param key The key to decrypt with
     * @return A decoded token, null if the token is not base 64 encoded.
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
    protected static String decodeCookieToken(String token, Key key) throws GeneralSecurityException,
        UnsupportedEncodingException {
        if (token == null) {
            throw new IllegalArgumentException("Token cannot be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
        String result;
        byte[] base64CipherBytes = token.getBytes(IO.utf8());
        if (Base64.isArrayByteBase64(base64CipherBytes)) {
            Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANSFORMATION);
            byte[] cipherBytes = Base64.decodeBase64(base64CipherBytes);
            if (cipherBytes.length < GCM_IV_LENGTH) {
                throw new GeneralSecurityException("Invalid cookie token");
            }
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, cipherBytes, 0, GCM_IV_LENGTH));
            byte[] plainBytes = cipher.doFinal(cipherBytes, GCM_IV_LENGTH, cipherBytes.length - GCM_IV_LENGTH);
            result = new String(plainBytes, ENCODING);
        }
        else {
            result = null;
        }
        return result;
    }
    
    /**
     * Creates a cookie token from an encoded string
     * @param creds The credentials binding to encode
     * @param key The AES key
     * @return The base64, AES encoded cookie token
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
    protected static String createCookieToken(String creds, Key key) throws GeneralSecurityException,
        UnsupportedEncodingException {
        if (creds == null) {
            throw new IllegalArgumentException("Credentials cannot be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
        byte[] iv = new byte[GCM_IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        byte[] plainBytes = creds.getBytes(IO.utf8());
        byte[] encryptedBytes = cipher.doFinal(plainBytes);
        byte[] cipherBytes = new byte[iv.length + encryptedBytes.length];
        System.arraycopy(iv, 0, cipherBytes, 0, iv.length);
        System.arraycopy(encryptedBytes, 0, cipherBytes, iv.length, encryptedBytes.length);
        byte[] base64CipherBytes = Base64.encodeBase64(cipherBytes);
        return new String(base64CipherBytes, ENCODING);
    }
    
    /*
     * Instance stuff
     */
    /** The encoding key */
    protected final Key key;

    protected CookieHelper() {
        super();
        try {
            key = getCookieKey();
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unable to initialize CookieHelper", e);
        }
    }
    
    /**
     * Creates a cookie for the user/password given.
     * @param request The http servlet request. Used to determine security status of cookie
     * @param userName The username
     * @param password The password
     * @return The created cookie
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     * @see Cookie
     */
    public Cookie createCookie(HttpServletRequest request, String userName, String password)
            throws GeneralSecurityException, UnsupportedEncodingException {
        String plainToken = userName + '\0' + password;
        String base64CipherToken = createCookieToken(plainToken, getKey());
        String urlBase64CipherToken = URLEncoder.encode(base64CipherToken, ENCODING);
        Cookie cookie = new Cookie(LOGIN_COOKIE_NAME, urlBase64CipherToken);
        cookie.setSecure(request.isSecure());
        cookie.setPath("/");
        cookie.setMaxAge(Integer.MAX_VALUE);
        return cookie;
    }
    
    /**
     * Extract the credentials from a cookie that was created using createCookie(...)
     * @param cookie The cookie to extract from
     * @return A String[2]
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
    public String[] extractCredentials(Cookie cookie) throws GeneralSecurityException, UnsupportedEncodingException {
        String urlBase64CipherToken = cookie.getValue();
        String base64CipherToken = URLDecoder.decode(urlBase64CipherToken, ENCODING);
        String plainToken = decodeCookieToken(base64CipherToken, getKey());
        if (plainToken == null) {
            throw new RuntimeException("Unable to validate cookie");
        }
        String[] credentials = plainToken.split("\0", 2);
        return credentials;
    }
    
    protected Key getKey() {
        return key;
    }
    
    /**
     * Loads and, if need be, creates the encrypt/decrypt key used in basic cookie encoding
     * @return The key
     * @throws UnsupportedEncodingException
     */
    private Key getCookieKey() throws UnsupportedEncodingException {
        Key result = null;
        String keyString = SystemConfiguration.getInstance().getCookieKeyString();
        byte[] decodedBytes = Base64.decodeBase64(keyString.getBytes(IO.ascii()));
        
        if (decodedBytes.length != AES_KEY_SIZE / 8) {
            //We need a key.
            result = createKey();
            keyString = new String(Base64.encodeBase64(result.getEncoded()), ENCODING);
            
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                SystemConfiguration.getInstance().setCookieKeyString(keyString);
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        else {
            result = new SecretKeySpec(decodedBytes, AES_ALGORITHM);
        }
        
        return result;
    }
    
    /**
     * Create an AES encryption key
     * @return The encryption key
     * @throws IllegalStateException Should only happen if AES is not supported
     */
    private Key createKey() {
        Key result = null;
        
        try {
            KeyGenerator generator = KeyGenerator.getInstance(AES_ALGORITHM);
            generator.init(AES_KEY_SIZE);
            result = generator.generateKey();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("AES is not supported");
        }
        
        return result;
    }
}
