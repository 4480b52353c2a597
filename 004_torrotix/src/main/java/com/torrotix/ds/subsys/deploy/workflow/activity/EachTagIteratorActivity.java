/*
 * Runs the single child activity once per tag, as throttled parallel iterations limited by the
 * "maxIteration" property. execute sets "failFast" and opens a forced transaction. It resolves the
 * "activity.tag.ids" property through a property-expression lookup, loads the tags, and creates
 * one child context per tag carrying the tag's id and name and the iteration limit. With no tags
 * it closes with the "noTagsFound" reason. A TranslatableException raised while the children are
 * set up or started records the fault message, marks the context FAULTING and returns CLOSED.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class EachTagIteratorActivity extends ThrottledParallelActivity {

    private static final long serialVersionUID = 0L;
    private static final Logger log = Logger.getLogger(EachTagIteratorActivity.class);

    public EachTagIteratorActivity(UUID activityId) {
        super(activityId);
    }

    public EachTagIteratorActivity(String name) {
        super(name);
    }

    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        // "failFast" is written on every execute, before any tag lookup.
        setProperty("failFast", "true");
        ExecutionStatus result = ExecutionStatus.EXECUTING;

        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            List<Tag> tags = getResolvedTags(executionContext);
            // Returning here still runs the finally block, so the transaction is ended on every
            // path.
            if (tags.size() == 0) {
                executionContext.setRuntimeProperty(
                        "activity.not.needed",
                        "noTagsFound");
                return ExecutionStatus.CLOSED;
            }

            try {
                runActivitiesWithTags(executionContext, tags);
            } catch (TranslatableException e) {
                log.error(e.getMessage());
                executionContext.setRuntimeProperty("activity.fault.message",
                        e.getLocalizedMessage());
                executionContext.setExecutionStatus(ExecutionStatus.FAULTING);
                return ExecutionStatus.CLOSED;
            }
        } finally {
            txman.forceEnd();
        }
        return result;
    }

    /**
     * Uses the raw property value without expression resolution, unlike getResolvedTags, which
     * execute uses.
     */
    public List<Tag> getTags() {
        List<UUID> tagIds = getTagIds();
        List<Tag> tags = new ArrayList<Tag>(tagIds.size());
        for (UUID tagId : tagIds) {
            tags.add(getTagFactory().getTagForId(tagId));
        }
        return tags;
    }

    private List<Tag> getResolvedTags(ExecutionContext executionContext) {
        List<UUID> tagIds = getResolvedTagIds(executionContext);
        List<Tag> tags = new ArrayList<Tag>(tagIds.size());
        for (UUID tagId : tagIds) {
            tags.add(getTagFactory().getTagForId(tagId));
        }
        return tags;
    }

    /**
     * All child contexts are created first and then started together, so startIterations sees the
     * full list of tags; for tags X and Y this gives two contexts started under one limit.
     */
    private void runActivitiesWithTags(ExecutionContext executionContext, List<Tag> tags) {
        List<ExecutionContext> contexts = new ArrayList<ExecutionContext>();
        for (Tag tag : tags) {
            Activity childActivity = getChildActivity();
            contexts.add(setUpChildActivities(childActivity, executionContext, tag));
        }
        startIterations(contexts, getMaxChildIterations(executionContext));
    }

    private ExecutionContext setUpChildActivities(Activity baseChildActivity,
            ExecutionContext executionContext, Tag tag) {
        // Create a new context for the child.
        ExecutionContext childContext = executionContext.createChild(baseChildActivity);
        setChildProperties(childContext, executionContext, tag);
        return childContext;
    }

    /**
     * The iteration limit read from this context is also written onto the child context's
     * activity, so the child sees the same "maxIteration" value.
     */
    private void setChildProperties(ExecutionContext childContext, ExecutionContext executionContext,
            Tag tag) {

        // set the maxIteration on the child activity
        childContext.getActivity().setProperty(
                "maxIteration",
                String.valueOf(getMaxChildIterations(executionContext)));

        // set the tag on the child execution context
        childContext
                .setRuntimeProperty("activity.iteration.tag", tag.getId().toString());

        HashMap<String, String> iterationProperties = new HashMap<String, String>();

        iterationProperties.put("tag.id", tag.getId().toString());
        iterationProperties.put("tag.name", tag.getName());
        ActivityPropertyHelper
                .setIterationProperties(childContext, iterationProperties, null);
    }

    /**
     * Reads the maxIteration property from the given execution context.
     *
     * @param executionContext
     * @return the maxIteration value
     */
    private Integer getMaxChildIterations(ExecutionContext executionContext) {
        return getIntegerPropertyFromContext(executionContext, "maxIteration");
    }

    private Activity getChildActivity() {
        // Exactly one child is required; otherwise IllegalArgumentException is thrown during
        // setup, which the TranslatableException handler in execute does not catch.
        List<Activity> children = getChildren();
        if (children.size() != 1) {
            throw new IllegalArgumentException("Unexpected number of children for " + this + ": "
                    + children.size());
        }

        return children.get(0);
    }

    private List<UUID> getTagIds() {
        String tagIds = getProperty("activity.tag.ids");
        return convertTagIdsStringToList(tagIds);
    }

    private List<UUID> getResolvedTagIds(ExecutionContext executionContext) {
        PropertyContext propertyContext =
                getPropertyContextHelper().getPropertyContext(executionContext);
        ActivityPropertyHelper propertyHelper =
                new ActivityPropertyHelper(propertyContext, executionContext);
        // Builds a property expression from this activity's name; for an activity named "Deploy"
        // it becomes "${p?:Deploy/activity.tag.ids}", which the helper resolves against the
        // execution's property context.
        String tagPropertyName = "${p?:" + getName() + "/" + "activity.tag.ids" + "}";
        String tagIds = propertyHelper.getResolvedProperty(tagPropertyName);
        return convertTagIdsStringToList(tagIds);
    }

    /**
     * A null string yields an empty list; otherwise each comma-separated part must be a UUID, so
     * "A,B" gives two ids in that order.
     */
    private List<UUID> convertTagIdsStringToList(String tagIds) {
        List<UUID> result = new LinkedList<UUID>();
        if (tagIds != null) {
            String[] tagArray = tagIds.split(",");
            for (String tagId : tagArray) {
                result.add(UUID.fromString(tagId));
            }
        }
        return result;
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

}
