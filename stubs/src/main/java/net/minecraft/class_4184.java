// Stand-in for Minecraft's Camera: position and orientation the host sets.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    public class_243 pos = new class_243(0, 0, 0);
    public Quaternionf rotation = new Quaternionf();

    public class_243 method_19326() { return pos; }

    public Quaternionf method_23767() { return rotation; }
}
