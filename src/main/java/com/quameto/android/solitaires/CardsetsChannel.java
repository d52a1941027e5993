/*
 * Defines the messages and channel wiring through which the Flutter side asks native Android for
 * card metrics and reports the end of cardset generation. CardsMetrics and CardsetResult convert
 * to and from positional lists. The codec tags those lists with type bytes 128 and 129 so they
 * cross the channel as typed objects. setUp registers one handler per channel name; each handler
 * calls the matching CardsetGeneratorApi method and replies either with a one-element result list
 * or with the three-entry error list built by wrapError.
 */
package com.quameto.android.solitaires;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Provides communication between the native Android side and Flutter for cardset generation.
 **/
public class CardsetsChannel {
  
  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class CardsMetrics {
    private Long cardWidth;
    public void setCardWidth(Long setterArg) {
      this.cardWidth = setterArg;
    }

    private Long borderWidth;
    public void setBorderWidth(Long setterArg) {
      this.borderWidth = setterArg;
    }

    private String pathPrefix;
    public void setPathPrefix(String setterArg) {
      this.pathPrefix = setterArg;
    }

    private Double roundingRadius;
    public void setRoundingRadius(Double setterArg) {
      this.roundingRadius = setterArg;
    }

    /**
     * Entries are positional, and fromList reads them back by the same indexes, so the order here
     * and in fromList must stay identical and match the Flutter side.
     */
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(4);
      toListResult.add(cardWidth);
      toListResult.add(borderWidth);
      toListResult.add(pathPrefix);
      toListResult.add(roundingRadius);
      return toListResult;
    }

    /**
     * StandardMessageCodec decodes an integer as Integer when it fits in 32 bits and as Long
     * otherwise, so both are accepted. The conditional widens an Integer to long, so 120 arriving
     * as Integer is stored as Long 120, and null stays null.
     */
    static CardsMetrics fromList(ArrayList<Object> list) {
      CardsMetrics fromListResult = new CardsMetrics();
      Object cardWidth = list.get(0);
      fromListResult.setCardWidth(
          (cardWidth == null)
              ? null
              : ((cardWidth instanceof Integer) ? (Integer) cardWidth : (Long) cardWidth));
      Object borderWidth = list.get(1);
      fromListResult.setBorderWidth(
          (borderWidth == null)
              ? null
              : ((borderWidth instanceof Integer) ? (Integer) borderWidth : (Long) borderWidth));
      // A value of the wrong type here throws ClassCastException, and a list shorter than four
      // entries throws IndexOutOfBoundsException.
      fromListResult.setPathPrefix((String) list.get(2));
      fromListResult.setRoundingRadius((Double) list.get(3));
      return fromListResult;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class CardsetResult {
    private String label;
    public void setLabel(String setterArg) {
      this.label = setterArg;
    }

    private String error;
    public void setError(String setterArg) {
      this.error = setterArg;
    }

    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(2);
      toListResult.add(label);
      toListResult.add(error);
      return toListResult;
    }

    static CardsetResult fromList(ArrayList<Object> list) {
      CardsetResult fromListResult = new CardsetResult();
      fromListResult.setLabel((String) list.get(0));
      fromListResult.setError((String) list.get(1));
      return fromListResult;
    }
  }

  /**
   * Extends the standard codec with two custom tags. The single INSTANCE is shared by both
   * channels, so both sides must agree on the tag values.
   */
  private static class CardsetGeneratorApiCodec extends StandardMessageCodec {
    public static final CardsetGeneratorApiCodec INSTANCE = new CardsetGeneratorApiCodec();
    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      // Tags 128 and 129 lie outside the range the standard codec uses. The payload after the tag
      // is an ordinary list, decoded by readValue and then rebuilt into the typed object.
      switch (type) {
        case (byte) 128:     
          return CardsMetrics.fromList((ArrayList<Object>) readValue(buffer));
        
        case (byte) 129:     
          return CardsetResult.fromList((ArrayList<Object>) readValue(buffer));
        
        default:      
          return super.readValueOfType(type, buffer);
        
      }
    }
    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value)     {
      // Writes the tag byte first and then the object's list form, which is the exact reverse of
      // readValueOfType. Any other value falls through to the standard encoding.
      if (value instanceof CardsMetrics) {
        stream.write(128);
        writeValue(stream, ((CardsMetrics) value).toList());
      } else 
      if (value instanceof CardsetResult) {
        stream.write(129);
        writeValue(stream, ((CardsetResult) value).toList());
      } else 
{        super.writeValue(stream, value);
      }
    }
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
  public interface CardsetGeneratorApi {
    CardsMetrics requestCardsMetrics();
    void notifyGenerationFinished(CardsetResult result);

    /** The codec used by CardsetGeneratorApi. */
    static MessageCodec<Object> getCodec() {
      return CardsetGeneratorApiCodec.INSTANCE;
    }

    /** Sets up an instance of `CardsetGeneratorApi` to handle messages through the `binaryMessenger`. */
    static void setUp(BinaryMessenger binaryMessenger, CardsetGeneratorApi api) {
      {
        // The channel name must match the one used on the Flutter side, or messages never reach
        // this handler.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.flutter_module.CardsetGeneratorApi.requestCardsMetrics", getCodec());
        // Passing a null api removes the handler from both channels, which detaches this object
        // from the messenger.
        if (api != null) {
          channel.setMessageHandler((message, reply) -> {
            // On success the reply is a one-element list holding the result. On failure it is the
            // list from wrapError, so the Flutter side can tell the two apart by length.
            ArrayList<Object> wrapped = new ArrayList<Object>();
            try {
              CardsMetrics output = api.requestCardsMetrics();
              wrapped.add(0, output);
            }
            catch (Throwable exception) {
              wrapped = wrapError(exception);
            }
            reply.reply(wrapped);
          });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.flutter_module.CardsetGeneratorApi.notifyGenerationFinished", getCodec());
        if (api != null) {
          channel.setMessageHandler((message, reply) -> {
            ArrayList<Object> wrapped = new ArrayList<Object>();
            // The message is the argument list. Its first entry was already rebuilt into a
            // CardsetResult by the codec through tag 129.
            ArrayList<Object> args = (ArrayList<Object>) message;
            CardsetResult resultArg = (CardsetResult) args.get(0);
            try {
              api.notifyGenerationFinished(resultArg);
              // A method that returns nothing still replies with [null], so the Flutter caller's
              // future completes.
              wrapped.add(0, null);
            }
            catch (Throwable exception) {
              wrapped = wrapError(exception);
            }
            reply.reply(wrapped);
          });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
  }
  /**
   * Always returns three entries: code, message, details. For a FlutterError these are its own
   * fields. For anything else, IllegalStateException("x") becomes
   * ["java.lang.IllegalStateException: x", "IllegalStateException", "Cause: null, Stacktrace:
   * ..."].
   */
  protected static ArrayList<Object> wrapError(Throwable exception) {
    ArrayList<Object> errorList = new ArrayList<Object>(3);
    if (exception instanceof FlutterError) {
      FlutterError error = (FlutterError) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
    return errorList;
  }
  /** Generated class from Pigeon that represents a FlutterError. */
  public static class FlutterError extends RuntimeException {
    
    /** The error code. */
    public String code;

    /** The error details. Must be a datatype supported by the api codec. */
    public Object details;
  }
}
