/*
 * Online upgrader that rewrites stored component prop sheets using SecurePropLobHelper, driven by
 * which properties the source config plugins declare secure. The constructor collects, per prop
 * sheet name, the secure property names from every plugin into a static map. Each upgradeRecords
 * call reads a batch of matching stored records, rewrites those whose sheet has secure properties,
 * and marks every processed id in vc_prop_update so later batches skip it. After each batch it
 * runs a source config execution record cleanup, but only while vc_update_tracking does not yet
 * show this upgrader as completed, and then marks it completed.
 */
package com.torrotix.ds.subsys.upgrade.vc;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.upgrade.EncryptionOnlineUpgrader;
import com.torrotix.air.upgrade.OnlineUpgrader;
import com.torrotix.air.upgrade.UpgraderLockingSupport;
import com.torrotix.air.upgrade.ZeroLockUpgradeLockingSupport;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.cleanup.SourceConfigExecutionRecordCleanup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.Reader;
import java.sql.Clob;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.type.MaterializedClobType;
import org.hibernate.type.StringType;

public class ComponentSourceConfigPropertyUpgrade extends EncryptionOnlineUpgrader implements OnlineUpgrader {

    /**
     * Static and reassigned by every constructor call, so all instances share the transaction
     * manager looked up most recently.
     */
    private static TxManager txMan;
    private static final SecurePropLobHelper lobHelper = new SecurePropLobHelper();
    private static final Logger log = Logger.getLogger(ComponentSourceConfigPropertyUpgrade.class);
    /**
     * In SQL LIKE each underscore matches exactly one character, so this matches
     * components/<36-char id>/propSheetGroup/propSheets/<36-char id> in 8-4-4-4-12 layout. With no
     * leading %, paths must start with components/.
     */
    private static final String UPDATE_PATH_PATTERN = "components/________-____-____-____-____________/propSheetGroup/propSheets/________-____-____-____-____________";
    private static final String UPGRADER_KEY = "SourceConfigPropSecurity";
    /**
     * Maps a prop sheet name to the names of its secure properties; static and rebuilt by each
     * constructor.
     */
    private static Map<String, Set<String>> secureKeys;

    public ComponentSourceConfigPropertyUpgrade(String threadName, boolean logRecords) {
        this(new ZeroLockUpgradeLockingSupport(), threadName, logRecords);
    }

    public ComponentSourceConfigPropertyUpgrade(UpgraderLockingSupport locker, String threadName, boolean logRecords) {
        super(locker, threadName, logRecords);
        // setup txMan
        txMan = UDTxManagerLookup.get();
        // Plugin definitions are gathered inside a transaction that the finally ends even if
        // gathering throws.
        txMan.forceBegin();
        try {
            secureKeys = gatherSecureProps();
        } finally {
            txMan.forceEnd();
        }
    }
    
    @Override
    public void upgradeRecords(int numberToUpgrade) {
        txMan.forceBegin();
        try {
            List<Object[]> records = getNextBatch(numberToUpgrade);
            // An empty batch means every matching record already has updated = 'Y', so the
            // upgrader flags itself done; the commit and the cleanup steps below still run.
            if (records.isEmpty()) {
                done.set(true);
            }
            
            if (!done.get()) {
                for (Object[] record : records) {
                    String id = (String) record[0];
                    // Can be null when the clob could not be read; both paths of updateRecord
                    // still mark that id as updated.
                    String lob = readClob(record[1]);
                    
                    updateRecord(id, lob);
                }
            }
            
            // Commits the rewritten data and the updated marks in one transaction.
            txMan.commit();
        }
        finally {
            txMan.forceEnd();
        }
        
        // Clean up source config execution records as the system user, in its own transactions.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            boolean cleanUpExecutionRecords = false;
            txMan.forceBegin();
            try {
                // The cleanup runs only while the tracking row for UPGRADER_KEY is not marked
                // completed. The next step marks it, so once that row exists, later batches skip
                // the cleanup.
                cleanUpExecutionRecords = !isUpgraderCompleted();
                txMan.commit();
            }
            finally {
                txMan.forceEnd();
            }
            
            if (cleanUpExecutionRecords) {
                new SourceConfigExecutionRecordCleanup().doFullCleanup();
            }
        }
        finally {
            // Resets the thread's user even if the cleanup throws.
            UserLookup.setUser(null);
        }
        
        txMan.forceBegin();
        try {
            // Runs after every batch; the UPDATE changes nothing when no vc_update_tracking row
            // has this key.
            markUpgraderAsCompleted();
            txMan.commit();
        }
        finally {
            txMan.forceEnd();
        }
    }
    
    @Override
    public long getRecordsLeftToUpgrade() {
        // Uses the same filter as getNextBatch, so the count is exactly the number of records that
        // future batches still have to visit.
        SQLQuery query = txMan.getSession().createSQLQuery(
                "SELECT COUNT(id) "
                + "FROM {h-schema}vc_persistent_record "
                + "WHERE path like :path "
                + "AND id not in "
                + "   (SELECT id "
                + "   FROM vc_prop_update "
                + "   WHERE updated = 'Y')");
        query.setParameter("path", UPDATE_PATH_PATTERN);
        
        return ((Number) query.uniqueResult()).longValue();
    }
    
    public boolean isUpgraderCompleted() {
        SQLQuery query = txMan.getSession()
            .createSQLQuery("SELECT completed "
                    + "FROM {h-schema}vc_update_tracking "
                    + "WHERE update_name = :key AND completed = 'Y'");
        query.setParameter("key", UPGRADER_KEY);
        
        // A row is returned only when completed = 'Y' for this key, so any non-null result means
        // the upgrader is done.
        return query.uniqueResult() != null;
    }
    
    private String readClob(Object clobish) {
        // The MaterializedClobType scalar in getNextBatch yields a String, which is returned
        // directly; a raw Clob is streamed instead.
        if (clobish instanceof String) {
            return (String) clobish;
        }

        Clob clob = (Clob) clobish;
        String result = null;

        try {
            Reader in = clob.getCharacterStream();
            result = IO.readText(in);
        }
        catch (Exception e) {
            // On a read failure the record's data becomes null and processing continues instead of
            // failing the batch.
            log.warn("Error reading clob. Skipping record", e);
        }
        
        return result;
    }
    
    private List<Object[]> getNextBatch(int numberToUpgrade) {
        SQLQuery query = txMan.getSession().createSQLQuery(
                "SELECT id, persistent_data "
                + "FROM {h-schema}vc_persistent_record "
                + "WHERE path like :path "
                + "AND id not in "
                + "   (SELECT id "
                + "   FROM vc_prop_update "
                + "   WHERE updated = 'Y')"
                )
            .addScalar("id", StringType.INSTANCE)
            .addScalar("persistent_data", MaterializedClobType.INSTANCE);
        
        // Caps the batch size. Processed ids are marked updated = 'Y' in the same transaction, so
        // the next call returns the following records.
        query.setMaxResults(numberToUpgrade);
        query.setParameter("path", UPDATE_PATH_PATTERN);
        
        return query.list();
    }
    
    private void updateRecord(String id, String lob) {
        // Ensures a tracking row with updated = 'N' exists. A duplicate id raises
        // ConstraintViolationException, which is taken to mean the row already exists and is only
        // logged at trace level.
        if (!insertRecord(id)) {
            if (log.isTraceEnabled()) {
                log.trace("Record already existed for id: " + id);
            }
        }
        
        try {
            String name = lobHelper.getPropSheetName(lob);
            // Returns null for a sheet name that no plugin declared; such sheets keep their stored
            // data, like sheets with an empty set.
            Set<String> secureProps = secureKeys.get(name);
            // Only prop sheets with secure props need their data rewritten.
            if (secureProps != null && !secureProps.isEmpty()) {
                String updatedLob = lobHelper.updateLob(lob, secureKeys.get(name));
                updateVCRecord(id, updatedLob);
            }
            markRecordAsUpdated(id);
        }
        catch (Exception e) {
            log.warn("record was unable to be updated", e);
            // The id is marked updated even when the rewrite fails, so a bad record is logged once
            // and not picked up by any later batch.
            markRecordAsUpdated(id);
        }
    }
    
    private boolean insertRecord(String id) {
        boolean result = true;
        
        try {
            SQLQuery query = txMan.getSession().createSQLQuery(
                    "INSERT INTO {h-schema}vc_prop_update "
                    + "(id, updated)"
                    + " VALUES (:id, 'N')");
            query.setParameter("id", id);
            query.executeUpdate();
        }
        catch (ConstraintViolationException e) {
            // Only a constraint violation is absorbed here; any other failure propagates out of
            // upgradeRecords before its commit.
            result = false;
        }
        
        return result;
    }
    
    private void markRecordAsUpdated(String id) {
        SQLQuery query = txMan.getSession().createSQLQuery(
                "UPDATE {h-schema}vc_prop_update SET updated = 'Y' WHERE id = :id");
        query.setParameter("id", id);
        query.executeUpdate();
    }
    
    private void markUpgraderAsCompleted() {
        SQLQuery query = txMan.getSession().createSQLQuery(
                "UPDATE {h-schema}vc_update_tracking SET completed = 'Y' WHERE update_name = :key");
        query.setParameter("key", UPGRADER_KEY);
        query.executeUpdate();
    }
    
    private void updateVCRecord(String id, String lob) {
        SQLQuery query = txMan.getSession().createSQLQuery(
                "UPDATE {h-schema}vc_persistent_record SET persistent_data = :data WHERE id = :id"
                );
        query.setParameter("data", lob);
        query.setParameter("id", id);
        query.executeUpdate();
    }
    
    private Map<String, Set<String>> gatherSecureProps() {
        List<SourceConfigPlugin> plugins = getSourceConfigPluginFactory().getAllPlugins();
        Map<String, Set<String>> secureKeyMap = new HashMap<String, Set<String>>();
        
        for (SourceConfigPlugin plugin : plugins) {
            PropSheetDef propSheetDef = plugin.getComponentPropSheetDef();
            String propSheetName = propSheetDef.getName();
            Set<String> secureProps = new HashSet<String>();
            
            for (PropDef propDef : propSheetDef.getPropDefList()) {
                if (propDef.isSecure()) {
                    secureProps.add(propDef.getName());
                }
            }
            
            // A plugin whose sheet has no secure props still gets an entry with an empty set. A
            // later plugin with the same sheet name replaces the earlier entry.
            secureKeyMap.put(propSheetName, secureProps);
        }
        
        return secureKeyMap;
    }
    
    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }
}
