// Stand-in for Minecraft's ChatScreen (the chat input).
package net.minecraft;

public class class_408 extends class_437 {
    public class_408(String text) {
        // The input text becomes the title here; Minecraft gives a fixed title.
        super(class_2561.method_43470(text));
    }
}
