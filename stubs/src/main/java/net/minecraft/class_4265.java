// Stand-in for Minecraft's ElementListWidget (with EntryListWidget / ScrollableWidget members): scrolling rows of
// entries, each drawn at its row; clicks go to the children of the row under the mouse.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class class_4265<E extends class_4265.class_4266<E>> extends class_339 {
    protected final class_310 client;
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scrollY;
    private E focused;

    public class_4265(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43473());
        this.client = client;
        this.itemHeight = itemHeight;
    }

    public List<E> children() { return entries; }

    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    protected void method_25314(Collection<E> newEntries) {
        entries.clear();
        entries.addAll(newEntries);
        method_44382(scrollY);
    }

    public int method_25322() { return 220; }

    public class_364 method_25399() { return focused; }

    public E method_25336() { return focused; }

    public double method_44387() { return scrollY; }

    public void method_44382(double scrollY) { this.scrollY = Math.max(0, Math.min(scrollY, method_44390())); }

    public int method_44390() { return Math.max(0, entries.size() * itemHeight + 4 - height); }

    public int method_65507() { return x + width / 2 + method_25322() / 2 + 6; }

    private int rowLeft() { return x + width / 2 - method_25322() / 2 + 2; }

    private int rowTop(int index) { return y + 4 + index * itemHeight - (int) scrollY; }

    /**
     * Draws only the rows that overlap the list, with none of the scissor clipping, background or
     * scrollbar that Minecraft's list draws.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            if (top + itemHeight < y || top > y + height) continue;
            boolean hovered = method_25405(mouseX, mouseY) && mouseY >= top && mouseY < top + itemHeight;
            entries.get(i).method_25343(context, i, top, rowLeft(), method_25322(), itemHeight - 4, mouseX, mouseY, hovered, delta);
        }
    }

    /**
     * Any mouse button reaches the children of the row, and the scrollbar takes no clicks, unlike
     * Minecraft's list, which accepts only the left button and lets its scrollbar be dragged.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25405(mouseX, mouseY)) return false;
        int index = (int) Math.floor((mouseY - y - 4 + scrollY) / itemHeight);
        if (index < 0 || index >= entries.size()) return false;
        E entry = entries.get(index);
        for (class_364 child : entry.method_25396()) {
            if (child.method_25402(mouseX, mouseY, button)) {
                focused = entry;
                return true;
            }
        }
        return false;
    }

    /** ElementListWidget.Entry. */
    public abstract static class class_4266<E extends class_4266<E>> implements class_364 {
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                          int mouseX, int mouseY, boolean hovered, float delta);

        public abstract List<? extends class_364> method_25396();

        public abstract List<? extends class_6379> method_37025();
    }
}
