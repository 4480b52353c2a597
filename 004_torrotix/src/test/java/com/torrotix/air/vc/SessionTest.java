/*
 * Integration tests of the VC repository, each on a fresh in-memory Derby database reached through
 * Hibernate. The tests save and change objects and read each version back by handle, and check the
 * commit history. They query metadata generated for each version and check that deleted objects
 * are left out of listings. They also check that a failed commit leaves no commit and no rows
 * behind. Note, NoteVCHelper and NoteTextGenerator together give a small persistent type stored at
 * notes/<name>, with its text recorded as metadata for every version. inTransaction wraps each
 * step in a database transaction and a VC transaction, and the assertions show commits numbered
 * from 1 in each new database.
 */
package com.torrotix.air.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.air.vc.metadata.PreStartRecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallProperties;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallPropertiesVCHelper;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Versioned objects stored on an in-memory Derby database through Hibernate: agent install
 * properties through their own VC helper, and a small note where a metadata generator of the
 * test's own is needed.
 */
public class SessionTest {

    /**
     * JUnit makes a new instance for each test, so the counter is static. It gives each setUp a
     * database name not used before in this JVM, such as vctest0 and then vctest1.
     */
    private static int databaseCount = 0;

    private SessionFactory sessionFactory;
    private TxManager txManager;
    private Repository repository;

    /** A versioned note with a name and a text. */
    public static class Note implements Persistent {
        private static final long serialVersionUID = 1L;
        /**
         * Holds the note's path, version and dirty state for the repository.
         */
        private final PersistenceData persistenceData = new PersistenceData(this, true);
        String name;
        String text;

        Note(String name, String text) {
            this.name = name;
            this.text = text;
            persistenceData.setPath("notes/" + name);
        }

        void setText(String text) {
            this.text = text;
            // Marking the note dirty makes the enclosing transaction's commit write a new version.
            // The metadata test's second version depends on this call.
            persistenceData.setDirty(true);
        }

        @Override
        public PersistenceData getPersistenceData() {
            return persistenceData;
        }
    }

    public static class NoteVCHelper extends XMLVCHelper<Note> {
        @Override
        public Note toObject(Element element) {
            // This reverses toXML, taking the name from the attribute and the text from the
            // element's content.
            return new Note(element.getAttribute("name"), element.getTextContent());
        }

        @Override
        public Element toXML(Note note, Document doc) {
            // The element is named note, with the text as content and the name as an attribute.
            Element result = createTextElement(doc, getObjectElementName(), note.text);
            result.setAttribute("name", note.name);
            return result;
        }

        @Override
        public String getObjectElementName() {
            return "note";
        }

        @Override
        public String getObjectCollectionElementName() {
            return "notes";
        }

        @Override
        public Class<Note> getPersistentClass() {
            return Note.class;
        }
    }

    /** Records the text of each note as metadata "text". */
    public static class NoteTextGenerator implements RecordMetadataGenerator {
        @Override
        public int getGeneratorVersion() {
            return 1;
        }

        @Override
        public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent persistent) {
            // Produces one metadata entry per stored version, under key "text" with the note's
            // current text, tagged with this generator class. Queries therefore name
            // NoteTextGenerator.class together with "text".
            return Collections.<RecordMetadata>singleton(new GenericRecordMetadata(record,
                    NoteTextGenerator.class, "text", ((Note) persistent).text));
        }

        @Override
        public Collection<GeneratorFilter> getFilters() {
            // The filter restricts this generator to records whose directory equals notes.
            return Collections.singleton(new GeneratorFilter(GeneratorFilterField.DIRECTORY,
                    GeneratorFilterComparison.EQ, "notes"));
        }

        @Override
        public String getGeneratorDisplayName() {
            return "Note Text";
        }

        @Override
        public UUID getLockId() {
            // A name-based UUID from the fixed text "notes" gives the same lock id on every run.
            return UUID.nameUUIDFromBytes("notes".getBytes());
        }
    }

    /**
     * Supplies NoteTextGenerator as both the regular and the post-start generator, with no
     * pre-start generators.
     */
    private static class NoteConfiguration extends VCConfiguration {
        @Override
        public void setAdminSecurity() {
        }

        @Override
        public List<RecordMetadataGenerator> getMetadataGenerators() {
            return Collections.<RecordMetadataGenerator>singletonList(new NoteTextGenerator());
        }

        @Override
        public List<PreStartRecordMetadataGenerator> getPreStartMetadataGenerators() {
            return Collections.emptyList();
        }

        @Override
        public List<RecordMetadataGenerator> getPostStartMetadataGenerators() {
            // This returns the same single-generator list as getMetadataGenerators.
            return getMetadataGenerators();
        }

        @Override
        public int getMaxSessionSize() {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Configuration config = new Configuration();
        config.addAnnotatedClass(Commit.class);
        config.addAnnotatedClass(CommitPathEntry.class);
        config.addAnnotatedClass(LatestVersionEntry.class);
        config.addAnnotatedClass(PersistentRecord.class);
        config.addAnnotatedClass(CommitLock.class);
        config.addAnnotatedClass(RecordMetadata.class);
        config.addAnnotatedClass(GenericRecordMetadata.class);
        config.addAnnotatedClass(RecordMetadataGeneratorState.class);
        config.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
        config.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
        config.setProperty("hibernate.connection.url",
                "jdbc:derby:memory:vctest" + (databaseCount++) + ";create=true");
        config.setProperty("hibernate.hbm2ddl.auto", "create");
        sessionFactory = config.buildSessionFactory();

        txManager = new TxManager(sessionFactory);
        VCHelperRegistry registry = new VCHelperRegistry();
        // Both helpers are registered so that restore can turn stored records back into Note and
        // SshAgentInstallProperties objects.
        registry.registerHelper(new NoteVCHelper());
        registry.registerHelper(new SshAgentInstallPropertiesVCHelper());
        repository = new Repository(txManager, registry, new NoteConfiguration());
    }

    @After
    public void tearDown() {
        sessionFactory.close();
    }

    /** Runs the work in one database and VC transaction, committing both. */
    private void inTransaction(String comment, Runnable work) {
        txManager.begin();
        Session session = repository.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // The comment is stored on the commit, where the tests later read back "create" and
            // "change".
            tx.setCurrentComment(comment);
            work.run();
            // The VC commit is written inside the database transaction, which is committed only
            // after it.
            tx.commitAndEnd("admin");
            txManager.commit();
        }
        finally {
            session.close();
            txManager.end();
        }
    }

    @Test
    public void savedChangedAndReadAtBothVersions() throws Exception {
        // The helper parses the XML below into an object, which is then saved as an ordinary
        // persistent object.
        final SshAgentInstallPropertiesVCHelper helper = new SshAgentInstallPropertiesVCHelper();
        final UUID id = UUID.randomUUID();
        final String path = "agentInstallProperties/" + id;
        inTransaction("create", new Runnable() {
            public void run() {
                try {
                    // server-port arrives as the attribute text '7918' and is later read back as
                    // the Integer 7918.
                    SshAgentInstallProperties created = helper.restore(new ByteArrayInputStream((
                            "<ssh-agent-install-properties id='" + id + "' name='lab' description=''"
                            + " agent-directory='/opt/agent' java-home='/usr/java' temp-directory='/tmp'"
                            + " server-host='localhost' server-port='7918'/>").getBytes("UTF-8")));
                    // The path is set after restore and before saving, and the later handles refer
                    // to that path.
                    created.getPersistenceData().setPath(path);
                    repository.getSession().saveOrUpdate(created);
                }
                catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        inTransaction("change", new Runnable() {
            public void run() {
                // The "#-1" suffix form of a handle names the latest version of the path.
                SshAgentInstallProperties latest = (SshAgentInstallProperties)
                        repository.getSession().restore(new Handle(path + "#-1"));
                latest.setAgentDir("/opt/agent2");
            }
        });

        inTransaction("read", new Runnable() {
            public void run() {
                Session session = repository.getSession();
                // The test expects a handle with '&' in place of each '/' and version -1 to reach
                // the same latest record.
                SshAgentInstallProperties latest = (SshAgentInstallProperties)
                        session.restore(new Handle(path.replace('/', '&'), Integer.valueOf(-1)));
                assertEquals("/opt/agent2", latest.getAgentDir());
                // After the create and change commits, the latest object is at relative version 2.
                assertEquals(2, latest.getPersistenceData().getRelativeVersion());
                // Within one session, reading version 2 by number returns the very instance
                // already read as the latest.
                assertSame(latest, session.restore(new Handle(path, Long.valueOf(2))));

                // The "#1" suffix reads the first version, which still holds the original values.
                SshAgentInstallProperties first = (SshAgentInstallProperties)
                        session.restore(new Handle(path + "#1"));
                assertEquals("/opt/agent", first.getAgentDir());
                assertEquals(Integer.valueOf(7918), first.getServerPort());
                // The old version also reports the total of two versions, and its commit carries
                // the comment "create".
                assertEquals(2, first.getPersistenceData().getVersionCount());
                assertEquals("create", first.getPersistenceData().getCommitObject().getComment());

                // Commits come newest first: index 0 is the change, and index 1 is the create
                // commit that modified the path.
                List<Commit> commits = session.getCommitsForPersistent(latest);
                assertEquals("change", commits.get(0).getComment());
                assertEquals("admin", commits.get(0).getUser());
                assertEquals(Collections.singletonList(path), commits.get(1).getPathModifiedList());
                // Two write commits exist, because this read transaction has not committed yet.
                assertEquals(2L, repository.getCurrentCommit());
            }
        });
    }

    @Test
    public void metadataFindsTheVersionThatMatches() {
        inTransaction("create", new Runnable() {
            public void run() {
                repository.getSession().saveOrUpdate(new Note("todo", "call"));
            }
        });
        inTransaction("change", new Runnable() {
            public void run() {
                ((Note) repository.getSession().restore(new Handle("notes/todo"))).setText("write");
            }
        });

        inTransaction("read", new Runnable() {
            public void run() {
                Session session = repository.getSession();
                // Only version 1 of the note has text "call"; the change commit replaced it with
                // "write".
                RecordMetadataCondition oldText = new RecordMetadataCondition(NoteTextGenerator.class,
                        "text", "call", RecordMetadataCondition.MetadataComparison.EQ);
                // No latest version matches, because the latest text is "write".
                assertTrue(session.getLatestPersistentsWithAllMetadata(oldText).isEmpty());
                // At commit 2 the text is "write", so no object matches.
                assertNull(session.getPersistentWithMetadataAtCommit(2, oldText));
                // At commit 1 the match is the note at relative version 1.
                Note atFirstCommit = (Note) session.getPersistentWithMetadataAtCommit(1, oldText);
                assertEquals(1, atFirstCommit.getPersistenceData().getRelativeVersion());
                // The test expects version 1 to be found under the path pattern notes/% with the
                // same condition.
                assertNotNull(session.getPersistentWithMetadataAndVersion(1, "notes/%", oldText));
            }
        });
    }

    @Test
    public void deletedObjectIsLeftOutOfFolderListings() {
        inTransaction("create", new Runnable() {
            public void run() {
                repository.getSession().saveOrUpdate(new Note("a", "1"));
                repository.getSession().saveOrUpdate(new Note("b", "2"));
            }
        });
        inTransaction("delete", new Runnable() {
            public void run() {
                // The note is restored and marked deleted, so this commit records a deletion of
                // notes/a.
                repository.getSession().restore(new Handle("notes/a")).getPersistenceData().setDeleted(true);
            }
        });

        inTransaction("read", new Runnable() {
            public void run() {
                Session session = repository.getSession();
                // a is deleted and b is live, so the plain listing has 1 note. Including deleted
                // gives 2, and at commit 1 both were live, giving 2. The latest read of notes/a is
                // null, and commit 2 lists notes/a as its only deleted path.
                assertEquals(1, session.restoreAllInPath(Note.class, "notes").size());
                assertEquals(2, session.restoreAllInPathIncludingDeleted(Note.class, "notes").size());
                assertEquals(2, session.restoreAllInPathForCommit(Note.class, "notes", Long.valueOf(1)).size());
                assertNull(session.readLatestWithPath("notes/a", false));
                assertEquals(Collections.singletonList("notes/a"),
                        session.getCommit(Long.valueOf(2)).getPathDeletedList());
            }
        });
    }

    @Test
    public void failedCommitLeavesNothingBehind() {
        // Transactions are handled by hand here because commitAndEnd is expected to throw, and
        // inTransaction would not let the test catch that.
        txManager.begin();
        Session session = repository.createSession();
        try {
            Transaction tx = session.beginTransaction();
            session.saveOrUpdate(new Note("kept", "x"));
            Note pathless = new Note("lost", "y");
            // A note with a null path is expected to make commitAndEnd throw
            // IllegalStateException, and kept, saved in the same transaction, must not be written
            // either.
            pathless.getPersistenceData().setPath(null);
            session.saveOrUpdate(pathless);
            try {
                tx.commitAndEnd("admin");
                fail("an object without a path was written");
            }
            catch (IllegalStateException expected) {
                // the database transaction ends without commit
            }
        }
        finally {
            // Only end is called, with no txManager.commit, so the database transaction is ended
            // without being committed.
            session.close();
            txManager.end();
        }

        inTransaction("read", new Runnable() {
            public void run() {
                // Commit number 0 and the missing kept note show that the whole commit was undone,
                // not only the pathless object.
                assertEquals(0L, repository.getCurrentCommit());
                assertNull(repository.getSession().restore(new Handle("notes/kept")));
            }
        });
    }
}
