// Stand-in for Minecraft's Team: prefix, suffix and colour that decorate member names.
package net.minecraft;

public class class_268 extends class_270 {
    public class_2561 prefix = class_2561.method_43473();
    public class_2561 suffix = class_2561.method_43473();
    public class_124 color;

    public static class_5250 method_1142(class_270 team, class_2561 name) {
        class_5250 out = class_2561.method_43473();
        if (!(team instanceof class_268 t)) return out.method_10852(name);
        out.method_10852(t.prefix).method_10852(name).method_10852(t.suffix);
        // Here null means no colour; Minecraft's Team uses RESET for that.
        return t.color == null ? out : out.method_27692(t.color);
    }
}
