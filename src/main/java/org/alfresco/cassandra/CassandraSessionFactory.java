/*
 * Builds and caches one Cassandra session for a Spring context, connecting lazily on the first
 * getObject call from the contact points, port and optional credentials held in its fields. A
 * read-write lock guards the cached session and cluster: getObject checks under the read lock,
 * then connects under the write lock, and stop closes both under the same write lock. start
 * connects eagerly through getObject. setContactPoints calls stop before replacing the list, so
 * the next getObject builds a new cluster from the new points. Port and credentials are written
 * without the lock and only take effect when the next connection is built.
 */
package org.alfresco.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.alfresco.error.AlfrescoRuntimeException;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.Lifecycle;

/**
 * A Spring {@link FactoryBean factory} that can be used to create a Cassandra {@link Session session} instance
 * and ensure that it is closed at the applicable time.
 * <p>
 * Use {@link #setContactPoints(String)}, {@link #setPort(int)}, and optionally {@link #setUsername(String)}
 * and {@link #setPassword(String)} to set up the connection.
 */
public class CassandraSessionFactory implements FactoryBean<Session>, Lifecycle
{
    private static final Log logger = LogFactory.getLog(CassandraSessionFactory.class);
    /**
     * Guards session and cluster; because it is reentrant, setContactPoints can call stop while it
     * already holds the write lock.
     */
    private final ReentrantReadWriteLock lock;
    /**
     * Default single contact point, replaced only through setContactPoints with an unmodifiable
     * list.
     */
    private List<String> contactPoints = Collections.singletonList("localhost");
    private int port = ProtocolOptions.DEFAULT_PORT;
    private String username = null;
    private String password = null;
    private Cluster cluster;
    private Session session;
    
    public CassandraSessionFactory()
    {
        this.lock = new ReentrantReadWriteLock();
    }
    
    @Override
    public String toString()
    {
        // The password is left out, and the username appears only when one is set.
        return "CassandraSessionFactory [contactPoints=" + contactPoints
                + ", port=" + port
                + (username != null ? ", username=" + username : "")
                + "]";
    }

    /**
     * Set a comma-separated list of IP addresses or host names.
     * <p>
     * Setting this property resets the initialized {@link Cluster cluster} instance,
     * so use this method before the Cassandra {@link Session session} is generated.
     */
    public void setContactPoints(String contactPoints)
    {
        Validate.notBlank(contactPoints, "contactPoints cannot be empty");
        // Example: " a, ,b " splits into " a", " ", "b ", which trim to [a, b]; the blank middle
        // piece is skipped.
        String[] contactPointsUntrimmed = contactPoints.split(",");
        List<String> contactPointsTrimmed = new ArrayList<String>(5);
        for (String contactPointUntrimmed : contactPointsUntrimmed)
        {
            String contactPointTrimmed = contactPointUntrimmed.trim();
            if (contactPointTrimmed.length() == 0)
            {
                continue;
            }
            contactPointsTrimmed.add(contactPointTrimmed);
        }
        // Input such as ", ," passes the notBlank check but yields no usable points, so it is
        // rejected here.
        if (contactPointsTrimmed.size() == 0)
        {
            throw new IllegalArgumentException(
                    "Contact points must be a comma-separated list of valid contact points:" +
                    contactPoints);
        }
        
        if (logger.isDebugEnabled())
        {
            logger.debug("Setting new contact points: " + contactPointsTrimmed + ".  Was: " + this.contactPoints);
        }

        this.lock.writeLock().lock();
        try
        {
            // Closes any open session so that a later getObject reconnects using the new contact
            // points.
            stop();
            this.contactPoints = Collections.unmodifiableList(contactPointsTrimmed);
        }
        finally
        {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Set the connectivity port
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    public void setUsername(String username)
    {
        // An empty string is treated as null, so getClusterBuilder adds no credentials.
        if (username != null && username.length() == 0)
        {
            username = null;
        }
        this.username = username;
    }

    public void setPassword(String password)
    {
        // An empty password becomes null, but it is still passed to withCredentials whenever the
        // username is non-null.
        if (password != null && password.length() == 0)
        {
            password = null;
        }
        this.password = password;
    }

    @Override
    public Class<?> getObjectType()
    {
        return Session.class;
    }

    @Override
    public boolean isSingleton()
    {
        return true;
    }

    @Override
    public Session getObject() throws Exception
    {
        // Fast path: once the session exists, concurrent callers share the read lock and return it
        // without blocking each other.
        this.lock.readLock().lock();
        try
        {
            if (this.session != null)
            {
                return this.session;
            }
        }
        finally
        {
            this.lock.readLock().unlock();
        }

        // Need to initialize lazily
        this.lock.writeLock().lock();
        try
        {
            // This re-check is needed because another thread may connect between the release of
            // the read lock and the taking of the write lock; without it, two clusters could be
            // built.
            if (this.session != null)
            {
                return this.session;
            }
            Cluster.Builder builder = getClusterBuilder(contactPoints, port, username, password);
            Cluster cluster = builder.build();
            Session session = cluster.connect();
            // Output the information
            if (logger.isInfoEnabled())
            {
                // The metadata is read only for logging, after connect has succeeded.
                Metadata metadata = cluster.getMetadata();
                logger.info(String.format("Connected to cluster: %s", metadata.getClusterName()));
                for (Host host : metadata.getAllHosts())
                {
                    logger.info(String.format(
                            "   Datacenter: %s; Host: %s; Rack: %s",
                            host.getDatacenter(),
                            host.getAddress(),
                            host.getRack()));
                }
            }
            // The fields are assigned only after connect succeeds, so a failed connect leaves
            // session null and the next call tries again.
            this.cluster = cluster;
            this.session = session;
            return this.session;
        }
        finally
        {
            this.lock.writeLock().unlock();
        }
    }
    
    /**
     * Derived classes can override this method if, for example, they want to customize load-balancing, etc.
     * 
     * @return Returns a cluster builder.
     */
    protected Cluster.Builder getClusterBuilder(
            List<String> contactPoints,
            int port,
            String username,
            String password)
    {
        // Contact points are added in list order, and credentials are added only when the username
        // is non-null.
        Cluster.Builder builder = Cluster.builder();
        for (String contactPoint : contactPoints)
        {
            builder.addContactPoint(contactPoint);
        }
        builder.withPort(port);
        if (username != null)
        {
            builder.withCredentials(username, password);
        }
        return builder;
    }

    @Override
    public void start()
    {
        try 
        {
            getObject();
        }
        catch (Exception e)
        {
            // Wraps any exception from getObject in an unchecked one, because Lifecycle.start
            // declares no checked exceptions.
            throw new AlfrescoRuntimeException("Failed to start CassandraSessionFactory.", e);
        }
    }

    @Override
    public void stop()
    {
        this.lock.writeLock().lock();
        try
        {
            if (this.session != null)
            {
                this.session.close();
                // Setting session to null makes isRunning report false and makes the next
                // getObject reconnect.
                this.session = null;
            }
            if (this.cluster != null)
            {
                this.cluster.close();
            }
        }
        finally
        {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public boolean isRunning()
    {
        this.lock.readLock().lock();
        try
        {
            // isClosed is also checked, so a session that was closed elsewhere reports as not
            // running.
            return this.session != null && !this.session.isClosed();
        }
        finally
        {
            this.lock.readLock().unlock();
        }
    }
}
