/*
 * Models one directed edge between two child activities of a GraphActivity and decides, after the
 * source has run, whether the edge is taken. An edge is built either from a colon-separated string
 * or from explicit fields, and toString writes the same colon format back. updateStatus reads the
 * source activity's single execution context and, by edge type (success, failure, always or switch
 * value), sets the status to VALID, INVALID or NOT_NEEDED; SUCCESS and VALUE edges also consult
 * sibling edges through the owning GraphActivity. The owner is transient and must be set again
 * with setGraphActivity after deserialization, before any activity lookup.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.Check;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class GraphActivityEdge
implements Serializable  {
    private static final Logger log = Logger.getLogger(GraphActivityEdge.class);
    private static final long serialVersionUID = -5760433825190059645L;

    /**
     * Outcome computed by updateStatus; INVALID is set when a SUCCESS edge's source did not
     * succeed and has no FAILURE sibling, when a VALUE edge's source faulted, or when an unrun
     * source has an INVALID edge reported into it.
     */
    public enum EdgeStatus {
        VALID, INVALID, NOT_NEEDED
    }
    
    /**
     * SUCCESS and FAILURE test the source's execution result, ALWAYS is taken whenever the source
     * closed without being canceled, and VALUE matches this edge's value against the switch value
     * stored on the source's context.
     */
    public enum EdgeType {
        SUCCESS, FAILURE, ALWAYS, VALUE
    }

    /**
     * Transient, so Java deserialization leaves it null; setGraphActivity must restore it before
     * getFromActivity, getToActivity, valueMatches or toPrettyString, which all dereference it.
     */
    private transient GraphActivity graphActivity;

    private UUID from;              // can only be one
    private UUID to;                // can only be one
    /**
     * Switch match text, one pattern per line with * as a wildcard; a blank value marks a default
     * branch.
     */
    private String value;
    private EdgeType type;
    /**
     * Null until updateStatus or setStatus assigns it.
     */
    private EdgeStatus status;
    
    protected GraphActivityEdge(
            GraphActivity graphActivity,
            String edgeString) {
        this.graphActivity = graphActivity;
        // The limit of 4 keeps any further colons inside the value, e.g. "A:B:VALUE:x:y" gives
        // from A, to B, type VALUE and value "x:y". A malformed UUID or an unknown type name
        // throws IllegalArgumentException.
        String[] edgeStringParts = edgeString.split(":", 4);

        String fromString = edgeStringParts[0];
        // An empty first segment leaves from null, which is also what toString writes for a null
        // source.
        if (fromString.length() > 0) {
            this.from = UUID.fromString(fromString);
        }

        if (edgeStringParts.length > 1) {
            String toString = edgeStringParts[1];
            if (toString.length() > 0) {
                this.to = UUID.fromString(toString);
            }
        }

        // A missing or empty type segment defaults to ALWAYS, so "A:B" is an unconditional edge.
        this.type = EdgeType.ALWAYS;
        if (edgeStringParts.length > 2) {
            String typeString = edgeStringParts[2];
            if (typeString.length() > 0) {
                this.type = EdgeType.valueOf(typeString);
            }
        }
        
        // Without a fourth segment the value is the empty string rather than null; updateStatus
        // and valueMatches trim and split it without a null check.
        this.value = "";
        if (edgeStringParts.length > 3) {
            this.value   = edgeStringParts[3];
        }
    }
    
    
    /**
     * Stores the arguments as given, without the defaults the string constructor applies to type
     * and value.
     */
    public GraphActivityEdge(
            GraphActivity graphActivity,
            UUID from,
            UUID to,
            EdgeType type,
            String value) {
        this.graphActivity = graphActivity;
        this.from = from;
        this.to = to;
        this.type = type;
        this.value = value;
    }


    /**
     * Rejects null; this is how the transient owner is reattached, e.g. after deserialization.
     */
    void setGraphActivity(GraphActivity graphActivity) {
        Check.nonNull(graphActivity);
        this.graphActivity = graphActivity;
    }
    
    public UUID getFrom() {
        return from;
    }
    
    
    public Activity getFromActivity() {
        return graphActivity.getChildActivity(this.from);
    }

    
    public UUID getTo() {
        return to;
    }
    
    public Activity getToActivity() {
        return graphActivity.getChildActivity(this.to);
    }
    
    protected void setType(EdgeType type) {
        this.type = type;
    }
    
    public EdgeType getType() {
        return type;
    }
    
    public String getValue() {
        return value;
    }
    
    EdgeStatus getStatus() {
        return status;
    }
    
    
    /**
     * Computes, stores and returns this edge's status from the source activity's execution state
     * in graphContext. The source must have exactly one execution context and be CLOSED or
     * INITIALIZED; any other count or state throws a RuntimeException.
     */
    EdgeStatus updateStatus(ExecutionContext graphContext) {
        Check.nonNull(graphContext);
        
        Activity fromActivity = getFromActivity();
        if (log.isTraceEnabled()) {
            log.trace("Computing status for edge " + this.toPrettyString() + "...");
        }
        
        // No source activity resolves for this edge, so nothing can block it.
        if (fromActivity == null) {
            if (log.isTraceEnabled()) {
                log.trace("    Edge coming from null activity is always valid.");
            }
            this.status = EdgeStatus.VALID;
        }
        else {
            List<ExecutionContext> fromContexts = graphContext.getContextsFor(fromActivity);
            if (fromContexts.size() != 1) {
                throw new RuntimeException("Unexpected workflow state: More or less than 1 contexts found for activity " + fromActivity);
            }
            
            ExecutionContext fromContext = fromContexts.get(0);
            ExecutionStatus fromStatus = fromContext.getExecutionStatus();
            ExecutionResult fromResult = fromContext.getExecutionResult();
            if (log.isTraceEnabled()) {
                log.trace("    Prior activity has [status: " + fromStatus + ", result: " + fromContext.getExecutionResult() + "]");
            }
            
            // Cancellation is tested before the type switch, so even an ALWAYS edge from a
            // canceled step is skipped.
            if (fromStatus == ExecutionStatus.CLOSED
                && fromResult == ExecutionResult.CANCELED) {
                if (log.isTraceEnabled()) {
                    log.trace("    Edges from cancelled steps are always marked as not needed.");
                }
                this.status = EdgeStatus.NOT_NEEDED;
            }
            else if (fromStatus == ExecutionStatus.CLOSED) {
                switch (type) {
                  case ALWAYS:
                      if (log.isTraceEnabled()) {
                          log.trace("    'Always' type edge is always valid under normal conditions.");
                      }
                      this.status = EdgeStatus.VALID;
                      break;
                  case FAILURE:
                      // A FAILURE edge is taken only on FAULTED; any other closed result just
                      // skips it.
                      if (fromResult == ExecutionResult.FAULTED) {
                          if (log.isTraceEnabled()) {
                              log.trace("    This edge requires failure, and source activity failed");
                          }
                          this.status = EdgeStatus.VALID;
                      }
                      else {
                          if (log.isTraceEnabled()) {
                              log.trace("    This edge requires failure, but source activity did not fail");
                          }
                          this.status = EdgeStatus.NOT_NEEDED;
                      }
                      break;
                  case SUCCESS:
                      if (fromResult == ExecutionResult.SUCCEEDED) {
                          if (log.isTraceEnabled()) {
                              log.trace("    This edge requires success, and source activity succeeded");
                          }
                          this.status = EdgeStatus.VALID;
                      }
                      else {
                          // A failed source with a sibling FAILURE edge has its failure branch, so
                          // this edge is skipped; without such a sibling the outcome is unhandled
                          // and the edge becomes INVALID.
                          if (graphActivity.hasEdgeTypeFromChild(fromActivity, EdgeType.FAILURE, graphContext)) {
                              if (log.isTraceEnabled()) {
                                  log.trace("    This edge requires success, and there was a sibling edge requiring failure - mutually exclusive");
                              }
                              this.status = EdgeStatus.NOT_NEEDED;
                          }
                          else {
                              if (log.isTraceEnabled()) {
                                  log.trace("    This edge requires success, source activity did not succeed");
                              }
                              this.status = EdgeStatus.INVALID;
                          }
                      }
                      break;
                  case VALUE:
                      // A faulted source takes no value edge, not even the default branch.
                      if (fromResult == ExecutionResult.FAULTED) {
                          this.status = EdgeStatus.INVALID;
                      }
                      else {
                          // Read under SwitchActivity.VALUE_PROPERTY_NAME, the runtime key
                          // SwitchActivity.execute writes on its own context.
                          String switchValue = fromContext.getRuntimeProperty(SwitchActivity.VALUE_PROPERTY_NAME);
                          if (value.trim().length() == 0) {
                              // Empty values can be used to create "default" branches in SWITCH steps.
                              // If this step matches, then none of the other sibling steps can match.
                              boolean anyOtherEdgeMatches = false;
                              // The loop also visits this edge, but its blank value excludes it.
                              // Example: siblings "prod" and blank with switch value "prod" leave
                              // the default NOT_NEEDED; with "test" the default becomes VALID.
                              for (GraphActivityEdge edge: graphActivity.getEdgesFromChild(fromActivity, graphContext)) {
                                  if (edge.getValue().trim().length() > 0 && edge.valueMatches(graphContext, switchValue)) {
                                      anyOtherEdgeMatches = true;
                                      break;
                                  }
                              }
                              if (anyOtherEdgeMatches) {
                                  if (log.isTraceEnabled()) {
                                      log.trace("    Default edge from switch step was overridden by a matching edge");
                                  }
                                  this.status = EdgeStatus.NOT_NEEDED;
                              }
                              else {
                                  if (log.isTraceEnabled()) {
                                      log.trace("    Default edge from switch step did not find any matching edges");
                                  }
                                  this.status = EdgeStatus.VALID;
                              }
                          }
                          else {
                              if (valueMatches(graphContext, switchValue)) {
                                  if (log.isTraceEnabled()) {
                                      log.trace("    Edge with value from switch step matched runtime value");
                                  }
                                  this.status = EdgeStatus.VALID;
                              }
                              else {
                                  if (log.isTraceEnabled()) {
                                      log.trace("    Edge with value from switch step did not match runtime value");
                                  }
                                  this.status = EdgeStatus.NOT_NEEDED;
                              }
                          }
                      }
                      break;
                }
            }
            else if (fromStatus == ExecutionStatus.INITIALIZED) {
                // A source that never ran is judged by the graph's check for an INVALID edge into
                // it: if found, INVALID is passed downstream, otherwise the edge is skipped.
                if (graphActivity.hasEdgeStatusToChild(fromActivity, graphContext, EdgeStatus.INVALID)) {
                    status = EdgeStatus.INVALID;
                }
                else {
                    status = EdgeStatus.NOT_NEEDED;
                }
            }
            else {
                throw new RuntimeException("Attempted to update status on an edge whose source activity in an unexpected '" + fromStatus + "' state: " + toPrettyString());
            }
        }
        
        if (log.isTraceEnabled()) {
            log.trace("    Final result: " + status);
        }
        
        return this.status;
    }
    
    void setStatus(EdgeStatus status) {
        this.status = status;
    }

    /**
     * Returns true at the first non-blank line that, after optional resolution, fully matches
     * switchValue. Each * becomes the group (.*) and the rest compiles as a regular expression, so
     * other metacharacters keep their meaning: "prod*" becomes "prod(.*)", matching "prod-east"
     * but not "preprod", and "." matches any character.
     */
    private boolean valueMatches(ExecutionContext executionContext, String switchValue) {
        boolean result = false;
        
        String[] valueParts = value.split("\n");
        for (String valuePart: valueParts) {
            if (valuePart.trim().length() > 0) {
                // Resolution runs per line and before the wildcard rewrite, so a * in a resolved
                // value also acts as a wildcard.
                GraphActivityPropertyResolver resolver = graphActivity.getResolver();
                if (resolver != null) {
                    valuePart = resolver.resolve(executionContext, valuePart);
                }

                Pattern pattern = Pattern.compile(valuePart.replace("*", "(.*)"));
                Matcher matcher = pattern.matcher(switchValue);
                if (matcher.matches()) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Writes the from:to:type:value form the string constructor parses, with null fields as empty
     * segments; an empty type reads back as ALWAYS and an empty value as "".
     */
    public String toString() {
        String result = "";
        
        if (from != null) {
            result += from.toString();
        }
        
        result += ":";
        
        if (to != null) {
            result += to.toString();
        }
        
        result += ":";
        
        if (type != null) {
            result += type.toString();
        }
        
        result += ":";
        
        if (value != null) {
            result += value;
        }
        
        return result;
    }
    
    
    /**
     * Log form built from activity names, e.g. "Build -> Deploy on SUCCESS:"; it needs
     * graphActivity set and looks up each non-null end.
     */
    public String toPrettyString() {
        String result = "";
        
        if (from != null) {
            result += getFromActivity().getName();
        }
        
        result += " -> ";
        
        if (to != null) {
            result += getToActivity().getName();
        }

        result += " on ";
        
        if (type != null) {
            result += type.toString();
        }

        result += ":";
        
        if (value != null) {
            result += value;
        }
        
        return result;
    }
}
