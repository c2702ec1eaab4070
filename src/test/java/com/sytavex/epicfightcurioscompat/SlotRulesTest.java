/*
 * Pins down the shared static rules that decide what gets drawn: which item ids count as tracked
 * accessories, how the editor preview frames and the backpack skip counter nest, and how the
 * editor config file is parsed and looked up. The classes under test keep this state between
 * tests. So each counter or config test puts it back with a closing call or in a finally block.
 */
package com.sytavex.epicfightcurioscompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytavex.epicfightcurioscompat.example.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.theillusivec4.curios.api.SlotContext;

/** Which items and slots the drawing paths take, and the counters and files they read. */
class SlotRulesTest {
    @Test
    void trackedItemsMatchByExactNamespace() {
        assertTrue(TrackedAccessoryItems.matches(new ResourceLocation("artifacts:belt")));
        assertTrue(TrackedAccessoryItems.matches(new ResourceLocation("reliquified_artifacts:ring")));
        // Only the artifacts and reliquified_artifacts namespaces are asserted to match here;
        // relics_addon has the same ring path yet is rejected.
        assertFalse(TrackedAccessoryItems.matches(new ResourceLocation("relics_addon:ring")));
        // A null id gives false instead of throwing.
        assertFalse(TrackedAccessoryItems.matches(null));
    }

    @Test
    void editorPreviewFramesNestAndNeverGoBelowZero() {
        ItemStack preview = new ItemStack(new Item());
        // The preview is stored while no frame is open, and the next assertion shows it stays
        // hidden until a frame begins.
        EditorItemPreview.set("ring", 1, preview);
        try {
            assertTrue(EditorItemPreview.stackFor("ring", 1).m_41619_());
            EditorItemPreview.beginFrame();
            EditorItemPreview.beginFrame();
            // Two begins and one end leave one frame open, so ring index 1 shows the preview while
            // index 0, never set, does not.
            EditorItemPreview.endFrame();
            assertEquals(preview.m_41720_(), EditorItemPreview.stackFor("ring", 1).m_41720_());
            assertTrue(EditorItemPreview.stackFor("ring", 0).m_41619_());
            EditorItemPreview.endFrame();
            // This end has no matching begin, and the counter must stay at zero: the next begin
            // proves it by making the preview visible again at depth one.
            EditorItemPreview.endFrame();
            EditorItemPreview.beginFrame();
            assertFalse(EditorItemPreview.stackFor("ring", 1).m_41619_());
            // Setting f_41583_ for a slot takes its preview away.
            EditorItemPreview.set("ring", 1, ItemStack.f_41583_);
            assertTrue(EditorItemPreview.stackFor("ring", 1).m_41619_());
        } finally {
            // Closes the frame opened above and calls clear, so this test's entry does not reach
            // later tests.
            EditorItemPreview.endFrame();
            EditorItemPreview.clear();
        }
    }

    @Test
    void aSkipCounterNestsAndAnUnmatchedPopStaysAtZero() {
        BackpackBodySkip.push();
        BackpackBodySkip.push();
        // Two pushes and one pop leave a count of one, so skipping stays on.
        BackpackBodySkip.pop();
        assertTrue(BackpackBodySkip.shouldSkip());
        BackpackBodySkip.pop();
        // This pop has no matching push and the count stays at zero. The push after it turns
        // skipping on again, which would fail had the count gone to minus one.
        BackpackBodySkip.pop();
        assertFalse(BackpackBodySkip.shouldSkip());
        BackpackBodySkip.push();
        assertTrue(BackpackBodySkip.shouldSkip());
        // Returns the static counter to zero for later tests.
        BackpackBodySkip.pop();
    }

    @Test
    void theEditorConfigPrefersTheItemEntryAndSkipsBadLines(@TempDir Path game) throws Exception {
        // Points the config directory under the temporary game folder, so the file written next is
        // the one reload reads.
        FMLPaths.loadAbsolutePaths(game);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        // The last number of each line is read back as scale(). The gold ring line names an item
        // and the next ring line does not. The standing necklace line holds a non-number, so it
        // must be dropped.
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve(CuriosEditorConfig.FILE_NAME), String.join("\n",
                "standing ring somemod:gold_ring 0 0 0 0 0 0 2",
                "standing ring 0 0 0 0 0 0 3",
                "standing necklace 0 zero 0 0 0 0 1",
                "lying necklace 0 0 0 0 0 0 1",
                "sitting necklace 0 0 0 0 0 0 4"));
        CuriosEditorConfig.reload();
        try {
            Item gold = Host.register("somemod:gold_ring", new Item());
            Item iron = Host.register("somemod:iron_ring", new Item());
            SlotContext ring = new SlotContext("ring", null, 0, false, true);
            SlotContext necklace = new SlotContext("necklace", null, 0, false, true);
            // The item entry wins for the gold ring (2). The iron ring, named by no entry, falls
            // back to the slot-wide line (3).
            assertEquals(2F, CuriosEditorConfig.getStandingOverride(ring, new ItemStack(gold)).scale());
            assertEquals(3F, CuriosEditorConfig.getStandingOverride(ring, new ItemStack(iron)).scale());
            assertNull(CuriosEditorConfig.getSittingOverride(ring, new ItemStack(gold)));
            // Null here shows the malformed standing necklace line was skipped, while the
            // well-formed sitting line for the same slot still loads with scale 4.
            assertNull(CuriosEditorConfig.getStandingOverride(necklace, ItemStack.f_41583_));
            assertEquals(4F, CuriosEditorConfig.getSittingOverride(necklace, ItemStack.f_41583_).scale());
        } finally {
            // Points the config directory at a subfolder that is never created, then reloads, so
            // the entries above do not reach later tests.
            FMLPaths.loadAbsolutePaths(game.resolve("empty"));
            CuriosEditorConfig.reload();
        }
    }
}
