// Stand-in for ChatKit's image loader callback (not served here).
package com.stfalcon.chatkit.messages;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
