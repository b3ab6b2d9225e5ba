/*
 * Checks CassandraSessionFactory against a live Cassandra: how contact points are parsed, reuse of
 * one session, restarting after stop, failure when nothing listens, and which authentication
 * provider is chosen. RecordingFactory captures the Cluster.Builder that the factory builds, so a
 * test can read its auth provider after getObject. tearDown stops the factory after every test, so
 * no cluster stays open into the next one.
 */
package org.alfresco.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PlainTextAuthProvider;
import com.datastax.driver.core.Session;

import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;
import org.junit.After;
import org.junit.Test;

/**
 * Tests {@link CassandraSessionFactory} against the Cassandra that stubs/cassandra/run starts on
 * 127.0.0.1:9042.
 */
public class CassandraSessionFactoryTest
{
    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh factory.
     */
    private final RecordingFactory factory = new RecordingFactory();

    /**
     * Keeps the cluster builder that the factory made, so that its configuration can be read.
     */
    private static class RecordingFactory extends CassandraSessionFactory
    {
        private Cluster.Builder builder;

        @Override
        protected Cluster.Builder getClusterBuilder(List<String> contactPoints, int port, String username, String password)
        {
            // The builder from the superclass is returned unchanged, so the factory behaves as
            // before. The field is overwritten each time the factory calls this method.
            this.builder = super.getClusterBuilder(contactPoints, port, username, password);
            return this.builder;
        }
    }

    @After
    public void tearDown()
    {
        this.factory.stop();
    }

    @Test
    public void connect() throws Exception
    {
        // The padding and the empty entry between commas must be trimmed and dropped, which leaves
        // the two points that the toString check expects.
        this.factory.setContactPoints(" 127.0.0.1 , ,localhost");
        this.factory.setPort(9042);
        Session session = this.factory.getObject();
        assertEquals(1, session.execute("SELECT release_version FROM system.local").all().size());
        // A second call must return the open session rather than connect again.
        assertSame(session, this.factory.getObject());
        assertTrue(this.factory.toString().contains("contactPoints=[127.0.0.1, localhost]"));
    }

    @Test
    public void lifecycle() throws Exception
    {
        this.factory.setContactPoints("127.0.0.1");
        this.factory.start();
        assertTrue(this.factory.isRunning());
        this.factory.stop();
        assertFalse(this.factory.isRunning());

        // getObject after stop must still produce a session.
        Session first = this.factory.getObject();
        // Changing contact points must close the current session, so the next getObject builds a
        // new one.
        this.factory.setContactPoints("localhost");
        assertTrue(first.isClosed());
        Session second = this.factory.getObject();
        assertNotSame(first, second);
        assertFalse(second.isClosed());

        this.factory.stop();
        this.factory.setPort(9043);
        try
        {
            // start must wrap the connection failure in AlfrescoRuntimeException and leave
            // isRunning false.
            this.factory.start();
            fail("Nothing listens on port 9043");
        }
        catch (AlfrescoRuntimeException e)
        {
            assertFalse(this.factory.isRunning());
        }
    }

    @Test
    public void rules() throws Exception
    {
        // Both a blank string and one made only of blanks and commas leave no contact point, so
        // both must be rejected.
        for (String contactPoints : new String[] {" ", " , ,"})
        {
            try
            {
                this.factory.setContactPoints(contactPoints);
                fail("Accepted contact points: '" + contactPoints + "'");
            }
            catch (IllegalArgumentException e)
            {
                // Expected
            }
        }

        this.factory.setUsername("admin");
        this.factory.setPassword("secret");
        assertFalse(this.factory.toString().contains("secret"));
        // A username with an empty password must still give PlainTextAuthProvider.
        this.factory.setPassword("");
        this.factory.getObject();
        assertTrue(authProvider() instanceof PlainTextAuthProvider);

        // Stopping first makes the next getObject build a new builder with the new credentials.
        this.factory.stop();
        // An empty username must give AuthProvider.NONE, even when a password is set.
        this.factory.setUsername("");
        this.factory.setPassword("secret");
        this.factory.getObject();
        assertSame(AuthProvider.NONE, authProvider());
    }

    private AuthProvider authProvider()
    {
        // Reads the most recently captured builder, so the result reflects the latest getObject.
        return this.factory.builder.getConfiguration().getProtocolOptions().getAuthProvider();
    }
}
