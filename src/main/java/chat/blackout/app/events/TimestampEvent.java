/*
 * Carries the fetched server timestamp string from TimestampFetchTask to its subscribers.
 */
package chat.blackout.app.events;

public final class TimestampEvent 
{

    public String timestamp;

    public TimestampEvent(String timestamp) 
    {
        this.timestamp = timestamp;
    }
}
