/*
 * Reads and writes compressed compound tags on streams the caller supplies, and any IOException
 * from the underlying codec is passed straight through to the caller.
 */
package com.obdevel.hikariscoreboard.compat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;

public final class NbtIoCompat {
    private NbtIoCompat() {
    }

    public static class_2487 readCompressed(InputStream in) throws IOException {
        // Reading passes the size tracker from class_2505.method_53898, while writing takes none.
        return class_2507.method_10629(in, class_2505.method_53898());
    }

    public static void writeCompressed(class_2487 nbt, OutputStream out) throws IOException {
        class_2507.method_10634(nbt, out);
    }
}
