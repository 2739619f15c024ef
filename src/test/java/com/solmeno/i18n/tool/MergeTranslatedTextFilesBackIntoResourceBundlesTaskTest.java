/*
 * Checks the merge tool end to end. Each test lays out bundles and translated text files under a
 * temporary root, runs the tool's main in a separate JVM, then compares the rewritten .properties
 * files, the exit code and the captured stderr and stdout. The SQLite mapping.db built before each
 * test links numeric key ids to an English bundle base name and an i18n key, which is how a
 * translated line such as 2=... becomes OPEN_FILE=... in the matching language bundle.
 */
package com.solmeno.i18n.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool's main in a child JVM whose working directory is a temporary project root holding
 * src/main/i18n bundles, a mapping.db and a translated/ folder.
 */
class MergeTranslatedTextFilesBackIntoResourceBundlesTaskTest {
	/**
	 * Opens each section of a translated file; the next line's bracketed marker names the target
	 * bundle as base name, underscore, language.
	 */
	private static final String SEPARATOR = "###################";

	/**
	 * A fresh directory for each test, used as the child's working directory so the relative paths
	 * passed to the tool resolve inside it.
	 */
	@TempDir
	Path projectRoot;

	/**
	 * Set by runTool; stderr doubles as the assertion message so failures show what the tool
	 * printed.
	 */
	private int exitCode;
	private String stderr;

	@BeforeEach
	void createMappingDb() throws Exception {
		Files.createDirectories(this.projectRoot.resolve("src/main/i18n"));
		Files.createDirectories(this.projectRoot.resolve("translated"));
		// Read relative to the test JVM's working directory, not the temp root, so the tests must
		// run from the module root where src/main/sql exists.
		String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/keyMappings.sql")), StandardCharsets.UTF_8);
		// Ids 1 to 3 map to the editor bundle, 4 and 5 to the account bundle, and 6 to a different
		// base name, so a key can point at the wrong bundle.
		String[][] rows = {
				{ "1", "solmeno-editor-message", "SAVE_BUTTON" },
				{ "2", "solmeno-editor-message", "OPEN_FILE" },
				{ "3", "solmeno-editor-message", "CLOSE_BUTTON" },
				{ "4", "solmeno-account-message", "LOGIN_BUTTON" },
				{ "5", "solmeno-account-message", "LOGOUT_BUTTON" },
				{ "6", "solmeno-editor", "HELP_BUTTON" } };
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + this.projectRoot.resolve("mapping.db"))) {
			// The whole schema script goes through a single executeUpdate call.
			conn.createStatement().executeUpdate(schema);
			PreparedStatement insert = conn.prepareStatement("INSERT INTO keyMappings (id, englishFileName, i18nKey) VALUES (?, ?, ?)");
			for (String[] row : rows) {
				insert.setInt(1, Integer.parseInt(row[0]));
				insert.setString(2, row[1]);
				insert.setString(3, row[2]);
				insert.executeUpdate();
			}
		}
	}

	@Test
	void mergesNewTranslationsIntoEachMarkedBundle() throws Exception {
		// An existing entry that no mapping names must survive the merge.
		this.write("src/main/i18n/solmeno-editor-message_es.properties", "EXIT_BUTTON=Salir\n");
		this.write("src/main/i18n/solmeno-account-message_fr.properties", "LOGOUT_BUTTON=Sortir\n");
		// Text before the first separator is ignored, CRLF endings are accepted, and only the
		// first '=' splits id from value, so 'Abrir = archivo' stays whole.
		this.write("translated/batch.txt", "1=header text, never parsed\r\n" + SEPARATOR + "\r\n# Spanish [solmeno-editor-message_es]\r\n"
				+ "2=Abrir = archivo\r\n1=Guardar\r\n" + SEPARATOR + "\r\n# French [solmeno-account-message_fr]\r\n4=Connexion\r\n");
		// The expected output has no CLOSE_BUTTON, so this .md file's section is not merged.
		this.write("translated/notes.md", SEPARATOR + "\n# [solmeno-editor-message_es]\n3=Cerrar\n");

		this.runTool();

		assertEquals(0, this.exitCode, this.stderr);
		// Output uses LF endings and alphabetical key order: EXIT, OPEN, SAVE.
		assertEquals("EXIT_BUTTON=Salir\nOPEN_FILE=Abrir = archivo\nSAVE_BUTTON=Guardar\n", this.read("src/main/i18n/solmeno-editor-message_es.properties"));
		assertEquals("LOGIN_BUTTON=Connexion\nLOGOUT_BUTTON=Sortir\n", this.read("src/main/i18n/solmeno-account-message_fr.properties"));
	}

	@Test
	void reportsKeysItCannotTakeAndLeavesUnchangedBundlesAlone() throws Exception {
		this.write("src/main/i18n/solmeno-editor-message_es.properties", "CLOSE_BUTTON=Cerrar ventana\n");
		String untouched = "# kept only if the file is not rewritten\nLOGOUT_BUTTON=Sortir\n";
		this.write("src/main/i18n/solmeno-account-message_fr.properties", untouched);
		// Of five editor lines only id 1 is taken. Id 3 collides with the existing CLOSE_BUTTON, 9
		// has no row, 4 maps to the account bundle and 6 to solmeno-editor, which gives the four
		// errors checked below.
		this.write("translated/batch.txt", SEPARATOR + "\n# [solmeno-editor-message_es]\n1=Guardar\n3=Cerrar\n9=Ayuda\n4=Entrar\n6=Menu\n"
				+ SEPARATOR + "\n# [solmeno-account-message_fr]\n5=Quitter\n");

		this.runTool();

		// Rejected keys are reported but do not fail the run.
		assertEquals(0, this.exitCode, this.stderr);
		assertEquals("CLOSE_BUTTON=Cerrar ventana\nSAVE_BUTTON=Guardar\n", this.read("src/main/i18n/solmeno-editor-message_es.properties"));
		// The only French line collides with LOGOUT_BUTTON, so nothing is added and the file,
		// comment included, stays byte for byte.
		assertEquals(untouched, this.read("src/main/i18n/solmeno-account-message_fr.properties"));
		assertTrue(this.stderr.contains("translation already exists in solmeno-editor-message_es for key CLOSE_BUTTON"), this.stderr);
		assertTrue(this.stderr.contains("key 9 with value 'Ayuda' does not exist in master"), this.stderr);
		assertTrue(this.stderr.contains("does not correspond to English master value retrieved from db (solmeno-account-message) for key id 4"), this.stderr);
		assertTrue(this.stderr.contains("does not correspond to English master value retrieved from db (solmeno-editor) for key id 6"), this.stderr);
		assertTrue(this.read("stdout.txt").contains("solmeno-editor-message_es.properties | errors: 4 |"), this.read("stdout.txt"));
		assertTrue(this.stderr.contains("translation already exists in solmeno-account-message_fr for key LOGOUT_BUTTON"), this.stderr);
	}

	@Test
	void stopsOnMarkerThatIsNotNameUnderscoreLanguage() throws Exception {
		// pt_BR adds a second underscore after the base name, which the marker check rejects.
		this.write("translated/batch.txt", SEPARATOR + "\n# [solmeno-editor-message_pt_BR]\n1=Salvar\n");

		this.runTool();

		assertNotEquals(0, this.exitCode);
		assertTrue(this.stderr.contains("expected language file name to be in format: name_XX"), this.stderr);
	}

	private void runTool() throws Exception {
		File err = this.projectRoot.resolve("stderr.txt").toFile();
		// Uses the same java binary and classpath as the test JVM, so the child loads the compiled
		// tool and the SQLite driver. Both arguments are relative to the directory set below.
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), MergeTranslatedTextFilesBackIntoResourceBundlesTask.class.getName(), "mapping.db", "translated");
		builder.directory(this.projectRoot.toFile());
		builder.redirectOutput(this.projectRoot.resolve("stdout.txt").toFile());
		builder.redirectError(err);
		// Blocks until the child exits, so stderr.txt is complete before it is read.
		this.exitCode = builder.start().waitFor();
		this.stderr = this.read("stderr.txt");
	}

	private void write(String path, String contents) throws Exception {
		// UTF-8 in both write and read so accented text compares exactly.
		Files.write(this.projectRoot.resolve(path), contents.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(this.projectRoot.resolve(path)), StandardCharsets.UTF_8);
	}
}
