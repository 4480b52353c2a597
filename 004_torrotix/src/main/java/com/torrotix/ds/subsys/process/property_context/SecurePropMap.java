/*
 * Holds string properties by key; keys marked secure keep an encrypted value in innerMap and are
 * decrypted on read. get, remove, equals, hashCode and getUnmodifiableInsecureInnerMap decrypt
 * secure entries, while getSecure and keySet expose the stored form. After setUnmodifiable, every
 * mutator throws UnsupportedOperationException. A copy made with the copy constructor or by
 * deserialization starts modifiable again.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SecurePropMap implements Serializable {
    
    private static final long serialVersionUID = -7994682924853086113L;
    
    /**
     * Values as stored: ciphertext for keys in secureKeys, plain text for the rest.
     */
    private Map<String, String> innerMap;
    
    private Set<String> secureKeys;
    
    /**
     * Transient, so it reads back as false after deserialization; readObject sets it back to true.
     */
    private transient boolean modifiable;
    
    public SecurePropMap() {
        this.innerMap = new HashMap<String, String>();
        this.secureKeys = new HashSet<String>();
        this.modifiable = true;
    }
    
    /**
     * Both collections arrive as copies, so the new map is independent of the original and
     * modifiable even if the original was locked.
     */
    public SecurePropMap(SecurePropMap original) {
        this.innerMap = original.getInnerMap();
        this.secureKeys = original.getSecureKeys();
        this.modifiable = true;
    }

    public void clear()
        throws UnsupportedOperationException {
        checkIfModifiable();
        this.innerMap.clear();
        this.secureKeys.clear();
    }

    public boolean containsKey(String key) {
        return this.innerMap.containsKey(key);
    }

    public boolean isEmpty() {
        return this.innerMap.isEmpty();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecurePropMap)) {
            return false;
        }
        SecurePropMap map = (SecurePropMap) obj;
        // Compares decrypted values, so the stored ciphertexts need not match, only the text they
        // decrypt to; hashCode follows the same rule.
        if (!this.getSecureKeys().equals(map.getSecureKeys())) {
            return false;
        }
        if (!this.getUnmodifiableInsecureInnerMap().equals(map.getUnmodifiableInsecureInnerMap())) {
            return false;
        }
        return true;
    }

    /**
     * Returns the value, decrypted if the key is secure.
     * Use {@link #getSecure(String)} for the stored form.
     */
    public String get(String key) {
        String result = this.innerMap.get(key);
        if (this.secureKeys.contains(key)) {
            result = this.unsecureValue(key, result);
        }
        return result;
    }
    
    protected Map<String, String> getInnerMap() {
        return new HashMap<String, String>(this.innerMap);
    }
    
    
    /**
     * Builds a fresh HashMap on each call: plain entries are copied as stored, then secure entries
     * are overwritten with their decrypted values.
     */
    public Map<String, String> getUnmodifiableInsecureInnerMap() {
        Map<String, String> result = new HashMap<String, String>();
        result.putAll(this.innerMap);
        for (String key : this.getSecureKeys()) {
            String unsecureValue = this.get(key);
            result.put(key, unsecureValue);
        }
        return result;
    }
    
    public String getSecure(String key) {
        return this.innerMap.get(key);
    }
    
    public Set<String> getSecureKeys() {
        return new HashSet<String>(this.secureKeys);
    }

    /**
     * Hashes the decrypted values, as equals compares them.
     */
    @Override
    public int hashCode() {
        final int p = 31;
        int hash = 1;
        hash = hash * p + this.secureKeys.hashCode();
        hash = hash * p + this.getUnmodifiableInsecureInnerMap().hashCode();
        return hash;
    }

    public Set<String> keySet() {
        // A live view of the stored keys, not a copy.
        return this.innerMap.keySet();
    }

    /**
     * Stores the value as given, without securing it.
     */
    public String put(String key, String value)
        throws UnsupportedOperationException {
        this.checkIfModifiable();
        // Passing false drops the key from secureKeys, so putting over a secure key turns it into
        // a plain entry.
        return this.put(key, value, false);
    }

    /**
     * If secure is true, the value is encrypted unless it already is.
     */
    public String put(String key, String value, boolean secure)
        throws UnsupportedOperationException {
        this.checkIfModifiable();
        // A secure put encrypts the value unless CryptStringUtil already reports it as encrypted,
        // so a value is never encrypted twice. An insecure put removes the key from secureKeys.
        // The return value is the previous stored form, still encrypted if the old entry was
        // secure.
        if (secure) {
            this.secureKeys.add(key);
            value = this.secureValue(key, value);
        } else {
            this.secureKeys.remove(key);
        }
        return this.innerMap.put(key, value);
    }

    /**
     * This method should not be used if this map contains secure values.
     */
    public void putAll(Map<String, String> map) {
        this.checkIfModifiable();
        this.innerMap.putAll(map);
    }

    public void putAll(SecurePropMap map) {
        this.checkIfModifiable();
        // Stored values are copied as they are, ciphertext included, and the other map's secure
        // keys are added, so entries that were secure there stay secure here.
        this.secureKeys.addAll(map.getSecureKeys());
        this.innerMap.putAll(map.getInnerMap());
    }
    
    public String remove(String key) {
        this.checkIfModifiable();
        String result = this.innerMap.remove(key);
        // Removing the key from secureKeys also tells whether the removed value must be decrypted
        // before it is returned.
        if (this.secureKeys.remove(key)) {
            result = this.unsecureValue(key, result);
        }
        return result;
    }
    
    public void setUnmodifiable() {
        if (this.isModifiable()) {
            this.modifiable = false;
            // Only innerMap is wrapped; changes to secureKeys are blocked by checkIfModifiable
            // alone.
            this.innerMap = Collections.unmodifiableMap(this.innerMap);
        }
    }

    public int size() {
        return this.innerMap.size();
    }
    
    private void checkIfModifiable() throws UnsupportedOperationException {
        if (!this.isModifiable()) {
            throw new UnsupportedOperationException("Cannot update SecurePropMap after setting unmodifiable");
        }
    }
    
    private boolean isModifiable() {
        return this.modifiable;
    }
    
    private String secureValue(String key, String value) {
        String result = value;
        try {
            if (!CryptStringUtil.isEncrypted(result)) {
                result = CryptStringUtil.encrypt(result);
            }
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(String.format("Error encrypting property with key %s", key));
        }
        return result;
    }
    
    private String unsecureValue(String key, String value) {
        String result = value;
        try {
            result = CryptStringUtil.decrypt(result);
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(String.format("Error decrypting property with key %s", key));
        }
        return result;
    }
    
    /**
     * readObject called by deserialization.
     * This allows the deserialized object to be modifiable.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The map may have been written as an unmodifiable wrapper, so it is copied into a HashMap
        // before the flag is set back to true.
        this.innerMap = new HashMap<String, String>(this.innerMap);
        this.modifiable = true;
    }
}
