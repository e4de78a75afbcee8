/*
 * Turns the inherited screen handler into a text prompt: subclasses get each typed name through
 * onPromptTextChanged and a close notice through onPromptClosed, and they place the item stacks
 * themselves with setPromptStacks. The inherited output computation is turned off, so the output
 * slot holds whatever setPromptStacks last put there.
 */
package com.obdevel.hikariscoreboard.compat;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1706;
import net.minecraft.class_1799;

@SuppressWarnings({"deprecation", "removal"})
public abstract class AnvilPromptScreenHandler extends class_1706 {
    protected AnvilPromptScreenHandler(int syncId, class_1661 playerInventory) {
        super(syncId, playerInventory);
    }

    protected abstract void onPromptTextChanged(String text);

    protected abstract void onPromptClosed(class_1657 player);

    @Override
    public boolean method_7625(String name) {
        // The text reaches the subclass before this returns, with no length or content check here.
        onPromptTextChanged(name);
        return true;
    }

    @Override
    public void method_7595(class_1657 player) {
        // The superclass close logic runs first, so its own cleanup is finished before the
        // subclass is notified.
        super.method_7595(player);
        onPromptClosed(player);
    }

    @Override
    public void method_24928() {
        // バニラの出力計算は行わない（出力スロットは setPromptStacks で設定する）
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }

    protected final void setPromptStacks(class_1799 input, class_1799 output) {
        // Both writes target index 0 of the two inherited inventories, so each call replaces what
        // the previous call placed there.
        field_22480.method_5447(0, input);
        field_22479.method_5447(0, output);
    }
}
