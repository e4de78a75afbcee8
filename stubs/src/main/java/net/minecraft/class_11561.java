// Stand-in for Minecraft's NameToIdCache, written from this mod's calls.
package net.minecraft;

import java.util.Optional;
import java.util.UUID;

public interface class_11561 {
    /** add */
    void method_14508(class_11560 entry);

    /** getByUuid */
    Optional<class_11560> method_14512(UUID uuid);

    /** findByName */
    Optional<class_11560> method_14515(String name);

    /** save */
    void method_14518();
}
