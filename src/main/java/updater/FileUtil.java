package updater;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class FileUtil {

	// Unpacks every folder and file of the zip into the output folder; false when the zip can't be read.
	public static boolean unZipIt(String zipFile, String outputFolder) {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File newFile = new File(outputFolder, entry.getName());
				if (entry.isDirectory()) {
					newFile.mkdirs();
				} else {
					FileUtils.copyInputStreamToFile(zip.getInputStream(entry), newFile);
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// Copies the source folder over the destination: files there are overwritten, the others kept.
	public static boolean copyFiles(String srcDir, String destDir) {
		try {
			FileUtils.copyDirectory(new File(srcDir), new File(destDir));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
