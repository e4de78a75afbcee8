// Stand-in for Minecraft's SimpleRegistry: ids and values both ways, in registration order, with
// an optional default for unknown ids.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2370<T> implements class_7922<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private final class_2960 defaultId;

    public class_2370(String defaultPath) {
        this.defaultId = defaultPath == null ? null : class_2960.method_60656(defaultPath);
    }

    public <V extends T> V register(String path, V value) {
        class_2960 id = class_2960.method_60656(path);
        // Duplicate ids overwrite; the game throws.
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    @Override
    public class_2960 method_10221(T value) {
        // Null even with a default; the game's defaulted registry gives the default id.
        return ids.get(value);
    }

    @Override
    public T method_63535(class_2960 id) {
        T value = byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    @Override
    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
