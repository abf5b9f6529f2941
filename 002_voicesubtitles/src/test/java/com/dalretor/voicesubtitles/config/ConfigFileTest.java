/*
 * Checks how VoiceSubtitlesConfig.load treats a JSON file written to TestHost.configFile. Files
 * without configVersion have each field that still holds an older default moved to the current
 * one, while other values, and files that carry a version, stay as written. The migrated file is
 * written back with configVersion 2. The second test checks that resetToDefaults clears settings
 * and manual colours but keeps modelLoadMillis, and that a value chosen after a reset survives
 * save and load. All of this runs inside a temporary config folder that is set once before any
 * test.
 */
package com.dalretor.voicesubtitles.config;

import static org.junit.Assert.*;

import com.dalretor.voicesubtitles.TestHost;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** voice_subtitles.json: migration of older files and reset to defaults. */
public class ConfigFileTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    @BeforeClass
    public static void configDir() throws Exception {
        // This runs once before any test, so every file that load and save touch lands in the
        // temporary folder.
        FabricLoader.getInstance().setConfigDir(TMP.newFolder("config").toPath());
    }

    /**
     * Overwrites the whole file, reloads, and returns the singleton that load fills, so no case
     * inherits another case's file.
     */
    private static VoiceSubtitlesConfig load(String json) throws Exception {
        Files.writeString(TestHost.configFile(), json);
        VoiceSubtitlesConfig.load();
        return VoiceSubtitlesConfig.get();
    }

    @Test
    public void olderFilesMigrateOnlyWhereTheOldDefaultStands() throws Exception {
        // There is no configVersion here, so each field still at an old default (220, 90, 3) moves
        // to the current one (400, 55, 5), and centered false becomes LEFT alignment.
        VoiceSubtitlesConfig c = load("{\"fadeMillis\": 220, \"typewriterSpeed\": 90, \"maxRecognizers\": 3, \"centered\": false}");
        assertEquals(400, c.fadeMillis);
        assertEquals(55, c.typewriterSpeed);
        assertEquals(5, c.maxRecognizers);
        assertEquals(VoiceSubtitlesConfig.Alignment.LEFT, c.feedAlignment);
        assertEquals("written back as migrated", 2,
                JsonParser.parseString(Files.readString(TestHost.configFile())).getAsJsonObject().get("configVersion").getAsInt());

        // The file is still unversioned, but values other than the old defaults are kept as
        // chosen, and an explicit feedAlignment is taken as written.
        c = load("{\"fadeMillis\": 300, \"typewriterSpeed\": 120, \"maxRecognizers\": 7, \"feedAlignment\": \"RIGHT\"}");
        assertEquals(300, c.fadeMillis);
        assertEquals(120, c.typewriterSpeed);
        assertEquals(7, c.maxRecognizers);
        assertEquals(VoiceSubtitlesConfig.Alignment.RIGHT, c.feedAlignment);

        // At version 1, fadeMillis 220 stays while maxRecognizers 3 still moves to 5. At version 2
        // nothing migrates, so 3 stays.
        c = load("{\"configVersion\": 1, \"fadeMillis\": 220, \"maxRecognizers\": 3}");
        assertEquals(220, c.fadeMillis);
        assertEquals(5, c.maxRecognizers);
        assertEquals(3, load("{\"configVersion\": 2, \"maxRecognizers\": 3}").maxRecognizers);
    }

    @Test
    public void resetKeepsTheMeasuredLoadTimes() throws Exception {
        // The reload between setManualColor and manualColorOf shows that setting the colour wrote
        // it to the file.
        VoiceSubtitlesConfig c = load("{\"configVersion\": 2, \"fadeMillis\": 300, \"modelLoadMillis\": {\"en\": 1234}}");
        c.setManualColor(TestHost.ALEX, 0xFF8844);
        VoiceSubtitlesConfig.load();
        c = VoiceSubtitlesConfig.get();
        assertEquals(Integer.valueOf(0xFF8844), c.manualColorOf(TestHost.ALEX));

        // The reset brings fadeMillis back to 400 and drops the manual colour, yet the measured en
        // load time of 1234 survives.
        c.resetToDefaults();
        assertEquals(400, c.fadeMillis);
        assertNull(c.manualColorOf(TestHost.ALEX));
        assertEquals(Map.of("en", 1234), c.modelLoadMillis);

        // A value picked after the reset is not taken for an old default at the next start.
        c.maxRecognizers = 3;
        // The saved file carries a version, so this load does not treat 3 as an old default.
        VoiceSubtitlesConfig.save();
        VoiceSubtitlesConfig.load();
        assertEquals(3, VoiceSubtitlesConfig.get().maxRecognizers);
        assertEquals(Map.of("en", 1234), VoiceSubtitlesConfig.get().modelLoadMillis);
    }
}
