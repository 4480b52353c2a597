package com.torrotix.ds.web.util;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

/**
 * Simple parser for an already extracted basic authorization header token.
 * Splits the token into its authorization type and the encoded username and password.
 */
public class BasicAuthHeaderParser
{
    private boolean parsed = false;
    private String token;
    
    private boolean isBasic;
    private String username;
    private String password;
    
    public BasicAuthHeaderParser(String token)
    {
        this.token = token;
    }
    
    public boolean parse()
    {
        if (parsed) {
            throw new IllegalStateException("Token has already been parsed");
        }
        
        StringTokenizer tokenizer = new StringTokenizer(token);
        
        //first part, authorization type
        if (!tokenizer.hasMoreTokens()) {
            return false;
        }
        String authType = tokenizer.nextToken();
        isBasic = "Basic".equals(authType);
        
        //second part, encoded username and password token
        if (!tokenizer.hasMoreTokens()) {
            return false;
        }
        String credCode = tokenizer.nextToken();
        
        //decode the token
        String creds;
        try {
            Base64 decoder = new Base64();
            creds = new String(decoder.decode(credCode.getBytes("US-ASCII")), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            //There is no reasonable way to recover
            return false;
        }
        
        String[] credArray = creds.split(":", 2);
        if (credArray.length != 2) {
            return false;
        }
        // username part of the credential
        username = credArray[0];
        // password part of the credential
        password = credArray[1];
        parsed = true;
        return true;
    }
    
    /**
     * Determine if it is Basic Authentication
     * @return True if it is basic authentication, false otherwise
     */
    public boolean isBasicAuth()
    {
        checkParsed();
        return isBasic;
    }
    
    /**
     * Get username
     * @return The username
     */
    public String getUsername()
    {
        checkParsed();
        return username;
    }
    
    /**
     * Get password
     * @return The password
     */
    public String getPassword()
    {
        checkParsed();
        return password;
    }
    
    private void checkParsed()
    {
        if (!parsed) {
            throw new IllegalStateException("Token has not been parsed");
        }
    }
}
