/*
 * Tests the goal that writes a VERSION file under src/main/resources of a temporary project,
 * driving every case through genVersion and checking the rewritten lines. Cases cover creating the
 * file, raising the build number while keeping other lines, appending missing keys, an empty build
 * value, and a build value that is not a number, which must leave the file untouched.
 */
package cn.nortalin.maven.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateVersionPluginTest {
	/**
	 * The build id must be exactly 32 lowercase hex digits.
	 */
	private static final String BUILD_ID = "buildId=[0-9a-f]{32}";
	private static final String BUILD_DATE = "buildDate=\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";

	@Rule
	public TemporaryFolder projectFolder = new TemporaryFolder();

	private File versionFile;

	@Before
	public void createResources() throws Exception {
		// Only the directories are created here, so genVersion(null) starts with no VERSION file
		// at all.
		versionFile = new File(projectFolder.newFolder("src", "main", "resources"), "VERSION");
	}

	// Runs the goal as Maven does: basedir injected into the field, then execute().
	private String[] genVersion(String content) throws Exception {
		// With null content nothing is written, so the goal itself must create the file.
		if(content != null) {
			Files.write(versionFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
		}
		GenerateVersionPlugin plugin = new GenerateVersionPlugin();
		Field basedir = GenerateVersionPlugin.class.getDeclaredField("basedir");
		basedir.setAccessible(true);
		basedir.set(plugin, projectFolder.getRoot());
		plugin.execute();
		String written = new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8);
		// Every line must end in CRLF and no bare LF may remain, even when the input used LF
		// alone.
		assertTrue(written.endsWith("\r\n"));
		assertEquals(-1, written.replace("\r\n", "").indexOf('\n'));
		return written.split("\r\n");
	}

	@Test
	public void createsVersionFile() throws Exception {
		String[] lines = genVersion(null);
		assertEquals(3, lines.length);
		assertTrue(lines[0].matches(BUILD_ID));
		assertEquals("build=1", lines[1]);
		assertTrue(lines[2].matches(BUILD_DATE));
	}

	@Test
	public void bumpsBuildAndKeepsOtherLines() throws Exception {
		String oldId = "buildId=0123456789abcdef0123456789abcdef";
		String[] lines = genVersion("-- my app\nversion=2.0\n\nbuild = 41\n" + oldId + "\nbuildDate=2000-01-01 00:00:00\n");
		assertEquals(6, lines.length);
		assertEquals("-- my app", lines[0]);
		assertEquals("version=2.0", lines[1]);
		assertEquals("", lines[2]);
		// "build = 41" becomes "build =42": the text before the value is kept, the value becomes
		// 41+1, and the space after '=' is dropped.
		assertEquals("build =42", lines[3]);
		assertTrue(lines[4].matches(BUILD_ID));
		assertNotEquals(oldId, lines[4]);
		assertTrue(lines[5].matches(BUILD_DATE));
		assertNotEquals("buildDate=2000-01-01 00:00:00", lines[5]);
	}

	@Test
	public void appendsMissingKeysInOrder() throws Exception {
		String[] lines = genVersion("-- my app\r\nversion=2.0\r\n");
		assertEquals(5, lines.length);
		assertEquals("-- my app", lines[0]);
		assertEquals("version=2.0", lines[1]);
		// Missing keys are appended after the existing lines in the order buildId, build,
		// buildDate.
		assertTrue(lines[2].matches(BUILD_ID));
		assertEquals("build=1", lines[3]);
		assertTrue(lines[4].matches(BUILD_DATE));
	}

	@Test
	public void emptyBuildRestartsAtOne() throws Exception {
		assertEquals("build=1", genVersion("build=\n")[0]);
	}

	@Test
	public void rejectsBuildThatIsNotANumberAndKeepsFile() throws Exception {
		String content = "-- my app\nbuild=abc\n";
		try {
			genVersion(content);
			fail();
		} catch (MojoExecutionException e) {
			assertEquals("VERSION中的build参数值必须是一个整数：abc", e.getMessage());
		}
		// A failed run must leave the file byte for byte as written.
		assertEquals(content, new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8));
	}
}
