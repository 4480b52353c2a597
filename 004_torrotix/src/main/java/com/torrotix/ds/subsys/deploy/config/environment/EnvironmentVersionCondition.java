/*
 * Persists, as a cached JPA entity in table ds_env_ver_condition, a condition on an environment
 * listing the status names a version must carry. The names are stored as one comma-joined value
 * and split back into a fresh list on each read. passes removes each of the version's status names
 * from that list and succeeds only when none remain.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.commons.util.Check;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
       region = "deployServerCache")
@Entity
@Table(name="ds_env_ver_condition")
public class EnvironmentVersionCondition extends AbstractEntity<UUID> 
        implements VersionCondition {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="environment_id")
    private Environment environment;
    
    @NotNull
    @Column(name="index_order")
    private Integer order;
    
    @NotNull
    @Column(name="value")
    @Length(min=1, max=255)
    private String value;

    
    /**
     * No-argument constructor for Hibernate, which JPA requires to instantiate entities.
     */
    private EnvironmentVersionCondition() {
        super();
    }

    public EnvironmentVersionCondition(Environment environment, 
            List<Status> statuses) {
        Check.nonNull(environment, "environment");
        
        this.environment = environment;
        // Uses the current size of the environment's condition list as the position; with two
        // existing conditions this one gets order 2.
        this.order = environment.getEnvironmentVersionConditionList().size();
        
        // comma-separated list of required status names
        String value = "";
        // Statuses "A" and "B" give "A,B"; the comma is added only before the second and later
        // names. No statuses gives an empty value, which @Length(min=1) rejects.
        for (Status status : statuses) {
            if (value.length() > 0) {
                value += ",";
            }
            value += status.getName();
        }
        this.value = value;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public boolean passes(Version version) {
        boolean result = false;
        // getStatusNames builds a new list on every call, so removing from it leaves the stored
        // value untouched.
        List<String> missingStatusNames = getStatusNames();
        
        for (VersionStatus status 
                : version.getStatusList()) {
            // List.remove drops one occurrence per call. For value "A,A" and a version carrying A
            // once, one "A" stays missing and the condition fails.
            missingStatusNames.remove(status.getStatus()
                    .getName());
        }
        
        // Passes only when every required name was matched; extra statuses on the version have no
        // effect.
        if (missingStatusNames.size() == 0) {
            result = true;
        }
        
        return result;
    }
    
    @Override
    public List<String> getStatusNames() {
        List<String> statusNames = new ArrayList<String>();
        // String.split drops trailing empty strings, but an empty value still yields one empty
        // name.
        for (String status : value.split(",")) {
            statusNames.add(status);
        }
        return statusNames;
    }

}
