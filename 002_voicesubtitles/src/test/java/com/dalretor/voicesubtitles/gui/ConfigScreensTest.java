/*
 * Drives the two settings screens that ConfigScreenFactory.create returns, switching Cloth Config
 * on and off with FabricLoader.addMod and removeMod on a class_310 from TestHost.client. For each
 * screen every option shown is nudged once. The set of changed public instance fields of
 * VoiceSubtitlesConfig is then compared with options(), so an option missing from a screen, or one
 * changed by accident, fails. After saving or closing, LivePreview.tick must put nothing back, and
 * assertReadBack checks the file and a fresh load. Further tests cover closing Cloth unsaved, the
 * Mod Menu factory and the three keybinds.
 */
package com.dalretor.voicesubtitles.gui;

import static org.junit.Assert.*;

import com.dalretor.voicesubtitles.Keybinds;
import com.dalretor.voicesubtitles.SubtitleFeed;
import com.dalretor.voicesubtitles.TestHost;
import com.dalretor.voicesubtitles.config.ConfigScreenMarker;
import com.dalretor.voicesubtitles.config.ModMenuIntegration;
import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import me.shedaniel.clothconfig2.gui.entries.SelectorListEntry;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_437;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Cloth and fallback settings screens, their live preview, Mod Menu's factory and the keybinds. */
public class ConfigScreensTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();
    /** Set elsewhere: by commands (manual colours, per-player languages), measured, or the schema itself. */
    private static final Set<String> NOT_ON_SCREEN =
            Set.of("configVersion", "centered", "manualColors", "modelLoadMillis", "speakerLanguages");
    /**
     * Shared by every test; field_1755 holds the class_437 put up by method_1507, a save, a close
     * or a keybind, and the tests read it to see what is showing.
     */
    private static class_310 client;

    @BeforeClass
    public static void host() throws Exception {
        client = TestHost.client(TMP.newFolder("config").toPath());
    }

    @Before
    public void defaults() {
        // Tests share this client and the config singleton, so each one starts with no screen and
        // default values.
        client.field_1755 = null;
        VoiceSubtitlesConfig.get().resetToDefaults();
        // Saving reloads recognition: toggling every option then turns speech off rather than fetching a model.
        VoiceSubtitlesConfig.get().autoDownloadModel = false;
    }

    @Test
    public void clothScreenChangesEveryOptionSavesAndReloads() throws Exception {
        FabricLoader.getInstance().addMod("cloth-config");
        // This comes back as a Cloth screen because cloth-config was just added; the cast would
        // fail if the fallback came back instead.
        ClothConfigScreen screen = (ClothConfigScreen) ConfigScreenFactory.create(null);
        client.method_1507(screen);
        assertTrue(ConfigScreenMarker.isOurs(screen));
        // The copy is a snapshot that changed() compares field by field after the edits.
        VoiceSubtitlesConfig before = VoiceSubtitlesConfig.get().copy();
        for (ConfigCategory category : screen.getCategories()) {
            // change is called once per entry on every category, so each option shown is edited.
            for (AbstractConfigListEntry<?> entry : category.getEntries()) change(entry);
        }
        // saveAll(true) writes the edits into the config and closes the screen; with a null parent
        // nothing is left open.
        screen.saveAll(true);
        assertNull(client.field_1755);
        // Every field except those in NOT_ON_SCREEN must differ from the snapshot: one missing
        // from the screen, or one changed that should not be, breaks the equality.
        assertEquals(options(), changed(before, VoiceSubtitlesConfig.get()));

        VoiceSubtitlesConfig saved = VoiceSubtitlesConfig.get().copy();
        // A tick after saving must not restore any pre-edit value the preview might hold.
        LivePreview.tick(client);
        assertEquals(Set.of(), changed(saved, VoiceSubtitlesConfig.get()));
        assertReadBack(saved);
    }

    @Test
    public void fallbackScreenChangesEveryOptionAndSavesOnClosing() throws Exception {
        FabricLoader.getInstance().removeMod("cloth-config");
        FallbackConfigScreen screen = (FallbackConfigScreen) ConfigScreenFactory.create(null);
        client.method_1507(screen);
        // This class_332 records drawn strings in its drawn list, which lets the test look for the
        // no_cloth notice.
        class_332 context = new class_332(client.guiWidth, client.guiHeight);
        screen.method_25394(context, 0, 0, 0f);
        assertTrue(context.drawn.contains(class_2561.method_43471("voice_subtitles.config.no_cloth").getString()));

        VoiceSubtitlesConfig before = VoiceSubtitlesConfig.get().copy();
        String openLog = class_2561.method_43471("voice_subtitles.log.open").getString();
        // The first child is a class_4265 whose rows hold the widgets. Sliders go to 1.0 and text
        // fields get x. Any other widget is cast to class_4185 and pressed, except the one
        // labelled with voice_subtitles.log.open. A new widget kind would therefore fail here with
        // a ClassCastException.
        for (class_4265.class_4266<?> row : ((class_4265<?>) screen.method_25396().get(0)).children()) {
            for (class_364 widget : row.method_25396()) {
                if (widget instanceof class_357 slider) slider.setValue(1.0);
                else if (widget instanceof class_342 field) field.method_1852("x");
                else if (!((class_4185) widget).method_25369().getString().equals(openLog)) ((class_4185) widget).method_25306();
            }
        }
        assertEquals(options(), changed(before, VoiceSubtitlesConfig.get()));

        // The fallback edits the config itself: closing saves, and nothing is put back.
        VoiceSubtitlesConfig edited = VoiceSubtitlesConfig.get().copy();
        LivePreview.tick(client);
        // The ticks before and after closing check the preview both while the screen is open and
        // after it has gone.
        screen.method_25419();
        LivePreview.tick(client);
        assertEquals(Set.of(), changed(edited, VoiceSubtitlesConfig.get()));
        assertReadBack(edited);
    }

    @Test
    public void closingClothUnsavedPutsTheSavedValuesBack() {
        FabricLoader.getInstance().addMod("cloth-config");
        // Cleared so that the preview line found below can only come from this edit.
        SubtitleFeed.clear();
        ClothConfigScreen screen = (ClothConfigScreen) ConfigScreenFactory.create(null);
        client.method_1507(screen);
        // The asserts below expect this first entry to be the enabled flag, default true, so
        // change turns it off.
        AbstractConfigListEntry<?> first = screen.getCategories().get(0).getEntries().get(0);
        change(first);
        LivePreview.tick(client);
        assertFalse("the edited value applies at once", VoiceSubtitlesConfig.get().enabled);
        assertNotNull("with a preview line", SubtitleFeed.lastLineOf(TestHost.ME));

        // Closing without saving and then ticking restores the saved value, so enabled is true
        // again.
        screen.method_25419();
        LivePreview.tick(client);
        assertTrue(VoiceSubtitlesConfig.get().enabled);
    }

    @Test
    public void modMenuGetsClothOrTheFallback() {
        // One factory is made and asked twice, so it picks Cloth or the fallback each time create
        // is called, not when the factory is made.
        com.terraformersmc.modmenu.api.ConfigScreenFactory<?> factory = new ModMenuIntegration().getModConfigScreenFactory();
        FabricLoader.getInstance().removeMod("cloth-config");
        assertEquals(FallbackConfigScreen.class, factory.create(null).getClass());
        FabricLoader.getInstance().addMod("cloth-config");
        // A non-null parent, which closing the Cloth screen must return to.
        class_437 parent = new FallbackConfigScreen(null);
        class_437 cloth = factory.create(parent);
        assertEquals(ClothConfigScreen.class, cloth.getClass());
        client.method_1507(cloth);
        cloth.method_25419();
        assertSame(parent, client.field_1755);
    }

    @Test
    public void boundKeysDoTheirActionsOnTick() {
        FabricLoader.getInstance().removeMod("cloth-config");
        // Registration puts the keybinds into KeyBindingHelper, where key() finds them by
        // translation key.
        Keybinds.register();
        Keybinds.tick(client);
        assertNull("nothing pressed, nothing done", client.field_1755);

        // The press is handled on the next Keybinds.tick; with cloth-config removed, open_settings
        // opens the fallback screen.
        key("open_settings").press();
        Keybinds.tick(client);
        class_437 settings = client.field_1755;
        assertTrue(settings instanceof FallbackConfigScreen);

        // open_log replaces the settings screen with the log screen.
        key("open_log").press();
        Keybinds.tick(client);
        assertTrue(client.field_1755 instanceof SubtitleLogScreen);

        SubtitleFeed.clear();
        // preview adds a line for TestHost.ME to the feed that was just cleared.
        key("preview").press();
        Keybinds.tick(client);
        assertNotNull(SubtitleFeed.lastLineOf(TestHost.ME));
    }

    /**
     * Returns the last registered class_304 whose translation key is key.voice_subtitles.<name>,
     * or null if none matches, which then fails at press() with a NullPointerException.
     */
    private static class_304 key(String name) {
        class_304 found = null;
        for (class_304 key : KeyBindingHelper.registered()) {
            if (key.getTranslationKey().equals("key.voice_subtitles." + name)) found = key;
        }
        return found;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void change(AbstractConfigListEntry entry) {
        Object value = entry.getValue();
        if (value instanceof Boolean b) entry.setValue(!b);
        else if (value instanceof Integer i) entry.setValue(i + 1);
        else if (value instanceof Enum<?> e) entry.setValue(e.getDeclaringClass().getEnumConstants()[
                (e.ordinal() + 1) % e.getDeclaringClass().getEnumConstants().length]);
        else if (entry instanceof SelectorListEntry<?> selector) {
            // Every differing choice is set in turn, so the entry ends on the last choice unequal
            // to the start; with a single choice the value stays.
            for (Object choice : selector.getValues()) if (!choice.equals(value)) entry.setValue(choice);
        } else if (value instanceof String s) entry.setValue(s + "x");
    }

    /**
     * Public non-static field names minus NOT_ON_SCREEN, kept in a TreeSet so a failing
     * assertEquals shows both sets in the same sorted order.
     */
    private static Set<String> options() {
        Set<String> names = new TreeSet<>();
        for (Field f : VoiceSubtitlesConfig.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !NOT_ON_SCREEN.contains(f.getName())) names.add(f.getName());
        }
        return names;
    }

    /**
     * Compares every public non-static field with Objects.equals, so maps and boxed numbers
     * compare by their equals; fields that getFields does not return are not compared.
     */
    private static Set<String> changed(VoiceSubtitlesConfig a, VoiceSubtitlesConfig b) throws IllegalAccessException {
        Set<String> names = new TreeSet<>();
        for (Field f : VoiceSubtitlesConfig.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Objects.equals(f.get(a), f.get(b))) names.add(f.getName());
        }
        return names;
    }

    /**
     * Checks that the file holds the expected fadeMillis, then reloads and expects no field to
     * differ, so every edit survived the trip through JSON.
     */
    private static void assertReadBack(VoiceSubtitlesConfig expected) throws Exception {
        String json = Files.readString(TestHost.configFile());
        assertEquals(expected.fadeMillis, JsonParser.parseString(json).getAsJsonObject().get("fadeMillis").getAsInt());
        VoiceSubtitlesConfig.load();
        assertEquals(Set.of(), changed(expected, VoiceSubtitlesConfig.get()));
    }
}
