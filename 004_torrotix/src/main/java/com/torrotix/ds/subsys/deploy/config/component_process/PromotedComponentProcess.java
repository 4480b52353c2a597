package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.vc.Session;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Promoted form of a component process, stored under a path without the "draft/" prefix.
 */
public class PromotedComponentProcess
    extends AbstractComponentProcess
    implements ComponentProcess {
    private static final long serialVersionUID = 1277351371879496831L;

    public static final String METADATA_TYPE = "componentProcess";

    private static final Logger log = Logger.getLogger(ComponentProcess.class);

    /**
     * This constructor is used by VC so that existing rows can be properly populated.
     */
    protected PromotedComponentProcess(UUID id, String name) {
        super(id);
        super.restoreName(name);
        getPersistenceData().setDirty(false);
    }

    /**
     * This constructor is used by clients to create a new instance of a process for a Component.
     */
    protected PromotedComponentProcess(Component component, String name) {
        this.componentId = component.getId();
        this.setName(name);
        // The component id must be set before this line, because getProcessPath throws when no
        // parent id is set.
        this.getPersistenceData().setPath(getProcessPath());
    }

    /**
     * This constructor is used by clients to create a new instance of a process for a Component Template.
     */
    protected PromotedComponentProcess(ComponentTemplate componentTemplate, String name) {
        this.componentTemplateId = componentTemplate.getId();
        this.setName(name);
        this.getPersistenceData().setPath(getProcessPath());
        getPersistenceData().setDirty(false);
        getPersistenceData().setDirty(true);
    }

    /**
     * When safe edit is enabled, copies this process into its draft and saves the draft instead.
     */
    @Override
    public void setAsLatest() {
        // With safe edit on, this process itself is not saved. Its state is copied into the
        // matching draft and the draft is saved instead. The lock check comes first, so another
        // user's lock stops the copy.
        if (Features.isSafeEditEnabled()) {
            if (isLockedBySomeoneElse()) {
                throw new TranslatableException(
                        "Cannot update a process while another user is holding a lock on it");
            }
            //Copy promoted to draft
            DraftComponentProcess dp = this.getComponentProcessFactory().getDraftComponentProcessForId(this.getId());
            Session sess = VCUtil.getInstance().getSession();
            this.getComponentProcessFactory().copyPromotedProcessToDraft(this, dp);
            // The draft is forced dirty so that saveOrUpdate writes it.
            dp.getPersistenceData().setDirty(true);
            sess.saveOrUpdate(dp);
        }
        else {
            super.setAsLatest();
        }
    }

    public String getProcessPath() {
        // The template id wins when both parent ids are set.
        if (this.componentTemplateId != null) {
            return "componentTemplates/" + componentTemplateId + "/processes/" + getId();
        }
        else if (this.componentId != null) {
            return "components/" + componentId + "/processes/" + getId();
        }
        else {
            throw new IllegalStateException("Cannot have a process without a parent");
        }
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
}
