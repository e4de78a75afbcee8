/*
 * Converts RankingV2Message to and from byte arrays. encode writes a type tag and the kind's
 * fields through a growable Writer; decode reads them back with a bounds-checked Reader and
 * rebuilds the message with its factories. Both sides apply the same title and name limits. decode
 * also rejects unknown tags, truncated input, VarInts longer than five bytes, counts above the
 * bytes left, and trailing bytes, all as IllegalArgumentException.
 */
package com.obdevel.hikariscoreboard.protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * {@code ranking_v2} の pure Java コーデック。
 *
 * <p>本クラスは Minecraft の {@code PacketByteBuf} に依存せず、バイト配列との間で変換する。</p>
 *
 * <h2>ワイヤ形式</h2>
 * <ul>
 *   <li>1 バイトの種別タグ: {@code 0=Hide, 1=Snapshot, 2=Delta}</li>
 *   <li>整数は VarInt (7bit + 継続ビットの base-128)</li>
 *   <li>{@code serverTotal} は {@code long} 8 バイト (ビッグエンディアン)</li>
 *   <li>UUID は {@code msb:long, lsb:long} の 16 バイト</li>
 *   <li>文字列は VarInt 長 + UTF-8 バイト</li>
 * </ul>
 */
public final class RankingV2Codec {
    /** 種別タグ: Hide。 */
    public static final int TYPE_HIDE = 0;
    /** 種別タグ: Snapshot。 */
    public static final int TYPE_SNAPSHOT = 1;
    /** 種別タグ: Delta。 */
    public static final int TYPE_DELTA = 2;

    /** Snapshot の {@code rows} の上限件数。 */
    public static final int MAX_ROWS = 200;
    /** {@code title} の上限文字数。 */
    public static final int TITLE_LIMIT = 256;
    /** 行の {@code name} の上限文字数。 */
    public static final int NAME_LIMIT = 64;

    private RankingV2Codec() {
    }

    /** メッセージをワイヤ形式に直列化する。 */
    public static byte[] encode(RankingV2Message message) {
        // HIDE is the single byte 0. SNAPSHOT is tag, boardId, title, serverTotal, row count and
        // rows. DELTA drops the title and appends a removal count and 16-byte UUIDs. Only SNAPSHOT
        // is checked against MAX_ROWS. A snapshot with boardId 1, title "" and no rows takes 12
        // bytes: tag, one VarInt byte, one length byte, eight total bytes and one count byte.
        Writer out = new Writer();
        switch (message.kind()) {
            case HIDE -> out.writeByte(TYPE_HIDE);
            case SNAPSHOT -> {
                if (message.rows().size() > MAX_ROWS) {
                    throw new IllegalArgumentException("ranking_v2 SNAPSHOT exceeds MAX_ROWS: " + message.rows().size());
                }
                out.writeByte(TYPE_SNAPSHOT);
                out.writeVarInt(message.boardId());
                out.writeString(message.title(), TITLE_LIMIT);
                out.writeLong(message.serverTotal());
                out.writeVarInt(message.rows().size());
                writeRows(out, message.rows());
            }
            case DELTA -> {
                out.writeByte(TYPE_DELTA);
                out.writeVarInt(message.boardId());
                out.writeLong(message.serverTotal());
                out.writeVarInt(message.rows().size());
                writeRows(out, message.rows());
                out.writeVarInt(message.removals().size());
                for (UUID id : message.removals()) {
                    out.writeUuid(id);
                }
            }
        }
        return out.toByteArray();
    }

    /** ワイヤ形式からメッセージを復元する。不正な入力は {@link IllegalArgumentException}。 */
    public static RankingV2Message decode(byte[] bytes) {
        Reader in = new Reader(bytes);
        // Kind.byId yields null for any tag other than 0, 1 or 2.
        int typeId = in.readUnsignedByte();
        RankingV2Message.Kind kind = RankingV2Message.Kind.byId(typeId);
        if (kind == null) {
            throw new IllegalArgumentException("unknown ranking_v2 message type: " + typeId);
        }
        RankingV2Message message = switch (kind) {
            case HIDE -> RankingV2Message.hide();
            case SNAPSHOT -> {
                int boardId = in.readVarInt();
                String title = in.readString(TITLE_LIMIT);
                long total = in.readLong();
                yield RankingV2Message.snapshot(boardId, title, total, readRows(in));
            }
            case DELTA -> {
                int boardId = in.readVarInt();
                long total = in.readLong();
                List<RankingV2Row> upserts = readRows(in);
                int removalCount = in.readCount();
                List<UUID> removals = new ArrayList<>(removalCount);
                for (int i = 0; i < removalCount; i++) {
                    removals.add(in.readUuid());
                }
                yield RankingV2Message.delta(boardId, total, upserts, removals);
            }
        };
        // Input with leftover bytes is rejected rather than partly read.
        if (in.remaining() != 0) {
            throw new IllegalArgumentException("ranking_v2 message has " + in.remaining() + " trailing byte(s)");
        }
        return message;
    }

    /**
     * Each row costs 16 UUID bytes, a name and 8 value bytes, so at least 25 bytes when the name
     * is empty.
     */
    private static void writeRows(Writer out, List<RankingV2Row> rows) {
        for (RankingV2Row row : rows) {
            out.writeUuid(row.id());
            out.writeString(row.name(), NAME_LIMIT);
            out.writeLong(row.value());
        }
    }

    private static List<RankingV2Row> readRows(Reader in) {
        // readCount only bounds the count by the bytes left, so a claim of 1000 rows needs 1000
        // bytes present before the list is allocated.
        int count = in.readCount();
        List<RankingV2Row> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = in.readUuid();
            String name = in.readString(NAME_LIMIT);
            long value = in.readLong();
            rows.add(new RankingV2Row(id, name, value));
        }
        return rows;
    }

    /** 可変長バッファ (append 専用)。外部依存を持たない最小実装。 */
    private static final class Writer {
        private byte[] data = new byte[64];
        private int size = 0;

        private void ensure(int more) {
            if (size + more <= data.length) {
                return;
            }
            // Grows to double the capacity or to exactly what is needed, whichever is larger: with
            // size 60 in 64 bytes and 10 more needed, max(128, 70) gives 128.
            int capacity = Math.max(data.length * 2, size + more);
            data = Arrays.copyOf(data, capacity);
        }

        void writeByte(int value) {
            ensure(1);
            data[size++] = (byte) value;
        }

        void writeVarInt(int value) {
            // Seven low bits go in each byte, with the high bit set while more bytes follow, so
            // 300 becomes 0xAC 0x02. The unsigned shift makes a negative int end after five bytes.
            while ((value & ~0x7F) != 0) {
                writeByte((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            writeByte(value);
        }

        void writeLong(long value) {
            ensure(8);
            // Big-endian: the most significant byte goes first.
            for (int shift = 56; shift >= 0; shift -= 8) {
                data[size++] = (byte) (value >>> shift);
            }
        }

        void writeUuid(UUID id) {
            writeLong(id.getMostSignificantBits());
            writeLong(id.getLeastSignificantBits());
        }

        /**
         * Limits count UTF-16 chars and are checked before encoding; the prefix holds the UTF-8
         * byte length.
         */
        void writeString(String value, int maxChars) {
            if (value == null) {
                throw new IllegalArgumentException("ranking_v2 string must not be null");
            }
            if (value.length() > maxChars) {
                throw new IllegalArgumentException("ranking_v2 string exceeds " + maxChars + " chars: " + value.length());
            }
            byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
            writeVarInt(utf8.length);
            // Capacity is checked after the prefix because writeVarInt may already have grown the
            // buffer.
            ensure(utf8.length);
            System.arraycopy(utf8, 0, data, size, utf8.length);
            size += utf8.length;
        }

        byte[] toByteArray() {
            return Arrays.copyOf(data, size);
        }
    }

    /** 読み取り位置を持つバイト列リーダ。範囲外アクセスは IAE に正規化する。 */
    private static final class Reader {
        /**
         * Keeps the caller's array as given; pos only moves forward.
         */
        private final byte[] data;
        private int pos = 0;

        Reader(byte[] data) {
            this.data = data;
        }

        int remaining() {
            return data.length - pos;
        }

        /**
         * Every fixed-size read calls this first, so short input raises IllegalArgumentException
         * instead of an index error.
         */
        private void require(int bytes) {
            if (remaining() < bytes) {
                throw new IllegalArgumentException("ranking_v2 message truncated: need " + bytes
                        + " byte(s), have " + remaining());
            }
        }

        int readUnsignedByte() {
            require(1);
            return data[pos++] & 0xFF;
        }

        int readVarInt() {
            int result = 0;
            int shift = 0;
            int b;
            do {
                // Allows five bytes, at shifts 0 to 28, and rejects a sixth continuation byte.
                // Bits of the fifth byte above bit 31 are dropped by the int shift, so negative
                // values written by writeVarInt decode back unchanged; for example, FF FF FF FF 0F
                // is -1.
                if (shift >= 35) {
                    throw new IllegalArgumentException("ranking_v2 VarInt too big");
                }
                b = readUnsignedByte();
                result |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            return result;
        }

        /**
         * rows / removals の件数を読む。残バイト数を上限として検査し、巨大な件数指定による
         * 事前アロケーションを防ぐ (各要素は最低 1 バイト以上を要する)。
         */
        int readCount() {
            int count = readVarInt();
            // A five-byte VarInt can decode to a negative value, hence the lower bound.
            if (count < 0 || count > remaining()) {
                throw new IllegalArgumentException("ranking_v2 count out of range: " + count);
            }
            return count;
        }

        long readLong() {
            require(8);
            long value = 0;
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (data[pos++] & 0xFFL);
            }
            return value;
        }

        UUID readUuid() {
            long most = readLong();
            long least = readLong();
            return new UUID(most, least);
        }

        String readString(int maxChars) {
            int length = readVarInt();
            // UTF-8 で 1 char は最大 3 バイトなので、それを超える長さは仕様外。
            if (length < 0 || length > maxChars * 3) {
                throw new IllegalArgumentException("ranking_v2 string too long: " + length);
            }
            require(length);
            // Malformed UTF-8 is replaced during decoding rather than rejected.
            String value = new String(data, pos, length, StandardCharsets.UTF_8);
            pos += length;
            // The char count is checked again after decoding: 192 one-byte characters pass the
            // byte bound for a name but give 192 chars, over the 64 limit.
            if (value.length() > maxChars) {
                throw new IllegalArgumentException("ranking_v2 string exceeds " + maxChars + " chars: " + value.length());
            }
            return value;
        }
    }
}
