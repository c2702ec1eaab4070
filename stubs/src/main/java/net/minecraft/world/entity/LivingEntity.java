// Stand-in for Minecraft's LivingEntity: equipment, main arm and limb swing.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    /** walkAnimation */
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** getMainArm */
    public HumanoidArm m_5737_() {
        // Fixed to RIGHT here; Minecraft's is abstract and a player's follows its main-hand
        // setting.
        return HumanoidArm.RIGHT;
    }
}
