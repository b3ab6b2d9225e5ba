package org.alfresco.cassandra;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.PagingState;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.exceptions.SyntaxError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Allows the store and caching of CQL prepared statements plus the management
 * of associated keyspace-specific Cassandra {@link Session sessions}.
 * <p/>
 * All queries are made on a <b>per-keyspace</b> basis.
 */
public class StatementStore
{
    private static final Log logger = LogFactory.getLog(StatementStore.class);
    
    /**
     * One lock guards both the sessions and statements maps, which are plain HashMaps, so every
     * read or write of either map must hold it.
     */
    private final ReentrantReadWriteLock lock;
    private final Session rootSession;
    private final Map<String, Session> sessions;
    private final Map<String, Map<String, PreparedStatement>> statements;
    
    public StatementStore(Session rootSession)
    {
        Validate.notNull(rootSession);
        this.rootSession = rootSession;
        // Keyspace sessions are opened from this session's cluster, so a session already bound to
        // a keyspace is rejected.
        if (rootSession.getLoggedKeyspace() != null)
        {
            throw new IllegalArgumentException(
                    "The Cassandra session must not be bound to a keyspace: " + rootSession);
        }
        this.sessions = new HashMap<String, Session>(17);
        this.statements = new HashMap<String, Map<String, PreparedStatement>>(17);
        
        lock = new ReentrantReadWriteLock();
    }
    
    /**
     * @return              Returns the session used by this instance with no keyspace assigned
     */
    public Session getRootSession()
    {
        return rootSession;
    }
    /**
     * Gets the session for a given Cassandra keyspace
     * 
     * @param keyspace      the Cassandra keyspace to use
     * @return              Returns a unique session for the given keyspace
     */
    public Session getSession(String keyspace)
    {
        // Keys are lowercased so that "Foo" and "foo" share one session; every caller reaching the
        // maps must lowercase the same way.
        keyspace = keyspace.toLowerCase();
        lock.readLock().lock();
        try
        {
            Session session = sessions.get(keyspace);
            if (session != null)
            {
                return session;
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
        // A ReentrantReadWriteLock cannot upgrade a held read lock to the write lock, so the read
        // lock is released first; acquiring the write lock while still holding it would block
        // forever.
        lock.writeLock().lock();
        try
        {
            // Make doubly sure
            Session session = sessions.get(keyspace);
            if (session != null)
            {
                return session;
            }
            
            session = rootSession.getCluster().connect(keyspace);
            sessions.put(keyspace, session);
            if (logger.isDebugEnabled())
            {
                logger.debug("Created Cassandra session for keyspace: " + keyspace);
            }
            return session;
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Gets a previously prepared statement against the given keyspace.
     * 
     * @param keyspace          the keyspace name
     * @param statement         the statement to match
     * @return                  the prepared statement, or <tt>null</tt>
     */
    private PreparedStatement getStatement(String keyspace, String statement)
    {
        lock.readLock().lock();
        try
        {
            // The simple test
            Map<String, PreparedStatement> statementsByText = statements.get(keyspace);
            if (statementsByText == null)
            {
                return null;
            }
            return statementsByText.get(statement);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Takes and prepares a statement for the given keyspace.
     * 
     * @param keyspace          the keyspace to execute against
     * @param statement         the statement as text
     * @return                  the prepared statement
     */
    private PreparedStatement prepareStatement(String keyspace, String statement)
    {
        PreparedStatement preparedStmt = getStatement(keyspace, statement);
        if (preparedStmt != null)
        {
            return preparedStmt;
        }
        
        // The session is fetched before the write lock is taken; getSession takes the lock itself
        // and may open a connection.
        Session session = getSession(keyspace);
        
        // It's not there, so it's worth locking
        lock.writeLock().lock();
        try
        {
            // The cache is not checked again under the write lock, so two threads missing at once
            // both prepare the same text and the later put replaces the earlier entry.
            Map<String, PreparedStatement> statementsByText = statements.get(keyspace);
            if (statementsByText == null)
            {
                statementsByText = new HashMap<String, PreparedStatement>(71);
                statements.put(keyspace, statementsByText);
            }
            
            // Convert to new prepared statement
            RegularStatement stmt = new SimpleStatement(statement);
            preparedStmt = session.prepare(stmt);
            statementsByText.put(statement, preparedStmt);
            
            if (logger.isDebugEnabled())
            {
                logger.debug(
                    "Prepared statement: \n" +
                    "   Keyspace:       " + keyspace + "\n" +
                    "   Statement:      " + statement);
            }
            // Done
            return preparedStmt;
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Prepares and binds a statement for use with the given keyspace.
     * 
     * @param keyspace              the keyspace to use
     * @param statement             the statement to prepare and bind
     * @param values                values to bind
     * 
     * @return                      a bound statement for execution
     */
    public BoundStatement bindStatement(String keyspace, String statement, Object... values)
    {
        // Lowercased before the try, so a null keyspace fails with a NullPointerException rather
        // than a wrapped error.
        keyspace = keyspace.toLowerCase();
        
        try
        {
            PreparedStatement preparedStmt = prepareStatement(keyspace, statement);
            return preparedStmt.bind(values);
        }
        catch (SyntaxError e)
        {
            throw new RuntimeException(
                    "Statement syntax error: " + e.getMessage() + "\n" +
                    statement, e);
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException(
                    "Variable binding error: " + e.getMessage() + "\n" +
                    statement, e);
        }
    }
    
    /**
     * Execute a select statement for the given keyspace.
     * 
     * @param keyspace              the keyspace to use
     * @param statement             the statement to prepare and execute
     * @param values                values to bind
     * 
     * @return                      the result set
     */
    public ResultSet executeStatement(String keyspace, String statement, Object... values)
    {
        Session session = getSession(keyspace);
        BoundStatement stmt = bindStatement(keyspace, statement, values);
        return session.execute(stmt);
    }
    
    /**
     * Execute a select statement for the given keyspace.
     * 
     * @param keyspace              the keyspace to use
     * @param pageSize              the number of rows fetch at a given time 
     * @param nextPageStateStr      the paging state as text, read using {@link PagingState#fromString(String)}, or <tt>null</tt>
     * @param statement             the statement to prepare and execute
     * @param values                values to bind
     * 
     * @return                      the result set
     */
    public ResultSet executeStatement(String keyspace, int pageSize, String nextPageStateStr, String statement, Object... values)
    {
        Session session = getSession(keyspace);
        BoundStatement stmt = bindStatement(keyspace, statement, values);
        stmt.setFetchSize(pageSize);
        // A null paging state starts from the first page; otherwise execution resumes where the
        // earlier page ended, using pageSize rows per fetch.
        if (nextPageStateStr != null)
        {
            PagingState nextPageState = PagingState.fromString(nextPageStateStr);
            stmt.setPagingState(nextPageState);
        }
        return session.execute(stmt);
    }
    
    /**
     * Execute an insert statement for the given keyspace.
     * 
     * @param keyspace              the keyspace to use
     * @param statement             the insert statement to prepare and execute
     * @param values                values to bind
     * 
     * @return                      return the <code>[applied]</code> result
     */
    public boolean executeInsert(String keyspace, String statement, Object... values)
    {
        // Only checks, ignoring case, that the text contains "exists". A conditional insert
        // returns one row holding the boolean [applied] column.
        if (!statement.toLowerCase().contains("exists"))
        {
            throw new IllegalArgumentException("Insert statements must include 'IF NOT EXISTS': " + statement);
        }
        ResultSet rs =  executeStatement(keyspace, statement, values);
        Row row = rs.one();
        // No row means the insert was not conditional.
        if (row == null)
        {
            throw new IllegalArgumentException("Insert statements must include 'IF NOT EXISTS': " + statement);
        }
        return row.getBool("[applied]");
    }
    
    /**
     * Execute an update statement for the given keyspace.
     * 
     * @param keyspace              the keyspace to use
     * @param statement             the update statement to prepare and execute
     * @param values                values to bind
     * 
     * @return                      the <code>[applied]</code> result
     */
    public boolean executeUpdate(String keyspace, String statement, Object... values)
    {
        // Only a conditional update returns the [applied] row; a plain update returns no rows and
        // is rejected after it has already run.
        ResultSet rs =  executeStatement(keyspace, statement, values);
        Row row = rs.one();
        if (row == null)
        {
            throw new RuntimeException("Not an update statement: " + statement);
        }
        return row.getBool("[applied]");
    }
    
    /**
     * Execute a delete statement for the given keyspace.
     * 
     * @param keyspace              the keyspace to use
     * @param statement             the delete statement to prepare and execute
     * @param values                values to bind
     */
    public void executeDelete(String keyspace, String statement, Object... values)
    {
        ResultSet rs =  executeStatement(keyspace, statement, values);
        Row row = rs.one();
        // Any statement returning a row is rejected after it has run, including a conditional
        // delete that returns [applied].
        if (row != null)
        {
            throw new RuntimeException("Not a delete statement: " + statement);
        }
    }
    
    public StatementBatch getBatch(String keyspace, BatchStatement.Type batchType)
    {
        return new StatementBatch(keyspace, batchType);
    }
    
    /**
     * A batch of bound statements executed together against a single keyspace.
     */
    public class StatementBatch
    {
        private final String keyspace;
        private final BatchStatement.Type batchType;
        private final List<BoundStatement> batch;
        
        private StatementBatch(String keyspace, BatchStatement.Type batchType)
        {
            this.keyspace = keyspace;
            this.batchType = batchType;
            this.batch = new ArrayList<BoundStatement>(5);
        }
        
        public void addStatement(String statement, Object... values)
        {
            BoundStatement stmt = bindStatement(keyspace, statement, values);
            batch.add(stmt);
        }
        
        public ResultSet execute()
        {
            // getSession and bindStatement lowercase the keyspace, so the unnormalised name kept
            // here resolves to the same session.
            Session session = getSession(keyspace);
            BatchStatement stmt = new BatchStatement(batchType);
            stmt.addAll(batch);
            
            return session.execute(stmt);
        }
    }
}
