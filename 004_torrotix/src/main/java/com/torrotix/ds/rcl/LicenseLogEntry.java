/*
 * Persists one license violation as a row of ds_license_log_entry, holding a message of up to 4000
 * characters, the violation time as a long and a dismissed flag. The UUID key is generated when
 * the object is built, so a new entry has an id before it is saved, and the key is stored as text.
 * The dismissed flag starts false and is stored as yes/no. It is the only field for which this
 * class declares a setter.
 */
package com.torrotix.ds.rcl;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_license_log_entry")
public class LicenseLogEntry extends AbstractEntity<UUID> {
	private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @Column(name="message")
    @Length(max = 4000)
    private String message;
    
    @NotNull
    @Column(name="violation_time")
    private long violationTime;
    
    @NotNull
    @Column(name="dismissed")
    @Type(type="yes_no")
    private Boolean dismissed = false;
    
    /**
     * Default constructor   
     */
    public LicenseLogEntry() {};
    
	/**
	 * The id and the dismissed flag come from field initializers, which run for both constructors.
	 */
	public LicenseLogEntry(String message, long violationTime) {
		super();
		this.message = message;
		this.violationTime = violationTime;
	}

	public long getViolationTime() {
		return violationTime;
	}
	
	public boolean isDismissed() {
		return dismissed;
	}

	public void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}

	public String getMessage() {
		return message;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
	 */
	@Override
	public UUID getId() {
		return id;
	}
}
