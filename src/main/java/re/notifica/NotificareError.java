package re.notifica;

/**
 * An error of the SDK, carrying a message that can be shown or logged.
 */
public class NotificareError extends RuntimeException
{
    public NotificareError(String message)
    {
        super(message);
    }
}
