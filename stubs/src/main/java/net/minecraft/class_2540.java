// Stand-in for Minecraft's PacketByteBuf over a netty ByteBuf, with the game's VarInt, string and
// long encodings, written from this mod's calls.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    /**
     * Unlike the game, this duplicate keeps its own reader and writer indices, so the parent's
     * indices do not move.
     */
    public class_2540(ByteBuf parent) {
        super(parent);
    }

    /** writeVarInt: 7 bits a byte, low bits first, high bit set while more follow */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** writeString(value, maxLength): UTF-8 bytes behind a VarInt length */
    public class_2540 method_10788(String value, int maxLength) {
        if (value.length() > maxLength) {
            // Throws IllegalArgumentException here, where the game throws netty's
            // EncoderException.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readString(maxLength) */
    public String method_10800(int maxLength) {
        int length = method_10816();
        if (length > maxLength * 3) {
            // These read failures are IllegalStateException here; the game throws netty's
            // DecoderException.
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > readableBytes()) throw new IllegalStateException("Not enough bytes for a string of " + length);
        String s = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (s.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    /** writeBoolean */
    public class_2540 method_52964(boolean value) {
        writeBoolean(value);
        return this;
    }

    /** writeLong */
    public class_2540 method_52974(long value) {
        writeLong(value);
        return this;
    }

    /** writeBytes */
    public class_2540 method_52983(byte[] bytes) {
        writeBytes(bytes);
        return this;
    }

    /** readBytes */
    public class_2540 method_52979(byte[] bytes) {
        readBytes(bytes);
        return this;
    }
}
