package com.sytavex.epicfightcurioscompat.example;

import com.simibubi.create.content.equipment.armor.BacktankBlock;
import com.simibubi.create.content.equipment.armor.BacktankItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Starts the mod as the host does, with Backpacked, Tool Belt, Curios Back Slot and Create
 * loaded, and prints what the Epic Fight player draws, standing and then crouching.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        Host host = new Host("epicfight", "curios", "backpacked", "toolbelt", "curiosbackslot", "create");
        host.player.m_8061_(EquipmentSlot.CHEST,
                new ItemStack(Host.register("create:copper_backtank", new BacktankItem(new BacktankBlock()))));
        for (boolean crouching : new boolean[] { false, true }) {
            host.pose(crouching);
            System.out.println(crouching ? "Crouching:" : "Standing:");
            for (MultiBufferSource.BufferSource.Vertex vertex : host.render().vertices()) {
                System.out.printf("  %-60s at (%.3f, %.3f, %.3f)%n", vertex.type(), vertex.position().x,
                        vertex.position().y, vertex.position().z);
            }
        }
    }
}
