// Stand-in for Minecraft's Text (net.minecraft.text.Text): a content with a style and appended siblings.
package net.minecraft;

import com.mojang.brigadier.Message;

import java.util.ArrayList;
import java.util.List;

public interface class_2561 extends Message {
    static class_5250 method_43470(String string) {
        return class_5250.method_43477(new class_8828.class_2585(string));
    }

    static class_5250 method_43471(String key) {
        return class_5250.method_43477(new class_2588(key, new Object[0]));
    }

    static class_5250 method_43469(String key, Object... args) {
        return class_5250.method_43477(new class_2588(key, args));
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    class_2583 method_10866();

    class_7417 method_10851();

    List<class_2561> method_10855();

    default class_5250 method_27661() {
        class_5250 copy = class_5250.method_43477(method_10851()).method_10862(method_10866());
        copy.method_10855().addAll(new ArrayList<>(method_10855()));
        return copy;
    }

    /** The whole text: own content, then every sibling. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(method_10851().asString());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }
}
