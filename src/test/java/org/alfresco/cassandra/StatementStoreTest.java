/*
 * Exercises StatementStore against a live Cassandra. One factory, root session and store are
 * shared by all tests; they are set up once and stopped once. setUp creates keyspace store_test
 * and table items, whose primary key is grp and then id. Each test that writes uses its own grp
 * value, so tests do not see each other's rows whatever order they run in. The tests cover
 * per-keyspace sessions, reuse of prepared statements, error messages, paging, conditional insert
 * and update, the check on delete statements, and batches.
 */
package org.alfresco.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests {@link StatementStore} on the session of a {@link CassandraSessionFactory}, against the
 * Cassandra that stubs/cassandra/run starts on 127.0.0.1:9042.
 */
public class StatementStoreTest
{
    /**
     * Lower case. Other tests ask for "Store_Test" and "STORE_TEST" and expect the same session
     * and prepared statement, so keyspace names must match without regard to case.
     */
    private static final String KEYSPACE = "store_test";
    private static final String INSERT = "INSERT INTO items (grp, id, val) VALUES (?, ?, ?)";
    /**
     * Has one bind marker, so passing two values provokes the binding error.
     */
    private static final String SELECT = "SELECT id, val FROM items WHERE grp = ?";

    private static CassandraSessionFactory factory;
    private static Session rootSession;
    private static StatementStore store;

    @BeforeClass
    public static void setUp() throws Exception
    {
        factory = new CassandraSessionFactory();
        factory.setContactPoints("127.0.0.1");
        rootSession = factory.getObject();
        // The root session is not bound to a keyspace, so the DDL names the keyspace explicitly.
        rootSession.execute("CREATE KEYSPACE IF NOT EXISTS " + KEYSPACE
                + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
        rootSession.execute("CREATE TABLE IF NOT EXISTS " + KEYSPACE
                + ".items (grp text, id text, val int, PRIMARY KEY (grp, id))");
        // The store takes the unbound root session; the sessions test shows that a keyspace-bound
        // session is rejected.
        store = new StatementStore(rootSession);
    }

    @AfterClass
    public static void tearDown()
    {
        factory.stop();
    }

    @Test
    public void sessions()
    {
        Session session = store.getSession("Store_Test");
        assertSame(session, store.getSession(KEYSPACE));
        // The session is bound to the lower-case name even though it was requested with mixed
        // case.
        assertEquals(KEYSPACE, session.getLoggedKeyspace());
        assertSame(rootSession, store.getRootSession());
        try
        {
            new StatementStore(session);
            fail("Accepted a session bound to a keyspace");
        }
        catch (IllegalArgumentException e)
        {
            // Expected
        }
    }

    @Test
    public void bindStatement()
    {
        // Binding different values, and casing the keyspace differently, must still reuse one
        // prepared statement object.
        assertSame(
                store.bindStatement(KEYSPACE, SELECT, "a").preparedStatement(),
                store.bindStatement("STORE_TEST", SELECT, "b").preparedStatement());
        assertFailsWith("Statement syntax error", "SELEC id FROM items", "x");
        assertFailsWith("Variable binding error", SELECT, "a", "b");
    }

    /**
     * Accepts any RuntimeException. Only the message is checked: it must start with the prefix and
     * contain the statement text.
     */
    private void assertFailsWith(String prefix, String statement, Object... values)
    {
        try
        {
            store.bindStatement(KEYSPACE, statement, values);
            fail("Bound: " + statement);
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith(prefix));
            assertTrue(e.getMessage(), e.getMessage().contains(statement));
        }
    }

    @Test
    public void executeStatement()
    {
        store.executeStatement(KEYSPACE, INSERT, "select", "a", 1);
        store.executeStatement(KEYSPACE, INSERT, "select", "b", 2);
        List<Row> rows = store.executeStatement(KEYSPACE, SELECT, "select").all();
        assertEquals(2, rows.size());
        // Within one grp partition, rows come back ordered by the clustering column id, so "a"
        // comes before "b".
        assertEquals("b", rows.get(1).getString("id"));
        assertEquals(2, rows.get(1).getInt("val"));
    }

    @Test
    public void pagedExecuteStatement()
    {
        for (String id : new String[] {"a", "b", "c"})
        {
            store.executeStatement(KEYSPACE, INSERT, "paged", id, 0);
        }
        // Fetch size 2 with a null paging state reads the first page. Three rows leave two on that
        // page and one more, so a paging state remains.
        ResultSet first = store.executeStatement(KEYSPACE, 2, null, SELECT, "paged");
        assertEquals(2, first.getAvailableWithoutFetching());
        assertNotNull(first.getExecutionInfo().getPagingState());

        String pagingState = first.getExecutionInfo().getPagingState().toString();
        // Passing the string form of the paging state back resumes the query, and only row "c"
        // remains.
        List<Row> last = store.executeStatement(KEYSPACE, 2, pagingState, SELECT, "paged").all();
        assertEquals(1, last.size());
        assertEquals("c", last.get(0).getString("id"));
    }

    @Test
    public void executeInsert()
    {
        String insert = INSERT + " IF NOT EXISTS";
        // The first conditional insert applies. The second finds the row already there, so it
        // returns false and val stays 1.
        assertTrue(store.executeInsert(KEYSPACE, insert, "insert", "a", 1));
        assertFalse(store.executeInsert(KEYSPACE, insert, "insert", "a", 2));
        try
        {
            store.executeInsert(KEYSPACE, INSERT, "insert", "b", 1);
            fail("Accepted an insert without IF NOT EXISTS");
        }
        catch (IllegalArgumentException e)
        {
            // The rejected plain insert must not have run, so only row "a" exists.
            assertEquals(1, store.executeStatement(KEYSPACE, SELECT, "insert").all().size());
        }
    }

    @Test
    public void executeUpdate()
    {
        store.executeStatement(KEYSPACE, INSERT, "update", "a", 1);
        String update = "UPDATE items SET val = ? WHERE grp = ? AND id = ? IF val = ?";
        // The condition expects val 1, so this applies and sets val to 2. The repeat then fails
        // because val is now 2.
        assertTrue(store.executeUpdate(KEYSPACE, update, 2, "update", "a", 1));
        assertFalse(store.executeUpdate(KEYSPACE, update, 3, "update", "a", 1));
        try
        {
            // An update without an IF clause is rejected with the message "Not an update
            // statement".
            store.executeUpdate(KEYSPACE, "UPDATE items SET val = ? WHERE grp = ? AND id = ?", 4, "update", "a");
            fail("Accepted a plain update");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage().startsWith("Not an update statement"));
        }
    }

    @Test
    public void executeDelete()
    {
        store.executeStatement(KEYSPACE, INSERT, "delete", "a", 1);
        try
        {
            // A SELECT passed to executeDelete is rejected, and the row stays until the real
            // delete runs.
            store.executeDelete(KEYSPACE, SELECT, "delete");
            fail("Accepted a select");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage().startsWith("Not a delete statement"));
        }
        store.executeDelete(KEYSPACE, "DELETE FROM items WHERE grp = ? AND id = ?", "delete", "a");
        assertTrue(store.executeStatement(KEYSPACE, SELECT, "delete").all().isEmpty());
    }

    @Test
    public void batch()
    {
        StatementStore.StatementBatch batch = store.getBatch(KEYSPACE, BatchStatement.Type.LOGGED);
        batch.addStatement(INSERT, "batch", "a", 1);
        batch.addStatement(INSERT, "batch", "b", 2);
        // Adding statements does not execute them: no row exists until execute, and then both do.
        assertNull(store.executeStatement(KEYSPACE, SELECT, "batch").one());
        batch.execute();
        assertEquals(2, store.executeStatement(KEYSPACE, SELECT, "batch").all().size());
    }
}
