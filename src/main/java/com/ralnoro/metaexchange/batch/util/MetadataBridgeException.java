/*
 * Checked exception that MIUtil throws when the MIMB driver cannot be created or the bridge home
 * directory is missing.
 */
package com.ralnoro.metaexchange.batch.util;

public class MetadataBridgeException extends Exception
{
    private static final long serialVersionUID = 1L;
    public MetadataBridgeException()
    {
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace survives wrapping.
     */
    public MetadataBridgeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MetadataBridgeException(String message)
    {
        super(message);
    }

    public MetadataBridgeException(Throwable cause)
    {
        super(cause);
    }
}
