package org.alfresco.cassandra.example;

import com.datastax.driver.core.PagingState;
import com.datastax.driver.core.ResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.alfresco.cassandra.CassandraSessionFactory;
import org.alfresco.cassandra.StatementStore;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Joins the library the way a Spring application does: the context creates, starts and stops a
 * {@link CassandraSessionFactory}, and a {@link StatementStore} is built on the session it makes.
 * <p>
 * Arguments: the contact points, then words to insert and read back a page of two at a time.
 */
public class StatementStoreExample
{
    private static final String KEYSPACE = "example";

    public static void main(String[] args)
    {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(CassandraSessionFactory.class,
                bean -> bean.getPropertyValues().add("contactPoints", args[0]));
        // Its constructor takes the Session that the factory makes
        context.registerBean(StatementStore.class);
        context.refresh();
        context.start();
        try
        {
            StatementStore store = context.getBean(StatementStore.class);
            store.getRootSession().execute("CREATE KEYSPACE IF NOT EXISTS " + KEYSPACE
                    + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
            store.getRootSession().execute("CREATE TABLE IF NOT EXISTS " + KEYSPACE + ".words (word text PRIMARY KEY)");

            for (String word : Arrays.asList(args).subList(1, args.length))
            {
                boolean applied = store.executeInsert(KEYSPACE, "INSERT INTO words (word) VALUES (?) IF NOT EXISTS", word);
                System.out.println(word + " " + applied);
            }

            String pagingState = null;
            do
            {
                ResultSet rs = store.executeStatement(KEYSPACE, 2, pagingState, "SELECT word FROM words");
                List<String> page = new ArrayList<String>();
                for (int i = rs.getAvailableWithoutFetching(); i > 0; i--)
                {
                    page.add(rs.one().getString("word"));
                }
                System.out.println("page: " + page);
                PagingState next = rs.getExecutionInfo().getPagingState();
                pagingState = (next != null ? next.toString() : null);
            }
            while (pagingState != null);
        }
        finally
        {
            context.close();
        }
    }
}
