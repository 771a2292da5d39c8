// Stand-in for ChatKit's message content types (not served here).
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType {

    /** A message that carries an image. */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
