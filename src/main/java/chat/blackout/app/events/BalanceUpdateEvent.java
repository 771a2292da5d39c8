/*
 * Declares an empty event type whose only information is its class.
 */
package chat.blackout.app.events;

public final class BalanceUpdateEvent 
{
}
