// Stand-in for Flutter's BasicMessageChannel (the engine is not rebuilt): a named channel on a
// messenger that encodes and decodes its messages and replies with a codec.
package io.flutter.plugin.common;

import android.util.Log;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message, Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message), callback == null ? null : reply -> {
            try {
                callback.reply(codec.decodeMessage(reply));
            } catch (RuntimeException e) {
                Log.e("BasicMessageChannel#" + name, "Failed to handle message reply", e);
            }
        });
    }

    /** A null handler removes the one set before. */
    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, callback) -> {
            try {
                handler.onMessage(codec.decodeMessage(message), reply -> callback.reply(codec.encodeMessage(reply)));
            } catch (RuntimeException e) {
                Log.e("BasicMessageChannel#" + name, "Failed to handle message", e);
                callback.reply(null);
            }
        });
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
