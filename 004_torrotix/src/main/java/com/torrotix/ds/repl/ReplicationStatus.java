/*
 * Immutable snapshot of replication state: whether it is active, a query count, the latest
 * replication id and the latest apply results, with a JSON round trip between toJson and fromJson.
 * An inactive status carries a zero count, no id and an empty list, and serializes as just
 * {"active":false}. The factory methods and fromJson all go through the private constructor, which
 * checks the count and freezes the result list.
 */
package com.torrotix.ds.repl;

import com.torrotix.ds.repl.apply.ApplyResult;
import com.torrotix.ds.repl.apply.Status;
import com.torrotix.sequencer.SeqId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ReplicationStatus {
    
    public static ReplicationStatus inactive() {
        return new ReplicationStatus(false, 0, null, null);
    }
    
    public static ReplicationStatus active(
            int resultQueryCount,
            SeqId latestReplicationId,
            List<ApplyResult> latestApplyResults) {
        return new ReplicationStatus(true, resultQueryCount, latestReplicationId, latestApplyResults);
    }
    
    /**
     * Reads the keys that toJson writes. For example,
     * {"active":true,"queryCount":3,"latestApplyResults":[]} yields an active status with count 3,
     * no replication id and no results. When "active" is false, every other field is ignored.
     */
    public static ReplicationStatus fromJson(JSONObject jstatus)
            throws JSONException {
        boolean active = jstatus.getBoolean("active");
        
        if (!active) {
            return inactive();
        }
        
        int resultQueryCount = jstatus.getInt("queryCount");
        
        SeqId latestReplicationId;
        
        if (jstatus.has("latestReplicationId")) {
            JSONObject jrid = jstatus.getJSONObject("latestReplicationId");
            int seq = jrid.getInt("seq");
            String name = jrid.getString("nodeName");
            latestReplicationId = new SeqId(seq, name);
        }
        else {
            latestReplicationId = null;
        }
        
        List<ApplyResult> latestApplyResults = new ArrayList<>();
        // Unlike latestReplicationId, this array is required for an active status; getJSONArray
        // throws JSONException if it is missing.
        JSONArray jresults = jstatus.getJSONArray("latestApplyResults");
        
        for (int i = 0; i < jresults.length(); i++) {
            JSONObject jr = jresults.getJSONObject(i);
            
            int seq = jr.getInt("seq");
            String name = jr.getString("nodeName");
            int code = jr.getInt("code");
            String reason = jr.getString("reason");
            ApplyResult r = new ApplyResult(new SeqId(seq, name), new Status(code, reason));
            latestApplyResults.add(r);
        }
        
        // A negative queryCount passes JSON parsing but fails in the constructor with
        // IllegalArgumentException rather than JSONException.
        return new ReplicationStatus(true, resultQueryCount, latestReplicationId, latestApplyResults);
    }
    
    private final boolean active;
    private final int resultQueryCount;
    private final SeqId latestReplicationId;
    private final List<ApplyResult> latestApplyResults;
    
    private ReplicationStatus(
            boolean active,
            int resultQueryCount,
            SeqId latestReplicationId,
            List<ApplyResult> latestApplyResults) {
        if (resultQueryCount < 0) {
            throw new IllegalArgumentException();
        }
        
        // The list is copied and wrapped as unmodifiable. Later changes to the caller's list don't
        // reach this snapshot, and getLatestApplyResults can't be used to change it; null becomes
        // an empty list.
        if (latestApplyResults == null) {
            latestApplyResults = Collections.emptyList();
        }
        else {
            latestApplyResults = new ArrayList<>(latestApplyResults);
            latestApplyResults = Collections.unmodifiableList(latestApplyResults);
        }
        
        this.active = active;
        this.resultQueryCount = resultQueryCount;
        this.latestReplicationId = latestReplicationId;
        this.latestApplyResults = latestApplyResults;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public int getResultQueryCount() {
        return resultQueryCount;
    }
    
    public SeqId getLatestReplicationId() {
        return latestReplicationId;
    }
    
    public List<ApplyResult> getLatestApplyResults() {
        return latestApplyResults;
    }
    
    public JSONObject toJson()
            throws JSONException {
        JSONObject jstatus = new JSONObject();
        
        jstatus.put("active", active);
        
        // An inactive status writes only the active flag, which is all that fromJson reads in that
        // case.
        if (active) {
            jstatus.put("queryCount", resultQueryCount);
            
            if (latestReplicationId != null) {
                JSONObject jsonId = new JSONObject();
                jsonId.put("seq", latestReplicationId.getSeq());
                jsonId.put("nodeName", latestReplicationId.getNodeName());
                
                jstatus.put("latestReplicationId", jsonId);
            }
            
            // The results array is always written for an active status, even when empty, because
            // fromJson requires it.
            JSONArray jresults = new JSONArray();
            
            for (ApplyResult r : latestApplyResults) {
                JSONObject jr = new JSONObject();
                jr.put("seq", r.getSeq());
                jr.put("nodeName", r.getNodeName());
                jr.put("code", r.getCode());
                jr.put("reason", r.getReason());
                
                jresults.put(jr);
            }
            
            jstatus.put("latestApplyResults", jresults);
        }
        
        return jstatus;
    }
}
