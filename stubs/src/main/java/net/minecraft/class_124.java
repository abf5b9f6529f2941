// Stand-in for Minecraft's Formatting (net.minecraft.util.Formatting): the chat colours and decorations the mod uses.
package net.minecraft;

public enum class_124 {
    field_1054('e', 0xFFFF55), // YELLOW
    field_1056('o', null), // ITALIC
    field_1060('a', 0x55FF55), // GREEN
    field_1061('c', 0xFF5555), // RED
    field_1062('3', 0x00AAAA), // DARK_AQUA
    field_1063('8', 0x555555), // DARK_GRAY
    field_1065('6', 0xFFAA00), // GOLD
    field_1067('l', null), // BOLD
    field_1068('f', 0xFFFFFF), // WHITE
    field_1073('n', null), // UNDERLINE
    field_1080('7', 0xAAAAAA); // GRAY

    public final char code;
    public final Integer colorValue;

    class_124(char code, Integer colorValue) {
        this.code = code;
        this.colorValue = colorValue;
    }

    @Override
    public String toString() { return "\u00a7" + code; }
}
