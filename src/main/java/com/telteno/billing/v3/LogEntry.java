package com.telteno.billing.v3;

/** The LogEntry class. */
final class LogEntry
{
    /**
     * Constructor Constructs a new instance of the LogEntry class with the
     * input values.
     *
     * @param level a LogLevel instance
     * @param tag   a String representation of the tag
     * @param message      a String representation of the message
     * @param throwable a Throwable instance
     */
    LogEntry( LogLevel level, String tag, String message, Throwable throwable )
    {
        // All fields are final and set only here, so an entry cannot change after it is queued for
        // the writer thread. throwable is null for entries logged without one.
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }
    
    /**
     * getLevel method Gets the log level.
     * @return a LogLevel instance
     */
    final LogLevel getLevel()
    {
        return level;
    }
    
    /**
     * getTag method Gets the log tag.
     * @return a String representation of the tag
     */
    final String getTag()
    {
        return tag;
    }
    
    /**
     * getMessage method Gets the log message.
     * @return a String representation of the message
     */
    final String getMessage()
    {
        return message;
    }
    
    /**
     * getThrowable method Gets the throwable object.
     * @return a Throwable object
     */
    public final Throwable getThrowable()
    {
        // When this is null, no stack trace is written after the message line.
        return throwable;
    }

    /** A LogLevel instance */
    private final LogLevel level;
    
    /** A String representation of the tag */
    private final String tag;
    
    /** A String representation of the message */
    private final String message;
    
    /** A Throwable object */
    private final Throwable throwable;
}
