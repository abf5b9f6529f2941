// Stand-in for Minecraft's VertexConsumerProvider and its Immediate (nothing is buffered: text is recorded by TextRenderer).
package net.minecraft;

public interface class_4597 {
    /** VertexConsumerProvider.Immediate; counts its flushes. */
    class class_4598 implements class_4597 {
        public int flushes;

        public void method_22993() { flushes++; }
    }
}
