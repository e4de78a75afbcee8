// Stand-in for Minecraft's ServerPlayNetworkHandler: hands every packet sent to its client to a
// listener (the host prints them) and knows which custom payload channels that client accepts.
package net.minecraft;

import java.util.Set;
import java.util.function.Consumer;

public class class_3244 {
    /** player */
    public final class_3222 field_14140;
    /** The channels the client declared it can receive (none for a vanilla client). */
    public final Set<class_2960> clientChannels;
    /** Called with each packet as it is sent, when set. */
    public volatile Consumer<class_2596> listener;
    public volatile int latency;

    public class_3244(class_3222 player, Set<class_2960> clientChannels) {
        this.field_14140 = player;
        this.clientChannels = Set.copyOf(clientChannels);
        player.field_13987 = this;
    }

    /** sendPacket */
    public void method_14364(class_2596 packet) {
        Consumer<class_2596> l = listener;
        if (l != null) l.accept(packet);
    }

    /** getPlayer */
    public class_3222 method_32311() {
        return field_14140;
    }

    /** getLatency */
    public int method_52405() {
        return latency;
    }
}
