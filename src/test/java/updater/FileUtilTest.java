/*
 * Checks FileUtil's unzip and copy helpers against a temporary folder. It also provides zip, which
 * builds package archives from name and content pairs for these tests and for MainFrameTest.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileUtilTest {

	@TempDir
	Path dir;

	// Writes a zip holding the given entries: name, content, name, content, ...
	public static Path zip(Path file, String... entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
			// Arguments go in pairs, so "2.0/app.txt", "new" makes one entry; an odd count fails
			// on entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				// Only file entries are written, never folder entries, so unZipIt must create the
				// parent folders of a nested file itself.
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes());
			}
		}
		return file;
	}

	@Test
	void unZipItUnpacksNestedFoldersAndRefusesUnreadableZips() throws IOException {
		// The deep entry checks that unZipIt creates 2.0/lib/deep even though the archive has no
		// entry for it.
		Path zip = zip(dir.resolve("2.0.zip"), "2.0/app.txt", "new", "2.0/lib/deep/x.txt", "x");
		Path out = dir.resolve("out");

		assertTrue(FileUtil.unZipIt(zip.toString(), out.toString()));
		assertEquals("new", Files.readString(out.resolve("2.0/app.txt")));
		assertEquals("x", Files.readString(out.resolve("2.0/lib/deep/x.txt")));

		// A missing file and a non-zip file must both give false rather than throw.
		assertFalse(FileUtil.unZipIt(dir.resolve("missing.zip").toString(), out.toString()));
		Files.writeString(dir.resolve("bad.zip"), "not a zip");
		assertFalse(FileUtil.unZipIt(dir.resolve("bad.zip").toString(), out.toString()));
	}

	@Test
	void copyFilesOverwritesNestedFilesAndKeepsTheOthers() throws IOException {
		Path src = Files.createDirectories(dir.resolve("src/lib"));
		Path dest = Files.createDirectories(dir.resolve("dest/lib"));
		Files.writeString(src.resolve("a.txt"), "new");
		Files.writeString(dest.resolve("a.txt"), "old");
		// keep.txt exists only in the destination, so it shows that copyFiles merges into the
		// folder instead of replacing it.
		Files.writeString(dest.resolve("keep.txt"), "keep");

		assertTrue(FileUtil.copyFiles(dir.resolve("src").toString(), dir.resolve("dest").toString()));
		assertEquals("new", Files.readString(dest.resolve("a.txt")));
		assertEquals("keep", Files.readString(dest.resolve("keep.txt")));
	}
}
