/*
 * Loads config files from the MIDlet's resources through ConfigLoader and checks the array of
 * lines returned for each named section. Blank lines are dropped, variables are expanded,
 * non-ASCII text and bare LF line ends are kept, and a missing resource raises an IOException.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.IOException;

import org.junit.Test;

public class ConfigLoaderTest extends KlondikeHarness {
    @Test
    public void sectionsKeepTheirNonBlankLinesWithVariablesExpanded() throws IOException {
        ConfigLoader loader = new ConfigLoader(midlet, "/data/config.txt");
        // The trailing ${open has no closing brace and is expected back as literal text.
        assertArrayEquals(new String[] { "first", "on MicroEmulator in config, ${open" },
                loader.getSection("game"));
        assertArrayEquals(new String[] { "\u00e9t\u00e9 \u2014 \u65e5\u672c", "last" },
                loader.getSection("words"));
        assertArrayEquals(new String[] { "null: version" }, loader.getSection("version"));
        assertArrayEquals(new String[] { "null: ignore" }, loader.getSection("ignore"));
    }

    @Test
    public void bareLfLineEndsKeepEveryCharacterAndEmptyLinesAreSkipped() throws IOException {
        ConfigLoader loader = new ConfigLoader(midlet, "/data/lf.txt");
        assertArrayEquals(new String[] { "first", "last" }, loader.getSection("game"));
        assertArrayEquals(new String[] { "end" }, loader.getSection("words"));
    }

    @Test(expected = IOException.class)
    public void aMissingFileThrows() throws IOException {
        new ConfigLoader(midlet, "/data/missing.txt");
    }
}
