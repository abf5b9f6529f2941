// Stand-in for Minecraft's ClientPlayNetworkHandler: the tab list the host fills; commands the player sends run
// as client commands when they are ones (as Fabric does), else are kept in sentCommands.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;

public class class_634 {
    public final Map<UUID, class_640> playerList = new LinkedHashMap<>();
    public final List<String> sentCommands = new ArrayList<>();

    /** Host: adds a tab-list row. */
    public class_640 addPlayer(class_640 entry) {
        playerList.put(entry.method_2966().getId(), entry);
        return entry;
    }

    public Collection<class_640> method_2880() { return playerList.values(); }

    public class_640 method_2871(UUID id) { return playerList.get(id); }

    public class_640 method_2874(String name) {
        for (class_640 entry : playerList.values()) if (entry.method_2966().getName().equals(name)) return entry;
        return null;
    }

    public void method_45730(String command) {
        if (!ClientCommandManager.executeCommand(command)) sentCommands.add(command);
    }
}
