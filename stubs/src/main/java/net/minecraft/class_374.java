// Stand-in for Minecraft's ToastManager: keeps the toasts shown (and prints them).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_374 {
    public final List<class_368> toasts = new CopyOnWriteArrayList<>();

    public void method_1999(class_368 toast) {
        toasts.add(toast);
        System.out.println("[TOAST] " + toast);
    }
}
