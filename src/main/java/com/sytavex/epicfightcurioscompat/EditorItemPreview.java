/*
 * Holds one preview stack for a single slot id and index, and stackFor returns it only while a
 * frame is open. beginFrame and endFrame nest as a counter that never drops below zero. set stores
 * a copy of the stack, and a null or empty slot id or an empty stack acts like clear.
 */
package com.sytavex.epicfightcurioscompat;

import net.minecraft.world.item.ItemStack;

final class EditorItemPreview {
    private static String slotId = "";
    private static int index = -1;
    private static ItemStack stack = ItemStack.f_41583_;
    private static int frame;

    private EditorItemPreview() {
    }

    static void set(String slotId, int index, ItemStack stack) {
        if (slotId == null || slotId.isEmpty() || stack == null || stack.m_41619_()) {
            clear();
            return;
        }
        EditorItemPreview.slotId = slotId;
        EditorItemPreview.index = index;
        EditorItemPreview.stack = stack.m_41777_();
    }

    static void clear() {
        slotId = "";
        index = -1;
        stack = ItemStack.f_41583_;
    }

    static void beginFrame() {
        frame++;
    }

    static void endFrame() {
        if (frame > 0) {
            frame--;
        }
    }

    static ItemStack stackFor(String slotId, int index) {
        // Returns the empty stack, never null, outside any frame or when the index or slot id does
        // not match.
        if (frame <= 0 || EditorItemPreview.index != index || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        if (slotId == null || !slotId.equals(EditorItemPreview.slotId)) {
            return ItemStack.f_41583_;
        }
        return stack;
    }
}
