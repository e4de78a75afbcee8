/*
 * Base for menu handlers that passes the menu type and sync id through to the superclass and
 * answers every quick-move request with the empty stack, leaving slots and behavior to subclasses.
 */
package com.obdevel.hikariscoreboard.compat;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_3917;

@SuppressWarnings({"deprecation", "removal"})
public abstract class MenuScreenHandler extends class_1703 {
    protected MenuScreenHandler(class_3917<?> type, int syncId) {
        super(type, syncId);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slotIndex) {
        // Shift クリックによるスロット転送は行わない
        return class_1799.field_8037;
    }
}
