/*
 * Reports how many rows each Hibernate-mapped entity holds, as a JSON array sorted by row count.
 * getRecordCounts walks the session factory's class metadata and runs one row-count query per
 * entity. Any entity whose class cannot be loaded or counted is logged and left out, so one bad
 * mapping does not stop the report.
 */
package com.torrotix.ds.subsys.system;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.DatabaseFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.metadata.ClassMetadata;

/**
 * The factory that searches for System entities.
 */
public class SystemFactory extends DatabaseFactory implements DiagnosticFactory {
    
    /* Log4j logger */
    private static Logger log = Logger.getLogger(SystemFactory.class);
    
    @Override
    public JSONArray getRecordCounts() {
        JSONArray result = new JSONArray();
        List<JSONObject> entityDataList = new ArrayList<JSONObject>();

        // Get all the database entity types
        Map<String, ClassMetadata> allClassMetadata =
                getSession().getSessionFactory().getAllClassMetadata();

        // Entities are visited in the map's iteration order; the final order comes only from the
        // sort further down.
        for (String key : allClassMetadata.keySet()) {
            ClassMetadata classMetadata = allClassMetadata.get(key);

            String fullClassName = classMetadata.getEntityName();
            // Keeps the text after the last dot, so "a.b.Foo" gives "Foo"; a name with no dot
            // gives lastIndexOf -1, so the whole name is kept.
            String simpleClassName = fullClassName
                    .substring(fullClassName.lastIndexOf(".") + 1);

            // Class.forName, the query and the Long cast can each throw; the catch below turns any
            // of these into a log entry for that entity only.
            try {
                // Get the row count for the entity
                Class<?> entityClass = Class.forName(fullClassName);

                Criteria rowCountCriteria =
                        getSession().createCriteria(entityClass);

                // The row-count projection makes the query return a single count instead of entity
                // rows, so uniqueResult yields one value.
                rowCountCriteria.setProjection(Projections.rowCount());

                Long rowCount = (Long) rowCountCriteria.uniqueResult();

                JSONObject entityData = new JSONObject();
                entityData.put("simpleClassName", simpleClassName);
                entityData.put("className", fullClassName);
                entityData.put("rowCount", rowCount);
                // Zero-pads the count to 20 digits so that comparing the strings orders the counts
                // as numbers would: 42 becomes "00000000000000000042" and sorts before
                // "00000000000000001000", whereas the unpadded "1000" would sort before "42".
                entityData.put("stringFormattedRowCount",
                        String.format("%020d", rowCount));

                entityDataList.add(entityData);
            }
            catch (Exception e) {
                log.error(
                        "Error getting diagnostics data for " + fullClassName, e);
            }
        }

        // Sort the list based on row count
        Collections.sort(entityDataList,
                new JSONUtilities.JSONObjectStringComparator(
                        "stringFormattedRowCount"));

        // Create a new JSON array in the sorted order
        for (JSONObject jsonObject : entityDataList) {
            result.put(jsonObject);
        }

        return result;
    }
}
