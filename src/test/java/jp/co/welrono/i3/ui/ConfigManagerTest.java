/*
 * Tests the configuration read from a local file in a temporary folder together with a global file
 * named by the mast.config.file system property. Local keys override global ones, global keys fill
 * in the gaps, and missing keys give the default or throw. setUp writes both files and sets the
 * property before calling init, so every test reads one shared instance that sees both files.
 */
package jp.co.welrono.i3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrono.i3.config.ConfigManagerIfc;
import jp.co.welrono.i3.exception.ParameterNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local config file of the web application over the global one named
 * by the system property mast.config.file.
 */
public class ConfigManagerTest {

	static File root;
	static ConfigManagerIfc config;

	@BeforeClass
	public static void setUp() throws Exception {
		root = Files.createTempDirectory("i3").toFile();
		I3Fixture.write(root, "local.properties",
			"shared=local\ncount=abc\npackages=a, ,b\ndb.user=scott\ndb.url=jdbc:x\n", "ISO-8859-1");
		// the global file is named relative to the working folder
		I3Fixture.write(new File("target"), "i3-global.properties", "shared=global\nglobal.only=g\ncount=5\n", "ISO-8859-1");
		System.setProperty("mast.config.file", "target/i3-global.properties");
		ConfigManager.init(root.getPath(), "local.properties");
		config = ConfigManager.getInstance();
	}

	@Test
	public void localWinsOverGlobalAndGlobalFillsIn() throws Exception {
		assertEquals("local", config.getString("shared"));
		assertEquals("g", config.getString("global.only"));
	}

	@Test
	public void missingKeyGivesDefaultOrThrows() {
		assertEquals("def", config.getString("missing", "def"));
		try {
			config.getString("missing");
			fail();
		}
		catch ( ParameterNotFoundException e ) {
		}
	}

	@Test(expected = NumberFormatException.class)
	public void localValueThatIsNoNumberDoesNotFallBack() throws Exception {
		// count is abc in the local file and 5 in the global file, so the test expects the local
		// value's parse failure rather than the global 5.
		config.getInt("count");
	}

	@Test
	public void listKeepsEmptyEntriesAndMapTakesTheKeysUnderIt() throws Exception {
		// Trimming turns the middle entry of "a, ,b" into an empty string instead of dropping it,
		// and db.user and db.url come back under user and url.
		assertEquals(Arrays.asList(new String[] { "a", "", "b" }), config.getList("packages"));
		Map db = new HashMap();
		db.put("user", "scott");
		db.put("url", "jdbc:x");
		assertEquals(db, config.getMap("db"));
	}

	@Test
	public void contextPathIsTheRootFolder() {
		// Neither file sets ContextPath, so the value must be the root folder given to init, not
		// the "." default.
		assertEquals(root.getPath(), config.getString("ContextPath", "."));
	}
}
