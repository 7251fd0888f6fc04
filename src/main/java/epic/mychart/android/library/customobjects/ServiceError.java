/*
 * A mutable error record filled through setters after construction; every field starts as null.
 */
package epic.mychart.android.library.customobjects;

/**
 * Why a request to a server failed.
 */
public class ServiceError
{
    private Exception exception;
    private String source;
    private String message;

    public void setException(Exception exception)
    {
        this.exception = exception;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * The message given, else the exception's; null when there is neither.
     */
    public String getMessage()
    {
        // Example: with no message and an exception present, the exception's message is returned;
        // a message that was set wins even when an exception is also present.
        return message != null || exception == null ? message : exception.getMessage();
    }
}
