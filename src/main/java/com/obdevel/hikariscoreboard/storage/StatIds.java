package com.obdevel.hikariscoreboard.storage;

/**
 * StatId の正規化ヘルパー。vanilla ({@code minecraft}) 名前空間は省略した形を正規形とする。
 */
public final class StatIds {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private StatIds() {}

    /**
     * 名前空間と path から正規化された id を返す。namespace が空 / {@code minecraft} の場合は
     * 名前空間プレフィックスを省略する。
     */
    public static String canonical(String namespace, String path) {
        if (path == null) return null;
        if (namespace == null || namespace.isEmpty() || DEFAULT_NAMESPACE.equals(namespace)) {
            return path;
        }
        return namespace + ":" + path;
    }

    /**
     * {@code ns:path} または素の {@code path} に対し、vanilla 省略の canonical 形式を返す。
     * コロンなしは vanilla 扱い。
     */
    public static String canonical(String id) {
        if (id == null) return null;
        if (id.isEmpty()) return id;
        // Splitting and rejoining drops the vanilla prefix: "minecraft:jump" becomes "jump", while
        // "mymod:x" and "jump" are unchanged.
        return canonical(namespaceOf(id), pathOf(id));
    }

    public static String namespaceOf(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        // A colon at index 0 counts as no namespace, so ":jump" is treated as vanilla.
        return colon > 0 ? id.substring(0, colon) : DEFAULT_NAMESPACE;
    }

    public static String pathOf(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        // This splits at the first colon only, so "a:b:c" has path "b:c". A colon at index 0 is
        // still stripped, so ":jump" gives "jump".
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    /** vanilla ({@code minecraft} またはコロンなし) か判定。 */
    public static boolean isVanilla(String id) {
        return id != null && DEFAULT_NAMESPACE.equals(namespaceOf(id));
    }
}
