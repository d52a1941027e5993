// Stand-in for the Flutter engine's Dart executor (the engine is not rebuilt; no Dart code runs).
// Its messenger has two ends: the platform end (getBinaryMessenger) for the Java handlers, and
// the Dart end (getDartMessenger) where a run or test plays the Dart side with the same channels
// and codecs. A message sent from one end goes, later on the main thread, to the handler the other
// end set for its channel; the reply comes back the same way. A channel with no handler answers
// null, as the engine does.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
    private final BinaryMessenger dartMessenger = new BinaryMessenger() {
        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            deliver(platformHandlers, channel, message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            setHandler(dartHandlers, channel, handler);
        }
    };

    /** No Dart VM runs here: the Dart side is what a run or test sets on getDartMessenger(). */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public BinaryMessenger getDartMessenger() {
        return dartMessenger;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        setHandler(platformHandlers, channel, handler);
    }

    private static void setHandler(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    private void deliver(Map<String, BinaryMessageHandler> handlers, String channel, ByteBuffer message, BinaryReply callback) {
        ByteBuffer bytes = copy(message);
        mainHandler.post(() -> {
            BinaryMessageHandler handler = handlers.get(channel);
            if (handler == null) {
                if (callback != null) callback.reply(null);
                return;
            }
            handler.onMessage(bytes, reply -> {
                ByteBuffer replyBytes = copy(reply);
                if (callback != null) mainHandler.post(() -> callback.reply(replyBytes));
            });
        });
    }

    /** The bytes of a sent buffer, from 0 up to its position, as a buffer to read from the start. */
    private static ByteBuffer copy(ByteBuffer message) {
        if (message == null) return null;
        ByteBuffer bytes = message.duplicate();
        bytes.flip();
        ByteBuffer copy = ByteBuffer.allocateDirect(bytes.remaining());
        copy.put(bytes);
        copy.flip();
        return copy;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
