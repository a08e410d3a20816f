/*
 * Exercises MainFrame's update flow end to end against a temporary install folder whose editor
 * folder holds app.txt "old" and settings.txt "mine". Tests that download start
 * stubs/UpdateServer.java as a child process and route HTTP through it by setting the proxy
 * properties to its port. The private static methods updateFile and finishUpdate are reached by
 * reflection through call. MainFrame's static flags and filePath are shared by all tests, so
 * openFrame resets them before each test and close clears the proxy properties and stops any
 * server.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updater.FileUtilTest;

class MainFrameTest {

	private static final String VERSION = "2.0";

	/**
	 * The launcher of the running JVM, so child processes use the same runtime.
	 */
	private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	@TempDir
	Path install;

	private Path editor;

	private MainFrame frame;

	private Process server;

	@BeforeEach
	void openFrame() throws IOException {
		// Static flags outlive a test; without this reset, a cancel set by an earlier test would
		// leak into the next one.
		MainFrame.exitFlag = false;
		MainFrame.isUpdateCompleteFlag = false;
		frame = new MainFrame(VERSION);
		// Set after construction, with a trailing separator; the tests then expect the editor,
		// backup and temp folders directly under install.
		MainFrame.filePath = install.toString() + File.separator;
		editor = Files.createDirectories(install.resolve(MainFrame.uyapEditorFileName));
		Files.writeString(editor.resolve("app.txt"), "old");
		Files.writeString(editor.resolve("settings.txt"), "mine");
	}

	@AfterEach
	void close() {
		frame.dispose();
		if (server != null)
			server.destroy();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	void startOpensTheWindowWithTheNewVersion() {
		// Assumes the version label is the first child of the first panel; a layout change breaks
		// this cast.
		JLabel versionLabel = (JLabel) ((JPanel) frame.getContentPane().getComponent(0)).getComponent(0);
		assertTrue(frame.isShowing());
		assertEquals(MainFrame.updateTitle, frame.getTitle());
		assertEquals("Editor güncel versiyonu : " + VERSION, versionLabel.getText());
	}

	@Test
	void updateInstallsThePackageFromTheServer() throws Exception {
		// Entries sit under a folder named after the version, so 2.0.zip holds 2.0/app.txt and
		// 2.0/lib/added.txt.
		serve(FileUtilTest.zip(Files.createTempDirectory("pkg").resolve(VERSION + ".zip"),
				VERSION + "/app.txt", "new", VERSION + "/lib/added.txt", "added"));

		assertEquals(true, call("updateFile", frame));
		assertEquals("new", Files.readString(editor.resolve("app.txt")));
		assertEquals("added", Files.readString(editor.resolve("lib/added.txt")));
		// settings.txt is not in the package, so a copy that replaced the whole folder would lose
		// it.
		assertEquals("mine", Files.readString(editor.resolve("settings.txt")));
		assertFalse(Files.exists(install.resolve(MainFrame.tempFileName)));

		// As the program runs: from its own folder, under a path with a space.
		Path spaced = Files.createDirectories(install.resolve("Program Files/" + MainFrame.uyapEditorFileName));
		// Copies the compiled classes into "Program Files/<editor folder>" so that a separate JVM
		// runs MainFrame from a path containing a space.
		FileUtils.copyDirectory(new File(MainFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				spaced.toFile());
		// The child gets the proxy port that serve set in this JVM, so it downloads from the same
		// server.
		Process updater = new ProcessBuilder(JAVA,
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + System.getProperty("http.proxyPort"), "-cp",
				spaced + File.pathSeparator + System.getProperty("java.class.path"), "gui.MainFrame", VERSION).start();
		// Polls up to 100 times at 200 ms, about 20 s, until added.txt exists and the temp folder
		// beside the editor folder is gone.
		for (int i = 0; i < 100 && !(Files.exists(spaced.resolve("lib/added.txt"))
				&& !Files.exists(spaced.resolveSibling(MainFrame.tempFileName))); i++)
			Thread.sleep(200);
		updater.destroy();
		assertEquals("new", Files.readString(spaced.resolve("app.txt")));
	}

	@Test
	void failedDownloadsLeaveTheEditorAsItWas() throws Exception {
		// Port 0 picks a free port; closing the socket leaves nothing listening there, so the
		// download is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			proxy(free.getLocalPort());
		}
		assertEquals(false, call("updateFile", frame));

		Path pkgDir = Files.createTempDirectory("pkg");
		// The zip file has not been written yet, so the server answers 404.
		serve(pkgDir.resolve(VERSION + ".zip"));
		assertEquals(false, call("updateFile", frame));
		server.destroy();

		// The same path now holds plain text, so the download succeeds but unzipping fails.
		serve(Files.writeString(pkgDir.resolve(VERSION + ".zip"), "not a zip"));
		assertEquals(false, call("updateFile", frame));

		assertEquals("old", Files.readString(editor.resolve("app.txt")));
	}

	@Test
	void cancelAndFailureRestoreTheBackupAndRemoveTemp() throws Exception {
		// Runs the same setup once with exitFlag true and once with it false, and expects the same
		// restore in both cases.
		for (boolean cancelled : new boolean[] { true, false }) {
			Files.writeString(Files.createDirectories(install.resolve(MainFrame.uyapEditorFileNameOld)).resolve("app.txt"),
					"old");
			Files.writeString(editor.resolve("app.txt"), "half updated");
			Files.createDirectories(install.resolve(MainFrame.tempFileName + "/" + VERSION));
			MainFrame.exitFlag = cancelled;

			call("finishUpdate");
			assertFalse(Files.exists(install.resolve(MainFrame.uyapEditorFileNameOld)));
			assertFalse(Files.exists(install.resolve(MainFrame.tempFileName)));
			assertEquals("old", Files.readString(editor.resolve("app.txt")));
		}
	}

	@Test
	void updateDoesNotCopyOverTheEditorWhileACancelRollsBack() throws Exception {
		serve(FileUtilTest.zip(Files.createTempDirectory("pkg").resolve(VERSION + ".zip"), VERSION + "/app.txt", "new"));
		Thread update = new Thread(() -> assertDoesNotThrow(() -> call("updateFile", frame)));
		// Holds MainFrame's class lock for 2 s while the update runs, and sets exitFlag before
		// releasing it; the test expects the copy over the editor to wait for this lock and then
		// be skipped.
		synchronized (MainFrame.class) {
			update.start();
			Thread.sleep(2000);
			MainFrame.exitFlag = true;
		}
		update.join();
		assertEquals("old", Files.readString(editor.resolve("app.txt")));
	}

	// Starts the update server stand-in on a free port and points the proxy settings at it.
	private void serve(Path zip) throws IOException {
		server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", "0", zip.toString()).start();
		// The server prints one line ending in its port, which is the text after the last space.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		proxy(Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1)));
	}

	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Invokes the first declared method with that name and a null receiver, so the target must be
	 * static; if no method has that name, it throws NoSuchMethodException.
	 */
	private static Object call(String name, Object... args) throws Exception {
		for (Method method : MainFrame.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
