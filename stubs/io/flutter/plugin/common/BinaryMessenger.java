// Stand-in for the Flutter engine's messenger interface (the engine is not rebuilt): carries
// encoded messages between Java handlers and the Dart side. A sent buffer holds its bytes from 0
// up to its position.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
