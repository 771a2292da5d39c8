/*
 * Carries the tapped Dialog from the list's click handler to onDialogEvent.
 */
package chat.blackout.app.events;

import chat.blackout.app.model.Dialog;

public final class DialogEvent 
{

    public Dialog dialog;

    public DialogEvent(Dialog dialog) 
    {
        this.dialog = dialog;
    }
}
