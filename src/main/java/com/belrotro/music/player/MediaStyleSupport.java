package com.belrotro.music.player;

import androidx.core.app.NotificationCompat;

public final class MediaStyleSupport {
    private MediaStyleSupport() {}

    public static NotificationCompat.Builder applyDecoratedMediaStyle(NotificationCompat.Builder builder, Object token) {
        // Decorated style wraps the custom views in the standard system notification frame.
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        return builder;
    }
}
