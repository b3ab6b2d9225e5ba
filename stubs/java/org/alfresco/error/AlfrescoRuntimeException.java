/*
 * Stand-in for org.alfresco.error.AlfrescoRuntimeException from the maker's core library, which is
 * not used here: only the constructor that CassandraSessionFactory.start() calls.
 */
package org.alfresco.error;

/**
 * A runtime exception that carries a message and its cause.
 */
public class AlfrescoRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param msgId         the message
     * @param cause         the exception that caused this one
     */
    public AlfrescoRuntimeException(String msgId, Throwable cause)
    {
        super(msgId, cause);
    }
}
