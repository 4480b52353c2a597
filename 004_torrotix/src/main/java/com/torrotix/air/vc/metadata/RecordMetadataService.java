/*
 * Makes metadata for stored versions in two ways: as each version is written, and by scanning
 * commits stored before a generator's current version. State rows keyed by generator class name
 * hold each scan's end and progress. checkGenerators creates or restarts these rows and finishes
 * pre-start scans at once, then scanNextCommits advances the rest in batches. All work uses the
 * session of the current transaction, so it commits or rolls back with it.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Makes and tracks the metadata of a repository's stored versions. Runs in the current
 * transaction of the repository's transaction manager.
 */
public class RecordMetadataService {

    private static final Logger log = Logger.getLogger(RecordMetadataService.class);

    private final Repository repository;

    public RecordMetadataService(Repository repository) {
        this.repository = repository;
    }

    /**
     * Fetched anew on each use, so every read and save joins whatever transaction the manager
     * holds at that moment.
     */
    private org.hibernate.Session getHibernateSession() {
        return repository.getTxManager().getSession();
    }

    public List<RecordMetadataGeneratorState> getAllMetadataGeneratorState() {
        return getHibernateSession()
                .createQuery("from RecordMetadataGeneratorState s order by s.metadataGeneratorName")
                .list();
    }

    public List<RecordMetadataGeneratorState> getIncompleteMetadataGenerators() {
        return getHibernateSession()
                .createQuery("from RecordMetadataGeneratorState s "
                        + "where s.newestScannedCommit < s.scanEndCommit "
                        + "order by s.metadataGeneratorName")
                .list();
    }

    /**
     * Makes the metadata of a version just written, with every generator that accepts its path.
     */
    public void generateMetadata(PersistentRecord record, Persistent persistent) {
        for (RecordMetadataGenerator generator : repository.getConfiguration().getMetadataGenerators()) {
            if (accepts(generator, record.getPath())) {
                for (RecordMetadata metadata : generator.generateMetadata(record, persistent)) {
                    getHibernateSession().save(metadata);
                }
            }
        }
    }

    /**
     * True as soon as one filter matches; a generator with no filters accepts no path, so it never
     * makes metadata.
     */
    private boolean accepts(RecordMetadataGenerator generator, String path) {
        boolean result = false;
        for (RecordMetadataGenerator.GeneratorFilter filter : generator.getFilters()) {
            if (filter.matches(path)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Starts a new scan for each generator that has no state yet or whose version changed: its
     * old metadata is removed and the commits stored so far are to be scanned again. Pre-start
     * generators are scanned here and now.
     *
     * @return the other generators whose scan is not complete
     */
    public List<RecordMetadataGenerator> checkGenerators() {
        List<RecordMetadataGenerator> result = new ArrayList<RecordMetadataGenerator>();
        long currentCommit = repository.getCurrentCommit();
        // Pre-start generators are told apart by class name, and only those also listed among all
        // generators are checked below.
        Set<String> preStart = new HashSet<String>();
        for (PreStartRecordMetadataGenerator generator
                : repository.getConfiguration().getPreStartMetadataGenerators()) {
            preStart.add(generator.getClass().getName());
        }

        for (RecordMetadataGenerator recordGenerator : repository.getConfiguration().getMetadataGenerators()) {
            RecordMetadataGeneratorState state = getState(recordGenerator);
            // A new generator starts a fresh scan. With current commit 120 the state starts at 0
            // with scan end 120, but in a repository at commit 0 it is complete at once.
            if (state == null) {
                state = new RecordMetadataGeneratorState(recordGenerator.getClass().getName());
                restart(recordGenerator, state, currentCommit);
                getHibernateSession().save(state);
            }
            else if (state.getMetadataGeneratorVersion() != recordGenerator.getGeneratorVersion()) {
                // The loaded state is managed by the session, so the restarted fields are written
                // at flush without a save. An unchanged version keeps its progress, so an earlier
                // scan resumes.
                restart(recordGenerator, state, currentCommit);
            }

            if (!state.isComplete()) {
                if (preStart.contains(recordGenerator.getClass().getName())) {
                    // Adding Integer.MAX_VALUE to a long commit does not overflow, and the min
                    // with the scan end makes this one call scan every remaining commit.
                    scanNextCommits(recordGenerator, Integer.MAX_VALUE);
                }
                else {
                    result.add(recordGenerator);
                }
            }
        }
        return result;
    }

    private RecordMetadataGeneratorState getState(RecordMetadataGenerator generator) {
        return (RecordMetadataGeneratorState) getHibernateSession().get(
                RecordMetadataGeneratorState.class, generator.getClass().getName());
    }

    private void restart(RecordMetadataGenerator generator, RecordMetadataGeneratorState state,
            long currentCommit) {
        log.info("Metadata of " + generator.getClass().getName() + " version "
                + generator.getGeneratorVersion() + " will be made for commits 1 to " + currentCommit);
        // A pre-start generator's whole metadata entity is emptied; a generic generator loses only
        // the rows carrying its class name, leaving those of other generators.
        if (generator instanceof PreStartRecordMetadataGenerator) {
            getHibernateSession()
                    .createQuery("delete from "
                            + ((PreStartRecordMetadataGenerator) generator).getMetadataTableName())
                    .executeUpdate();
        }
        else {
            getHibernateSession()
                    .createQuery("delete from GenericRecordMetadata where generator = :generator")
                    .setParameter("generator", generator.getClass().getName())
                    .executeUpdate();
        }
        state.restart(generator.getGeneratorVersion(), currentCommit);
    }

    /**
     * Makes the generator's metadata for the versions stored in the next commits of its scan.
     *
     * @return true when the scan is complete
     */
    public boolean scanNextCommits(RecordMetadataGenerator generator, int commits) {
        // Needs the state that checkGenerators created; within the same session the state saved
        // there is found again here.
        RecordMetadataGeneratorState state = getState(generator);
        long from = state.getNewestScannedCommit();
        // With 40 commits scanned, a batch of 25 and scan end 50, the range is 41 to 50, not 41 to
        // 65.
        long to = Math.min(state.getScanEndCommit(), from + commits);

        // The lower bound is exclusive so the newest scanned commit is not done twice; ordering by
        // commit then path makes each batch deterministic.
        List<PersistentRecord> records = getHibernateSession()
                .createQuery("from PersistentRecord r where r.commit.id > :from and r.commit.id <= :to "
                        + "order by r.commit.id, r.path")
                .setParameter("from", Long.valueOf(from))
                .setParameter("to", Long.valueOf(to))
                .list();
        Session session = repository.getSession();
        for (PersistentRecord record : records) {
            if (accepts(generator, record.getPath())) {
                Persistent persistent = session.getPersistentForRecord(record);
                for (RecordMetadata metadata : generateForScan(generator, record, persistent)) {
                    getHibernateSession().save(metadata);
                }
            }
        }
        // Progress moves to the batch end even when no record there was accepted, so repeated
        // calls with a positive count reach the scan end.
        state.setNewestScannedCommit(to);
        return state.isComplete();
    }

    private Collection<RecordMetadata> generateForScan(RecordMetadataGenerator generator,
            PersistentRecord record, Persistent persistent) {
        Collection<RecordMetadata> result;
        if (generator instanceof PreStartRecordMetadataGenerator) {
            // the whole table was emptied when the scan started
            result = ((PreStartRecordMetadataGenerator) generator)
                    .generateMetadata(record, persistent, true);
        }
        else {
            // A generic generator's old rows were removed by name at restart, so its plain call
            // needs no removal flag.
            result = generator.generateMetadata(record, persistent);
        }
        return result;
    }
}
