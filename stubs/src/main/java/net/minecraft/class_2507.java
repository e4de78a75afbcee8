// Stand-in for Minecraft's NbtIo: gzip NBT in the game's binary format, through adventure-nbt.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public final class class_2507 {
    private class_2507() {
    }

    /** readCompressed(stream, sizeTracker) */
    public static class_2487 method_10629(InputStream in, class_2505 tracker) throws IOException {
        return (class_2487) fromTag(BinaryTagIO.unlimitedReader().read(in, BinaryTagIO.Compression.GZIP));
    }

    /** writeCompressed(compound, stream) */
    public static void method_10634(class_2487 nbt, OutputStream out) throws IOException {
        BinaryTagIO.writer().write((CompoundBinaryTag) toTag(nbt), out, BinaryTagIO.Compression.GZIP);
    }

    private static BinaryTag toTag(class_2520 element) {
        if (element instanceof class_2487 c) {
            CompoundBinaryTag.Builder b = CompoundBinaryTag.builder();
            for (String key : c.method_10541()) b.put(key, toTag(c.method_10580(key)));
            return b.build();
        }
        if (element instanceof class_2499 l) {
            ListBinaryTag.Builder<BinaryTag> b = ListBinaryTag.builder();
            for (class_2520 e : l) b.add(toTag(e));
            return b.build();
        }
        if (element instanceof class_2519 s) return StringBinaryTag.stringBinaryTag(s.value());
        if (element instanceof class_2481 b) return ByteBinaryTag.byteBinaryTag(b.value());
        if (element instanceof class_2497 i) return IntBinaryTag.intBinaryTag(i.value());
        // Anything else must be a long; other element types throw ClassCastException.
        return LongBinaryTag.longBinaryTag(((class_2503) element).value());
    }

    private static class_2520 fromTag(BinaryTag tag) throws IOException {
        if (tag instanceof CompoundBinaryTag c) {
            class_2487 out = new class_2487();
            for (String key : c.keySet()) out.method_10566(key, fromTag(c.get(key)));
            return out;
        }
        if (tag instanceof ListBinaryTag l) {
            class_2499 out = new class_2499();
            for (BinaryTag e : l) out.add(fromTag(e));
            return out;
        }
        if (tag instanceof StringBinaryTag s) return new class_2519(s.value());
        if (tag instanceof ByteBinaryTag b) return new class_2481(b.value());
        if (tag instanceof IntBinaryTag i) return new class_2497(i.value());
        if (tag instanceof LongBinaryTag l) return new class_2503(l.value());
        // Any other tag type, such as doubles or arrays, fails here; the game's reader accepts
        // every NBT type.
        throw new IOException("Unsupported NBT tag: " + tag.type());
    }
}
