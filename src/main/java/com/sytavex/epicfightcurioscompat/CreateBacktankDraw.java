/*
 * Draws a Create backtank model, made of the tank body, its shaft knob and spinning cogs, by
 * calling Create and catnip render classes through reflection. All lookups happen once, in the
 * constructor. get() builds a single shared instance lazily; if that throws, it records the
 * failure and returns null on that and every later call. Callers test a stack with isBacktank()
 * and then call render(). render() builds a block state, fetches three cached buffers, sets up the
 * pose and draws each buffer. The private helpers wrap Method.invoke on buffer instance methods so
 * each step can be chained.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;

final class CreateBacktankDraw {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Created by the first successful get() and reused by every later call.
     */
    private static CreateBacktankDraw instance;
    /**
     * Set to true once construction fails, so get() never retries and returns null from then on.
     */
    private static boolean failed;
    /**
     * isBacktank() tests a stack's item against this class, and render() invokes getBlock on that
     * item.
     */
    final Class<?> backtankItemClass;
    /**
     * Read from the static SLOT field, hence the null receiver.
     */
    final EquipmentSlot slot;
    private final Method getBlock;
    private final Property<Direction> horizontalFacing;
    private final Method getCogsModel;
    private final Method getShaftModel;
    private final Method cachedBlock;
    private final Method cachedPartial;
    private final Method getRenderTime;
    private final Method angleRad;
    private final Method disableDiffuse;
    private final Method light;
    private final Method renderInto;
    private final Method translate;
    private final Method center;
    private final Method uncenter;
    private final Method rotateYDegrees;
    private final Method rotateDirection;

    /**
     * Each lookup needs the exact class name and parameter types. Any missing one throws and
     * aborts construction, and get() then records the failure.
     */
    private CreateBacktankDraw() throws ReflectiveOperationException {
        backtankItemClass = Class.forName("com.simibubi.create.content.equipment.armor.BacktankItem");
        slot = (EquipmentSlot) backtankItemClass.getField("SLOT").get(null);
        getBlock = backtankItemClass.getMethod("getBlock");
        horizontalFacing = facingProperty();
        Class<?> renderer = Class.forName("com.simibubi.create.content.equipment.armor.BacktankRenderer");
        getCogsModel = renderer.getMethod("getCogsModel", BlockState.class);
        getShaftModel = renderer.getMethod("getShaftModel", BlockState.class);
        Class<?> buffers = Class.forName("net.createmod.catnip.render.CachedBuffers");
        Class<?> partialModel = Class.forName("dev.engine_room.flywheel.lib.model.baked.PartialModel");
        cachedBlock = buffers.getMethod("block", BlockState.class);
        cachedPartial = buffers.getMethod("partial", partialModel, BlockState.class);
        Class<?> ticks = Class.forName("net.createmod.catnip.animation.AnimationTickHolder");
        getRenderTime = ticks.getMethod("getRenderTime", LevelAccessor.class);
        Class<?> angles = Class.forName("net.createmod.catnip.math.AngleHelper");
        angleRad = angles.getMethod("rad", double.class);
        Class<?> bufferType = Class.forName("net.createmod.catnip.render.SuperByteBuffer");
        disableDiffuse = bufferType.getMethod("disableDiffuse");
        light = bufferType.getMethod("light", int.class);
        renderInto = bufferType.getMethod("renderInto", PoseStack.class, VertexConsumer.class);
        translate = bufferType.getMethod("translate", float.class, float.class, float.class);
        center = bufferType.getMethod("center");
        uncenter = bufferType.getMethod("uncenter");
        rotateYDegrees = bufferType.getMethod("rotateYDegrees", float.class);
        rotateDirection = bufferType.getMethod("rotate", float.class, Direction.class);
    }

    /**
     * Catches Throwable, not just ReflectiveOperationException, so errors raised while loading the
     * looked-up classes also end in a logged warning and a null result.
     */
    static CreateBacktankDraw get() {
        if (failed) {
            return null;
        }
        if (instance == null) {
            try {
                instance = new CreateBacktankDraw();
            } catch (Throwable error) {
                failed = true;
                LOGGER.warn("Create backtank render support did not initialize", error);
            }
        }
        return instance;
    }

    /**
     * A null stack returns false before any method is called on it.
     */
    boolean isBacktank(ItemStack stack) {
        return stack != null && !stack.m_41619_() && backtankItemClass.isInstance(stack.m_41720_());
    }

    /**
     * The stack must pass isBacktank() first. getBlock is invoked on the stack's item, and
     * Method.invoke throws IllegalArgumentException when the receiver is not a BacktankItem.
     */
    void render(LivingEntity entity, ItemStack stack, PoseStack poseStack, MultiBufferSource buffer, int packedLight)
            throws ReflectiveOperationException {
        Block block = (Block) getBlock.invoke(stack.m_41720_());
        // Facing is fixed to SOUTH. All three cached buffers and both model lookups below then use
        // one orientation, which the fixed pose calls and offsets assume.
        BlockState state = block.m_49966_().m_61124_(horizontalFacing, Direction.SOUTH);
        // These are static methods, so the receiver is null. The results are opaque buffer objects
        // that are only ever passed back through reflection.
        Object backtank = cachedBlock.invoke(null, state);
        Object cogsModel = getCogsModel.invoke(null, state);
        Object shaftModel = getShaftModel.invoke(null, state);
        Object cogs = cachedPartial.invoke(null, cogsModel, state);
        Object knob = cachedPartial.invoke(null, shaftModel, state);
        // One consumer serves all three parts, so they are drawn with the same render type.
        VertexConsumer consumer = ItemRenderer.m_115211_(buffer, Sheets.m_110790_(), false, stack.m_41790_());

        // These pose-stack calls run before all three renderInto calls, so the three parts share
        // one placement.
        poseStack.m_252880_(-0.5F, 0.625F, 1.0F);
        poseStack.m_85841_(1.0F, -1.0F, -1.0F);
        // Each helper passes on what the call before it returned: diffuse off, then light, then
        // draw.
        renderInto(light(disableDiffuse(backtank), packedLight), poseStack, consumer);
        // The knob is lowered by 3/16 of a block, which is -0.1875, before lighting and drawing.
        renderInto(light(translate(disableDiffuse(knob), 0.0F, -3.0F / 16.0F, 0.0F), packedLight), poseStack, consumer);

        // Cogs spin around the east axis based on render time
        float spin = (Float) angleRad.invoke(null, (double) (2.0F * (Float) getRenderTime.invoke(null, entity.m_9236_()) % 360.0F));
        // Centering, turning 180° about Y and uncentering flips the cogs around the block's middle
        // instead of its corner.
        center(cogs);
        rotateYDegrees(cogs, 180.0F);
        uncenter(cogs);
        // This moves the pivot to y = 0.40625 and z = 0.6875, rotates there, then moves back.
        // Without this, the cogs would orbit the origin instead of turning in place.
        translate(cogs, 0.0F, 6.5F / 16.0F, 11.0F / 16.0F);
        // This call is invoked directly because it has no helper wrapper.
        rotateDirection.invoke(cogs, spin, Direction.EAST);
        translate(cogs, 0.0F, -6.5F / 16.0F, -11.0F / 16.0F);
        renderInto(light(disableDiffuse(cogs), packedLight), poseStack, consumer);
    }

    private Object disableDiffuse(Object buffer) throws ReflectiveOperationException {
        return disableDiffuse.invoke(buffer);
    }

    private Object light(Object buffer, int packedLight) throws ReflectiveOperationException {
        return light.invoke(buffer, packedLight);
    }

    private void renderInto(Object buffer, PoseStack poseStack, VertexConsumer consumer)
            throws ReflectiveOperationException {
        renderInto.invoke(buffer, poseStack, consumer);
    }

    private Object translate(Object buffer, float x, float y, float z) throws ReflectiveOperationException {
        return translate.invoke(buffer, x, y, z);
    }

    private Object center(Object buffer) throws ReflectiveOperationException {
        return center.invoke(buffer);
    }

    private Object uncenter(Object buffer) throws ReflectiveOperationException {
        return uncenter.invoke(buffer);
    }

    private Object rotateYDegrees(Object buffer, float degrees) throws ReflectiveOperationException {
        return rotateYDegrees.invoke(buffer, degrees);
    }

    /**
     * The search starts at BacktankBlock and walks up through its superclasses. The unchecked cast
     * trusts the field to hold a Direction property.
     */
    private static Property<Direction> facingProperty() throws ReflectiveOperationException {
        Class<?> type = Class.forName("com.simibubi.create.content.equipment.armor.BacktankBlock");
        Class<?> current = type;
        // The field may be declared on a superclass, so walk up the hierarchy
        while (current != null) {
            try {
                Field field = current.getDeclaredField("HORIZONTAL_FACING");
                // getDeclaredField sees only fields declared on that exact class, including
                // non-public ones. That is why the loop walks up and why setAccessible is needed.
                field.setAccessible(true);
                return (Property<Direction>) field.get(null);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        // Reached once getSuperclass() returns null past Object. get() catches this and records
        // the failure.
        throw new NoSuchFieldException("HORIZONTAL_FACING");
    }
}
