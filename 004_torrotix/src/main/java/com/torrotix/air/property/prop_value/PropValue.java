package com.torrotix.air.property.prop_value;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * One named value of a property sheet. A secure value is kept encrypted: {@link #getRawValue()}
 * gives the stored (encrypted) form, {@link #getValue()} the clear text for the code that uses it,
 * and {@link #getSafeValue()} what may be shown to a user, which for a secure value is a mask.
 * Values longer than {@link #MAX_VALUE_LENGTH} characters are kept whole in a second column and
 * cut short in the first, so that the first can still be searched.
 */
@Entity
@Table(name = "ps_prop_value")
public class PropValue extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    /** Shown instead of a secure value. */
    public static final String SECURE_MASK = "****";

    public static final int MAX_VALUE_LENGTH = 4000;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id = IDGenerator.createID();

    @Column(name = "name", length = 255, nullable = false)
    String name;

    @Column(name = "value", length = MAX_VALUE_LENGTH)
    String value;

    @Column(name = "long_value")
    @Type(type = "text")
    String longValue;

    @Column(name = "label", length = 255)
    String label;

    @Column(name = "description", length = 4000)
    String description;

    @Column(name = "secure", nullable = false)
    @Type(type = "yes_no")
    boolean secure = false;

    @ManyToOne
    @JoinColumn(name = "prop_sheet_id")
    PropSheet propSheet;

    /**
     * For Hibernate and the XML helper.
     */
    protected PropValue() {
    }

    public PropValue(String name, String value) {
        this.name = name;
        setValue(value);
    }

    /**
     * A copy with a new id and no sheet; a secure value is copied in its encrypted form.
     */
    public PropValue(PropValue other) {
        this.name = other.name;
        this.value = other.value;
        this.longValue = other.longValue;
        this.label = other.label;
        this.description = other.description;
        this.secure = other.secure;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        changed();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        changed();
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Making a value secure encrypts what it holds; making it plain again decrypts it.
     */
    public void setSecure(boolean secure) {
        if (secure != this.secure) {
            String clear = getValue();
            this.secure = secure;
            setValue(clear);
        }
    }

    public void setSecure(Boolean secure) {
        setSecure(secure != null && secure.booleanValue());
    }

    /**
     * @return the value as stored: encrypted for a secure value
     */
    public String getRawValue() {
        return longValue != null ? longValue : value;
    }

    /**
     * @return the value in clear text
     */
    public String getValue() {
        String result = getRawValue();
        if (secure && result != null) {
            try {
                result = CryptStringUtil.decrypt(result);
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot decrypt the secure property " + name, e);
            }
        }
        return result;
    }

    /**
     * @return the value to show: the mask for a secure value that is set, else the value
     */
    public String getSafeValue() {
        String result = getRawValue();
        if (secure && result != null && result.length() > 0) {
            result = SECURE_MASK;
        }
        return result;
    }

    /**
     * Sets the value in clear text; a secure value is encrypted before it is kept.
     */
    public void setValue(String clearValue) {
        String stored = clearValue;
        if (secure && clearValue != null && clearValue.length() > 0) {
            try {
                stored = CryptStringUtil.encrypt(clearValue);
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot encrypt the secure property " + name, e);
            }
        }
        setRawValue(stored);
    }

    /**
     * Sets the value as stored, already encrypted for a secure value.
     */
    void setRawValue(String stored) {
        if (stored != null && stored.length() > MAX_VALUE_LENGTH) {
            this.longValue = stored;
            this.value = stored.substring(0, MAX_VALUE_LENGTH);
        }
        else {
            this.longValue = null;
            this.value = stored;
        }
        changed();
    }

    public PropSheet getPropSheet() {
        return propSheet;
    }

    public void setPropSheet(PropSheet propSheet) {
        this.propSheet = propSheet;
    }

    private void changed() {
        if (propSheet != null && propSheet.isVersioned()) {
            propSheet.getPersistenceData().setDirty(true);
        }
    }

    /**
     * Used by the XML helper, which reads the stored form back as it was written.
     */
    public static PropValue restore(UUID id, String name, String rawValue, String label,
            String description, boolean secure) {
        PropValue result = new PropValue();
        if (id != null) {
            result.id = id;
        }
        result.name = name;
        result.label = label;
        result.description = description;
        result.secure = secure;
        result.setRawValue(rawValue);
        return result;
    }

    @Override
    public String toString() {
        return name + "=" + getSafeValue();
    }
}
