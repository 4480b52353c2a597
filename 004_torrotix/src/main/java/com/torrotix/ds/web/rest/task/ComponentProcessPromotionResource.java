/*
 * Serves JSON REST endpoints for promotion requests on draft component processes. It can list the
 * requested promotions the caller may approve, and it can approve or reject one promotion by id.
 * Each endpoint first checks the safe-edit feature flag and throws UnsupportedOperationException
 * when the flag is off. Promotions come from the factory found through FactoryLookup. The list
 * endpoint serializes each promotion through toJSON, which reaches getBasicJSON here and nests the
 * draft process using ComponentProcessResource.
 */
package com.torrotix.ds.web.rest.task;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotion;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotionFactory;
import com.torrotix.ds.web.rest.config.ComponentProcessResource;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/processPromotion")
public class ComponentProcessPromotionResource extends AbstractResource<ComponentProcessPromotion> {

    @Context
    UriInfo uriInfo;
    
    @Override
    protected JSONObject getBasicJSON(ComponentProcessPromotion target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("requestUser", target.getRequestUser().getDisplayName());
        result.put("dateRequested", target.getDateRequested());
        result.put("draftProcess", ComponentProcessResource.getInstance().toJSON(target.getDraftComponentProcess(),
                JSONOutputType.BASIC, JSONOutputType.LINKED));
        // The comment shown is the version-control commit comment attached to the draft process's
        // persistence data, not a field of the promotion itself.
        result.put("comment", target.getDraftComponentProcess().getPersistenceData().getCommitObject().getComment());
        // Approval user, end date and result are written only once the promotion is closed, so
        // open promotions leave these keys out entirely.
        if (target.isClosed()) {
            result.put("approvalUser", target.getApprovalUser().getDisplayName());
            result.put("dateEnded", target.getDateEnded());
            result.put("result", target.getResult());
        }
        return result;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("requested")
    public JSONArray getRequestedProcessPromotions() throws Exception {
        if (!Features.isSafeEditEnabled()) {
            throw new UnsupportedOperationException("This feature is not yet implemented");
        }
        JSONArray promotionsJSON = new JSONArray();
        List<ComponentProcessPromotion> promotions = getComponentProcessPromotionFactory().getRequestedProcessPromotions();
        for (ComponentProcessPromotion promotion : promotions) {
            // Requested promotions the current user has no approval permission for are dropped, so
            // the array lists only promotions this caller can act on. If nothing qualifies, the
            // result is an empty array.
            if (promotion.hasApprovalPermission()) {
                promotionsJSON.put(toJSON(promotion, JSONOutputType.BASIC));
            }
        }
        return promotionsJSON;
    }
    
    @PUT
    @Path("{promotionId}/approve")
    public void approvePromotion(@PathParam("promotionId") UUID promotionId) {
        if (!Features.isSafeEditEnabled()) {
            throw new UnsupportedOperationException("This feature is not yet implemented");
        }
        // The promotion is loaded through the for-update lookup rather than a plain read, because
        // approve() changes it.
        ComponentProcessPromotion promotion = getComponentProcessPromotionFactory().getProcessPromotionForIdForUpdate(promotionId);
        promotion.approve();
    }
    
    @PUT
    @Path("{promotionId}/reject")
    public void rejectPromotion(@PathParam("promotionId") UUID promotionId) {
        if (!Features.isSafeEditEnabled()) {
            throw new UnsupportedOperationException("This feature is not yet implemented");
        }
        ComponentProcessPromotion promotion = getComponentProcessPromotionFactory().getProcessPromotionForIdForUpdate(promotionId);
        // Same flag check and lookup as approval; only the final state change differs.
        promotion.reject();
    }

    /**
     * The factory is resolved through FactoryLookup on every call rather than held in a field.
     */
    private ComponentProcessPromotionFactory getComponentProcessPromotionFactory() {
        return FactoryLookup.getComponentProcessPromotionFactory();
    }
}
