// Stand-in for Minecraft's AnvilScreenHandler, reduced to renaming: the typed name goes onto a copy
// of the first input.
package net.minecraft;

public class class_1706 extends class_4861 {
    /** newItemName */
    private String field_7774 = "";

    public class_1706(int syncId, class_1661 playerInventory) {
        super(class_3917.ANVIL, syncId, playerInventory);
    }

    /** setNewItemName */
    public boolean method_7625(String name) {
        field_7774 = name;
        method_24928();
        return true;
    }

    @Override
    public void method_24928() {
        class_1799 input = field_22480.method_5438(0);
        class_1799 output = input.method_7972();
        if (!output.method_7960()) output.method_57379(class_9334.field_49631, class_2561.method_43470(field_7774));
        field_22479.method_5447(0, output);
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }
}
