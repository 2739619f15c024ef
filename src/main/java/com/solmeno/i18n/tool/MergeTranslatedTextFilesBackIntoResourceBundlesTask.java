/*
 * Merges translated text files back into per-language .properties bundles. Every *.txt file in the
 * input directory is read whole, cut into blocks on a long run of '#' characters, and the text
 * before the first run is skipped. Inside a block, a marker line picks a target language file,
 * which is loaded into a map; each "id=value" line is resolved through the SQLite mapping DB to an
 * English file name and key, checked against the target, and added only if the key is absent. A
 * target's map is written back sorted when the next marker or the block end arrives, but only if
 * something was added.
 */
package com.solmeno.i18n.tool;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class MergeTranslatedTextFilesBackIntoResourceBundlesTask {
	/**
	 * Path to the SQLite file, appended to a "jdbc:sqlite:" URL on every id lookup.
	 */
	private String keyMappingDb;
	/**
	 * Directory scanned, non-recursively, for *.txt input files.
	 */
	private String translatedTextFilePath;

	public static void main(String[] args) {
		// args[0] is the DB path and args[1] the input directory; fewer arguments throw
		// ArrayIndexOutOfBoundsException.
		MergeTranslatedTextFilesBackIntoResourceBundlesTask task = new MergeTranslatedTextFilesBackIntoResourceBundlesTask(args[0], args[1]);
		task.execute();
	}
	
	public MergeTranslatedTextFilesBackIntoResourceBundlesTask(String keyMappingDb, String translatedTextFilePath) {
		this.keyMappingDb = keyMappingDb;
		this.translatedTextFilePath = translatedTextFilePath;
	}
	
	private void execute() {
		System.out.println("Executing " + MergeTranslatedTextFilesBackIntoResourceBundlesTask.class.getName());
		System.out.println("Key mapping SQLite DB: " + keyMappingDb);
		System.out.println("Translated text file input path: " + translatedTextFilePath);

		try {
			File dir = new File(translatedTextFilePath);
			FileFilter fileFilter = new WildcardFileFilter("*.txt");
			// listFiles returns null when the path is not a readable directory, and the loop then
			// throws NullPointerException; file order is whatever the file system gives.
			File[] files = dir.listFiles(fileFilter);
			for (File file : files) {
				this.appendFromInput(file.getPath());
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void appendFromInput(String inputFileName) throws IOException, SQLException {
		System.out.println(String.format("Working on %s", inputFileName));

		String fileContents = this.readEntireFile(inputFileName);
		String[] blocks = fileContents.split("###################");
		for (int i = 0; i < blocks.length; i++) {
			if (i == 0) {
				continue;  // Skip the first block
			}
			// Splits on "\n" only, so CRLF input keeps "\r" at line ends; the trim when writing
			// removes it from values.
			String[] lines = blocks[i].split("\n");
			
			String masterFileName = null;
			String targetFileName = null;
			String targetFileNameFull = null;
			HashMap<String, String> targetFileTranslations = null;
			int addedCount = 0;
			int errorCount = 0;
			// A line with '#' followed by a bracketed name starts a new target file. The first
			// bracketed text is the language file name, e.g. "solmeno-editor-message_es".
			Pattern fileNameMarker = Pattern.compile("#.*\\[(.*?)\\]");
			for (String line : lines) {
				Matcher m = fileNameMarker.matcher(line);
				if (m.find()) {
					// If this isn't the first time through, then write out contents to the target file
					if (targetFileName != null) {
						// Flushes the previous target before switching, since its map is replaced
						// below and its additions would otherwise be lost.
						this.writeI18NKeysToFile(targetFileTranslations, new File(targetFileNameFull), addedCount, errorCount);
					}
					
					// Load a new destination file
					targetFileName = m.group(1);
					masterFileName = this.extrapolateMasterFileNameFromLanguageFile(targetFileName);
					targetFileNameFull = this.fullPathOfLanguageFile(targetFileName);
					// Starts from the target's existing entries, so the rewrite keeps them and
					// adds the new ones.
					targetFileTranslations = this.fetchI18NKeyValueMap(new File(targetFileNameFull));
					System.out.println(String.format("Pushing translations to %s, verifying keys against %s", targetFileName, masterFileName));
					addedCount = 0;
					errorCount = 0;
				} else {
					// Lines without '=' (blank or free text) are ignored.
					int equalLocation = line.indexOf("=");
					if (equalLocation != -1) {
						// Text before the first '=' must be a bare integer: "42=Hola" gives id 42
						// and value "Hola", while " 42=Hola" or "abc=x" throws
						// NumberFormatException and ends the run.
						Integer intKey = Integer.parseInt(line.substring(0, equalLocation));
						// The value may itself contain '=' because only the first one separates.
						String newTranslatedValue = line.substring(equalLocation + 1, line.length());
						
						Pair<String, String> englishFileNameAndI18nKey = this.lookupStringKeyValueFromMappingDb(intKey);
						String englishFileName = englishFileNameAndI18nKey.getLeft();
						String stringKey = englishFileNameAndI18nKey.getRight();

						// A null key means the DB had no row for this id.
						if (stringKey != null) {
							// The string key was found in the mapping db for this id
							if (!masterFileName.equals(englishFileName)) {
								System.err.println(String.format("ERROR: target file (%s) does not correspond to English master value retrieved from db (%s) for key id %d", targetFileName, englishFileName, intKey));
								errorCount++;
							} else {
								// Existing translations are never overwritten; a second value for
								// the same key is reported and counted as an error.
								String valueInTarget = targetFileTranslations.get(stringKey);
								if (valueInTarget == null) {
									// Put the translated string into the target file
									targetFileTranslations.put(stringKey, newTranslatedValue);
									addedCount++;
								} else {
									System.err.println(String.format("ERROR: translation already exists in %s for key %s | existing value: '%s' | newly translated value '%s'", targetFileName, stringKey, valueInTarget, newTranslatedValue));
									errorCount++;
								}
							}
						} else {
							System.err.println(String.format("ERROR: key %s with value '%s' does not exist in master", intKey, newTranslatedValue));
							errorCount++;
						}
					}
				}
			}
			// Write out translated values for the last file
			this.writeI18NKeysToFile(targetFileTranslations, new File(targetFileNameFull), addedCount, errorCount);
		}
	}

	/**
	 *  Returns a pair where the left value is an English file name like "solmeno-account-message" 
	 *  and the right value is the string to the left of the equals sign, e.g. "NULL_VALUE".
	 */  
	private Pair<String, String> lookupStringKeyValueFromMappingDb(Integer keyInt) throws SQLException {
		final String SELECT = "SELECT englishFileName, i18nKey FROM keyMappings WHERE id = ?;";

		Connection conn = null;
		String englishFileName = null;
		String i18nKey = null;
		PreparedStatement getKey = null;
		try {
			// Loads the SQLite JDBC driver class so DriverManager can resolve the URL.
			Class.forName("org.sqlite.JDBC");
			// A fresh connection is opened and closed for every id looked up.
			conn = DriverManager.getConnection("jdbc:sqlite:" + keyMappingDb);
			conn.setAutoCommit(false);
			getKey = conn.prepareStatement(SELECT);
			getKey.setInt(1, keyInt);

			// Find the matching value
			getKey.executeQuery();
			ResultSet resultSet = getKey.executeQuery();
			// Only the first matching row is used.
			if (resultSet.next()) {
				englishFileName = resultSet.getString(1);
				i18nKey = resultSet.getString(2);
			} else {
				System.err.println(String.format("ERROR: no matching value found in %s mapping db for id %d", keyMappingDb, keyInt));
			}

			getKey.close();
			conn.close();
			// Both sides of the pair are null when no row matched.
			return new ImmutablePair<String, String>(englishFileName, i18nKey);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			if (getKey != null) {
				getKey.close();
			}
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		}
	}
	
	/**
	 * Maps each lowercased key to its original spelling. StringUtils.split drops empty tokens, so
	 * "KEY=" yields one token and is skipped.
	 */
	private HashMap<String, String> fetchCaseInsensitiveI18NFileKeyMap(File file) {
		HashMap<String, String> caseInsensitiveKeyMap = new HashMap<>();
		LineIterator iterator;
		try {
			iterator = FileUtils.lineIterator(file);
			while (iterator.hasNext()) {
				String line = iterator.nextLine();
				String[] splitLine = StringUtils.split(line, "=");
				if (splitLine.length >= 2) {
					caseInsensitiveKeyMap.put(splitLine[0].toLowerCase(), splitLine[0]);
				}
			}
			iterator.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return caseInsensitiveKeyMap;
	}
	
	/**
	 * The limit of 2 keeps later '=' inside the value. Empty tokens are dropped, so "KEY=" has no
	 * value and is not loaded; such lines, and lines without '=', do not survive the rewrite.
	 */
	private HashMap<String, String> fetchI18NKeyValueMap(File file) {
		HashMap<String, String> keyValueMap = new HashMap<>();
		LineIterator iterator;
		try {
			iterator = FileUtils.lineIterator(file);
			while (iterator.hasNext()) {
				String line = iterator.nextLine();
				String[] splitLine = StringUtils.split(line, "=", 2);
				if (splitLine.length == 2) {
					keyValueMap.put(splitLine[0], splitLine[1]);
				}
			}
			iterator.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return keyValueMap;
	}
	
	private void writeI18NKeysToFile(HashMap<String, String> translations, File file, int added, int errors) {
		// With no additions the file is left untouched, even if errors occurred.
		if (added < 1) {
			return;
		}
		System.out.println(String.format("Added %d new translations to %s | errors: %d | total in file: %d", added, file.getName(), errors, translations.size()));

		List<String> lines = new ArrayList<String>();
		Object[] keys = translations.keySet().toArray();
		// Keys are sorted in natural String order, so uppercase sorts before lowercase and the
		// original line order is not kept.
		Arrays.sort(keys);
		for (Object key : keys) {
			String value = translations.get(key);
			if (value != null) {
				// Keys and values are trimmed, so "a = b" read as key "a " is written as "a=b".
				lines.add(String.format("%s=%s", key.toString().trim(), value.trim()));
			}
		}
		
		try {
			// Writes with the platform default encoding and line separator.
			FileUtils.writeLines(file, lines);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private String extrapolateMasterFileNameFromLanguageFile(String languageFileName) {
		// The name must contain exactly one underscore. "solmeno-editor-message_es" gives
		// "solmeno-editor-message", while "name_pt_BR" throws.
		String[] splitFileName = languageFileName.split("_");
		if (splitFileName.length != 2) {
			throw new RuntimeException(String.format("expected language file name to be in format: name_XX | example: solmeno-editor-message_es | actual: %s", languageFileName));
		}
		// Use the first part of the language file name
		return splitFileName[0];
	}
	
	private String fullPathOfLanguageFile(String languageFileName) {
		// Relative path, resolved against the working directory: "solmeno-editor-message_es"
		// becomes "src/main/i18n/solmeno-editor-message_es.properties".
		return "src/main/i18n/" + languageFileName + ".properties";
	}
	
	private String readEntireFile(String filename) throws IOException {
		// FileReader decodes with the platform default charset.
		FileReader in = new FileReader(filename);
		StringBuilder contents = new StringBuilder();
		char[] buffer = new char[4096];
		int read = 0;
		do {
			// The first pass appends nothing because read starts at 0; the loop ends when read
			// returns -1.
			contents.append(buffer, 0, read);
			read = in.read(buffer);
		} while (read >= 0);
		in.close();

		return contents.toString();
	}
}
