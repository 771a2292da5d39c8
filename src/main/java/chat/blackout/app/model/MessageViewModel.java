/*
 * Adapts a Message to the ChatKit message and image-content interfaces, so the chat list can
 * display it. Fields are copied from the model once in the constructor. Later setters change only
 * this view model.
 */
package chat.blackout.app.model;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

public class MessageViewModel implements IMessage, MessageContentType.Image {

    private long date;
    private String text;
    private String senderName;
    private Image image;
    private String id;
    private String imageId;


    /**
     * The image is always wrapped, even when the model has no image, so image is non-null after
     * construction while its url may be null.
     */
    public MessageViewModel(Message model) {
        this.id = model.getId();
        this.text = model.getText();
        this.senderName = model.getSenderName();
        this.date = model.getDate();
        this.image = new Image(model.getImage());
        this.imageId = model.getImage();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public IUser getUser() {
        // Returns a new user object on every call, using the sender name as both id and name, with
        // no avatar.
        return new IUser() {
            @Override
            public String getId() {
                return senderName;
            }

            @Override
            public String getName() {
                return senderName;
            }

            @Override
            public String getAvatar() {
                return null;
            }
        };
    }

    @Override
    public Date getCreatedAt() {
        // The stored value is taken as epoch milliseconds.
        return new Date(date);
    }

    public void setImage(Image image) {
        this.image = image;
    }

    @Override
    public String getImageUrl() {
        // Returns null only after setImage(null); otherwise it returns the wrapped url, which may
        // itself be null.
        return image == null ? null : image.url;
    }

    public static class Image {

        private String url;

        public Image(String url) {
            this.url = url;
        }
    }

    /**
     * Kept apart from image, so setImage does not change it.
     */
    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
