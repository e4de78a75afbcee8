// Stand-in for Minecraft's MerchantEntity (a villager or trader), written from this mod's calls.
package net.minecraft;

import java.util.UUID;

public class class_3988 extends class_1309 {
    public class_3988(class_1937 world) {
        super(world, UUID.randomUUID(), "Villager");
    }
}
