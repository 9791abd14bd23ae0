package com.belrotro.music.player;

import android.support.v4.media.session.MediaSessionCompat;
import androidx.core.app.NotificationCompat;

public final class MediaStyleSupport {
    private MediaStyleSupport() {}

    public static NotificationCompat.Builder applyDecoratedMediaStyle(NotificationCompat.Builder builder, Object token) {
        // Decorated media style wraps the custom views in the standard system media notification frame,
        // tied to the media session by its platform token.
        builder.setStyle(new androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle()
                .setMediaSession(MediaSessionCompat.Token.fromToken(token)));
        return builder;
    }
}
