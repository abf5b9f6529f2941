// Stand-in for Minecraft's ClientWorld: the players the host puts in it and the world time.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_638 {
    public final List<class_742> players = new ArrayList<>();
    public long time;

    public List<class_742> method_18456() { return players; }

    public class_1657 method_18470(UUID id) {
        for (class_742 player : players) if (player.method_5667().equals(id)) return player;
        return null;
    }

    public long method_8510() { return time; }
}
