package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.Serializable;
import java.security.GeneralSecurityException;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * Stores Realm configuration properties.
 */
@Cache(region="securityServerCacheNoVersion", usage=CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(name="sec_authentication_realm_prop")
public class AuthenticationRealmProperty implements Serializable {
    // Constants ----------------------------------------------------------------------------------
    
    public static final String SECURE_MASK_VALUE = "****";
    
    
    // Static -------------------------------------------------------------------------------------
    
    private static final long serialVersionUID = 1L;
    
    private static final Logger LOGGER = Logger.getLogger(AuthenticationRealmProperty.class);
    
    
    // Attributes ---------------------------------------------------------------------------------
    
    /** Primary composite key */
    @EmbeddedId
    private AuthenticationRealmPropertyId id;
    
    /** The raw property value.  It may be encrypted. */
    @Length(max = 4000)
    private String value;
    
    
    // Constructors -------------------------------------------------------------------------------

    /**
     * Creates an instance.
     * 
     * @param realm  the appropriate Realm. Not null.
     * @param name   this property's name. Not null.
     * @param value  this property's value. Not null.
     */
    AuthenticationRealmProperty(AuthenticationRealm realm, String name, @NotNull String value) {
        // The value is stored as given; it counts as secure only if it is already encrypted text.
        this.id = new AuthenticationRealmPropertyId(realm, name);
        this.value = value;
    }

    /**
     * Creates an instance with null values. 
     * Required by Hibernate for proper instantiation and invocation.
     */
    @SuppressWarnings("unused")
    private AuthenticationRealmProperty() {
    }


    // Public -------------------------------------------------------------------------------------

    /**
     * Returns true if this property is currently encrypted.
     * 
     * @return true if this property is currently encrypted.
     * 
     * @throws GeneralSecurityException  if an error occurred during encryption or decryption.
     */
    public boolean isSecure() throws GeneralSecurityException {
        // Security is not a stored flag; it is derived from the current encoding of the value.
        return CryptStringUtil.isEncrypted(this.value);
    }
    
    /**
     * Changes the current security setting.  Does nothing if the value is already as specified.
     * Changes the value to and from encrypted as needed.
     * 
     * @param secure  true if the value should be secured.
     * 
     * @throws GeneralSecurityException  if an error occurred during encryption or decryption.
     */
    public void setSecure(boolean secure) throws GeneralSecurityException {
        // No-op when already in the requested state, so repeated calls never encrypt twice.
        if (secure != isSecure()) {
            String newValue;
            if (secure) {
                newValue = CryptStringUtil.encrypt(this.value);
            }
            else {
                newValue = CryptStringUtil.decrypt(this.value);
            }
            // A null result from encrypt or decrypt leaves the previous value in place.
            if (newValue != null) {
                this.value = newValue;
            }
        }
    }

    /**
     * @return  the appropriate Realm.
     */
    public AuthenticationRealm getRealm() {
        return this.id.getRealm();
    }

    /**
     * @return  this property's name. Not null.
     */
    public String getName() {
        return this.id.getName();
    }

    /**
     * @return  this property's decoded value. Not null.
     */
    public String getValue() { 
        // Decrypts on every read. A value that looks encrypted but fails to decrypt surfaces as an
        // unchecked TranslatableException.
        try {
            String returnValue = value;
            if (isSecure()) {
                returnValue = CryptStringUtil.decrypt(returnValue);
            }
            return returnValue;
        }
        catch (GeneralSecurityException e) {
            throw new TranslatableException("Error decrypting value", e, new Object[0]);
        }
    }
    
    /**
     * @return  this property's secure display value. Not null.
     */
    public String getDisplayValue() {
        try {
            String returnValue = getValue();
            // Only non-empty secure values are masked; an empty decrypted value is returned as it
            // is.
            if (isSecure() && returnValue.length() > 0) {
                returnValue = SECURE_MASK_VALUE;
            }

            return returnValue;
        }
        catch (GeneralSecurityException e) {
            LOGGER.error("Could not determine if AuthenticationRealm property is secure.", e);
            throw new TranslatableException(
                    "Could not determine if AuthenticationRealm property is secure.",
                    e, new Object[0]);
        }
    }

    /**
     * Sets the property value. If the property was previously marked secure,  then the specified 
     * value will be encrypted.
     * 
     * @param  value to set must not be null.
     */
    public void setValue(String value) {
        // Defaults to secure, so if the encryption state cannot be determined, the new value is
        // encrypted.
        boolean secure = true;
        try {
            secure = isSecure();
        }
        catch (GeneralSecurityException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not determine if AuthenticationRealmProperty (" + getName() 
                        + ") is secure.", e);
            }
        }
        
        if (secure) {
            // Don't save 'value' if it is the constant
            if (SECURE_MASK_VALUE.equals(value)) {
                // getDisplayValue returns this mask for secure values, so writing it back as-is
                // must not replace the stored secret.
                return;
            }
            
            try {
                String newValue = CryptStringUtil.encrypt(value);
                // A null encryption result keeps the old encrypted value.
                if (newValue != null) {
                    this.value = newValue;
                }
            }
            catch (Exception e) {
                throw new TranslatableException("Error encrypting value", e, new Object[0]);
            }
        }
        else {
            // Stored raw; a raw value that already looks encrypted will afterwards be treated as
            // secure.
            this.value = value;
        }
    }

    /**
     * @return  the encoded value. Not null.
     * 
     * This value can be set directly via setValue() and later retrieved using getValue().
     */
    public String getRawValue() {
        return this.value; 
    }
}
