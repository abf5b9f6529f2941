// Stand-in for Minecraft's GameOptions: HUD hidden, language and perspective, as the host sets them.
package net.minecraft;

public class class_315 {
    public boolean field_1842;
    public String field_1883 = "en_us";
    public class_5498 perspective = class_5498.FIRST_PERSON;

    public class_5498 method_31044() { return perspective; }
}
