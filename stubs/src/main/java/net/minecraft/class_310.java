// Stand-in for Minecraft's MinecraftClient: the host fills world, player, network handler and options, then
// calls tick() (runs queued tasks, advances world time, fires the client tick events). Chat lands in chat (and is printed).
package net.minecraft;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 implements Executor {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public class_315 field_1690 = new class_315();
    public class_437 field_1755;
    public class_327 field_1772 = new class_327();
    public class_634 networkHandler;
    public final class_329 inGameHud = new class_329();
    public int guiWidth = 427;
    public int guiHeight = 240;
    public final List<class_2561> chat = new CopyOnWriteArrayList<>();
    private final class_374 toastManager = new class_374();
    private final class_4599 bufferBuilders = new class_4599();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    /** Host: replaces the running client. */
    public static synchronized void setInstance(class_310 client) {
        instance = client;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, guiWidth, guiHeight);
    }

    public class_634 method_1562() { return networkHandler; }

    public class_374 method_1566() { return toastManager; }

    public class_4599 method_22940() { return bufferBuilders; }

    public void method_63588(Runnable task) { tasks.add(task); }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Host: runs the queued tasks. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Host: one client tick. */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        runTasks();
        if (field_1687 != null) field_1687.time++;
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** A line in the chat window. */
    public void addChatMessage(class_2561 message) {
        chat.add(message);
        System.out.println("[CHAT] " + message.getString());
    }
}
