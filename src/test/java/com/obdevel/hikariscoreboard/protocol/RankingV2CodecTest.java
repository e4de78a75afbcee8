/*
 * Round-trips RankingV2Message through RankingV2Codec and checks the byte layout and the failure
 * modes. encode turns a snapshot, delta or hide message into a byte array that starts with a kind
 * tag. decode must rebuild an equal message, and it throws IllegalArgumentException on truncated,
 * padded, unknown or oversized input. Name, title and row-count limits are enforced on both the
 * encode side and the decode side.
 */
package com.obdevel.hikariscoreboard.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class RankingV2CodecTest {
    private static final UUID U1 = UUID.randomUUID(), U2 = UUID.randomUUID();

    private static RankingV2Message roundTrip(RankingV2Message m) {
        return RankingV2Codec.decode(RankingV2Codec.encode(m));
    }

    @Test
    void roundTripsEveryKind() {
        // The rows use both extreme long values, non-ASCII text containing a section sign, and an
        // empty name. Each one must survive the round trip unchanged.
        List<RankingV2Row> rows = List.of(new RankingV2Row(U1, "ひかり§a", Long.MIN_VALUE), new RankingV2Row(U2, "", Long.MAX_VALUE));
        RankingV2Message snap = RankingV2Message.snapshot(300, "タイトル", -7L, rows);
        assertEquals(snap, roundTrip(snap));
        byte[] wire = RankingV2Codec.encode(snap);
        // Snapshot tag 1 is followed by board id 300 as a VarInt. The low 7 bits are 300 & 0x7F =
        // 0x2C, plus the continuation bit, giving 0xAC. The remaining bits are 300 >>> 7 = 2,
        // giving 0x02.
        assertArrayEquals(new byte[]{1, (byte) 0xAC, 0x02}, Arrays.copyOf(wire, 3), "tag then VarInt board id");
        RankingV2Message delta = RankingV2Message.delta(-1, 42L, rows.subList(0, 1), List.of(U2, U1));
        assertEquals(delta, roundTrip(delta));
        assertEquals(RankingV2Message.hide(), roundTrip(RankingV2Message.hide()));
        // A hide message carries no body, just the tag byte 0.
        assertArrayEquals(new byte[]{0}, RankingV2Codec.encode(RankingV2Message.hide()));
    }

    @Test
    void malformedInputIsRejectedWithIllegalArgument() {
        byte[] wire = RankingV2Codec.encode(RankingV2Message.delta(5, 1L,
                List.of(new RankingV2Row(U1, "abc", 9L)), List.of(U2)));
        // Every strict prefix must be rejected, including the empty array at n = 0. Running out of
        // bytes therefore surfaces as IllegalArgumentException.
        for (int n = 0; n < wire.length; n++) {
            byte[] cut = Arrays.copyOf(wire, n);
            assertThrows(IllegalArgumentException.class, () -> RankingV2Codec.decode(cut), "prefix " + n);
        }
        // A single trailing byte past a complete message is also an error.
        assertThrows(IllegalArgumentException.class, () -> RankingV2Codec.decode(Arrays.copyOf(wire, wire.length + 1)));
        // A lone tag byte 3 must be rejected.
        assertThrows(IllegalArgumentException.class, () -> RankingV2Codec.decode(new byte[]{3}));
        // Tag 2 is followed by five bytes that all have the continuation bit set, then a 0. A
        // VarInt running past five bytes must be refused.
        assertThrows(IllegalArgumentException.class,
                () -> RankingV2Codec.decode(new byte[]{2, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0}));
    }

    @Test
    void stringAndCountLimitsHoldOnBothSides() throws IOException {
        RankingV2Row longName = new RankingV2Row(U1, "x".repeat(RankingV2Codec.NAME_LIMIT + 1), 1L);
        assertThrows(IllegalArgumentException.class, () -> RankingV2Codec.encode(RankingV2Message.snapshot(1, "", 0, List.of(longName))));
        assertThrows(IllegalArgumentException.class, () -> RankingV2Codec.encode(
                RankingV2Message.snapshot(1, "t".repeat(RankingV2Codec.TITLE_LIMIT + 1), 0, List.of())));
        assertThrows(IllegalArgumentException.class, () -> RankingV2Codec.encode(
                RankingV2Message.delta(1, 0, List.of(new RankingV2Row(U1, null, 1L)), List.of())));
        List<RankingV2Row> tooMany = new ArrayList<>(Collections.nCopies(RankingV2Codec.MAX_ROWS + 1, new RankingV2Row(U1, "a", 1)));
        assertThrows(IllegalArgumentException.class, () -> RankingV2Codec.encode(RankingV2Message.snapshot(1, "", 0, tooMany)));
        // "é" takes two UTF-8 bytes, so NAME_LIMIT of them is 2 × NAME_LIMIT bytes and must still
        // decode. "あ" takes three bytes, and NAME_LIMIT + 1 of them is rejected.
        String max = "é".repeat(RankingV2Codec.NAME_LIMIT);
        assertEquals(max, RankingV2Codec.decode(snapshotWithName(max.getBytes(StandardCharsets.UTF_8), 1)).rows().get(0).name());
        byte[] tooLongChars = "a".repeat(RankingV2Codec.NAME_LIMIT + 1).getBytes(StandardCharsets.UTF_8);
        assertThrows(IllegalArgumentException.class, () -> RankingV2Codec.decode(snapshotWithName(tooLongChars, 1)));
        byte[] tooManyBytes = "あ".repeat(RankingV2Codec.NAME_LIMIT + 1).getBytes(StandardCharsets.UTF_8);
        assertThrows(IllegalArgumentException.class, () -> RankingV2Codec.decode(snapshotWithName(tooManyBytes, 1)));
        // A row count of one million followed by a single row's bytes must be rejected.
        assertThrows(IllegalArgumentException.class, () -> RankingV2Codec.decode(snapshotWithName(new byte[]{'a'}, 1_000_000)));
    }

    /**
     * Builds a snapshot by hand so the decoder can be fed values that encode would refuse. The
     * header bytes 1, 1, 0 and the long 0 come first, then the VarInt row count. One row follows:
     * the UUID as two longs, a VarInt length with the raw name bytes, and the long value 5. Only
     * one row is written whatever count says.
     */
    private static byte[] snapshotWithName(byte[] name, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{1, 1, 0});
        out.writeLong(0);
        varInt(out, count);
        out.writeLong(U1.getMostSignificantBits());
        out.writeLong(U1.getLeastSignificantBits());
        varInt(out, name.length);
        out.write(name);
        out.writeLong(5);
        return bytes.toByteArray();
    }

    /**
     * Writes v in 7-bit groups, lowest first, setting 0x80 on every byte but the last. The
     * unsigned shift makes negative values end after five bytes. For example, 300 becomes 0xAC,
     * 0x02.
     */
    private static void varInt(DataOutputStream out, int v) throws IOException {
        for (; (v & ~0x7F) != 0; v >>>= 7) out.write((v & 0x7F) | 0x80);
        out.write(v);
    }
}
