// Stand-in for Minecraft's TextRenderer (net.minecraft.client.font.TextRenderer): a fixed-width font
// (charWidth pixels a character, section-sign codes take none); world text drawn through it is recorded in drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_327 {
    public final int field_2000 = 9;
    public int charWidth = 6;
    public final List<String> drawn = new ArrayList<>();

    public int method_1727(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') i++;
            else if (!Character.isLowSurrogate(text.charAt(i))) width += charWidth;
        }
        return width;
    }

    public int method_27525(class_2561 text) { return method_1727(text.getString()); }

    public int method_30880(class_5481 row) { return method_1727(row.asString()); }

    /** Word-wraps at spaces (and breaks words wider than a row). */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> rows = new ArrayList<>();
        int perRow = Math.max(1, maxWidth / charWidth);
        for (String paragraph : text.getString().split("\n", -1)) {
            String row = null;
            for (String word : paragraph.split(" ")) {
                String candidate = row == null ? word : row + " " + word;
                if (row != null && method_1727(candidate) > maxWidth) {
                    add(rows, row);
                    candidate = word;
                }
                row = candidate;
                while (method_1727(row) > maxWidth && row.length() > perRow) {
                    add(rows, row.substring(0, perRow));
                    row = row.substring(perRow);
                }
            }
            add(rows, row == null ? "" : row);
        }
        return rows;
    }

    private static void add(List<class_5481> rows, String row) {
        // Each row keeps only the plain string, so the style of the wrapped text is dropped,
        // unlike Minecraft's wrapped rows, which keep colour and decorations.
        rows.add(() -> row);
    }

    public void method_22942(class_5481 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                             class_4597 consumers, class_6415 layerType, int backgroundColor, int light) {
        Vector3f at = matrix.transformPosition(new Vector3f(x, y, 0));
        // Nothing is drawn here: shadow, vertex consumers, background colour and light are
        // ignored, and only the string, transformed position, colour and layer type are recorded.
        drawn.add(String.format("world %s at (%.2f, %.2f, %.2f) #%08X %s", '"' + text.asString() + '"',
                at.x, at.y, at.z, color, layerType));
    }

    /** TextRenderer.TextLayerType. */
    public enum class_6415 {
        field_33993, // NORMAL
        field_33994 // SEE_THROUGH
    }
}
