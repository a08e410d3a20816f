/*
 * Runs a Swing window that updates an installed editor folder. It backs that folder up into a
 * sibling folder, downloads an update archive over HTTP into a temp folder, unzips and flattens
 * it, and copies the result over the editor folder. main builds the frame, runs updateFile on its
 * own thread, shows a result dialog, then calls finishUpdate to clean up and exits. The steps
 * share static state: filePath, set in the constructor; updateVersionFile, taken from args[0]; and
 * the volatile flags exitFlag and isUpdateCompleteFlag, which the window-closing handler sets on
 * the event thread while updateFile is running.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

import updater.FileUtil;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private JProgressBar pbar = null;

	private JLabel lblNotifier = null;

	/**
	 * Set by initURL; initConnection and downloadFile both open connections from it.
	 */
	private URL url;

	/**
	 * Configured by initConnection, but downloadFile reads its response from a separate connection
	 * opened from url.
	 */
	private HttpURLConnection http;

	public static String filePath = null;

	public static String uyapEditorFileName = "Uyap Kelime Islemci";
	/**
	 * Backup folder beside the editor folder. It exists from the backup copy in updateFile until
	 * finishUpdate deletes it, and the close handler uses its existence to decide whether to treat
	 * the close as a cancel.
	 */
	public static String uyapEditorFileNameOld = "Uyap Kelime Islemci_Eski";

	public static String fileDownloading = "Dosyalar indiriliyor...";
	public static String fileCopy = "Dosyalar Kopyalanıyor...";

	public static String updateComplete = "Güncelleme Başarıyla Tamamlandı." + "Editor tekrar başlatılabilir.";
	public static String updateFailure = "Güncellemede hata oluştu, "
			+ "editor eski versiyonu ile kullanıma devam edecektir.";

	public static String updateTitle = "Editor Güncelleme Ekranı";

	private static String connection_Error = "Bağlantı Hatası";
	private static String network_Error = "Güncelleme sırasında Internet bağlantısı kesildi, "
			+ "editor eski versiyonu ile kullanıma devam edecektir.";
	private static String updateCancel = "Güncelleme iptal edildi, " + "editor eski versiyonu ile kullanıma devam edecektir.";
	private static String connection_Success = "SUCCESS";

	/**
	 * Base name of the downloaded zip and of the folder it is expected to unpack into.
	 */
	public static String updateVersionFile = null;

	private static String serverAddress = "http://updates.example/editorUpdater";

	public static String entryName = "updater.jar";

	public static String tempFileName = "temp";

	/**
	 * Volatile because it is written on the main thread by updateFile and read by the close
	 * handler on the event thread.
	 */
	public static volatile boolean isUpdateCompleteFlag = false;

	public static final String OK = "Tamam";
	public static final String CANCEL = "Vazgeç";
	public static final String YES = "Evet";
	public static final String NO = "Hayır";

	/**
	 * Set once the window starts closing; updateFile checks it before each step and stops, and
	 * finishUpdate uses it to choose the restore branch.
	 */
	public static volatile boolean exitFlag = false;

	// The install directory is the part of the jar path before the editor folder name.
	private void initFilePath() {
		// The code-source URL goes through a URI so that escapes such as %20 are normally decoded;
		// the check below handles a path that still holds the encoded form.
		File f = new File(URI.create(MainFrame.class.getProtectionDomain().getCodeSource().getLocation().toString()));
		if (f.getAbsolutePath().contains("%")) {
			String[] parts = f.getAbsolutePath().split("Uyap%20Kelime%20Islemci");
			// If the editor folder name is not in the path, split returns the whole path, and
			// filePath becomes the jar path itself.
			filePath = parts[0];
		} else {
			String[] parts = f.getAbsolutePath().split("Uyap Kelime Islemci");
			filePath = parts[0];
		}

	}

	public MainFrame(String updateVersion) {
		super();
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		// Must run before anything reads filePath, including the close handler registered below.
		initFilePath();
		try {
			this.setIconImage(ImageIO.read(new File("images/ude.png")));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		setTitle(updateTitle);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				MainFrame frame = (MainFrame) e.getSource();
				// Set first so that updateFile stops at its next check and finishUpdate takes the
				// branch that restores the backup.
				exitFlag = true;
				if (new File(filePath + uyapEditorFileNameOld).exists()) {
					lblNotifier.setText(updateCancel);
					isUpdateCompleteFlag = false;
					frame.pbar.setIndeterminate(false);
					frame.pbar.setMaximum(100);
					frame.pbar.setValue(100);
					frame.pbar.repaint();
					frame.pbar.revalidate();
					final JOptionPane pane = new JOptionPane(updateCancel, JOptionPane.PLAIN_MESSAGE);
					final JDialog dialog = pane.createDialog(null);
					dialog.setTitle(updateTitle);
					try {
						dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
					} catch (IOException e1) {
					}
					final int dialogWidth = dialog.getWidth();
					final int dialogHeight = dialog.getHeight();

					// Centres the dialog on the frame; with the frame at x=100 and width 412, and
					// a dialog 200 wide, x = 100 + 206 - 100 = 206.
					dialog.setLocation((frame.getLocation().x + frame.getWidth() / 2) - dialogWidth / 2,
							(frame.getLocation().y + frame.getHeight() / 2) - dialogHeight / 2);

					dialog.setVisible(true);
					dialog.dispose();
					// With exitFlag set, this copies the backup back over the editor folder before
					// the process exits.
					finishUpdate();
					System.exit(0);
				} else {
					// Without a backup folder there is nothing to restore, so only a finished
					// update gets a message.
					if (isUpdateCompleteFlag) {
						final JOptionPane pane = new JOptionPane(updateComplete, JOptionPane.PLAIN_MESSAGE);
						final JDialog dialog = pane.createDialog(null);
						dialog.setTitle(updateTitle);
						try {
							dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
						} catch (IOException e1) {
						}
						final int dialogWidth = dialog.getWidth();
						final int dialogHeight = dialog.getHeight();

						dialog.setLocation((frame.getLocation().x + frame.getWidth() / 2) - dialogWidth / 2,
								(frame.getLocation().y + frame.getHeight() / 2) - dialogHeight / 2);

						dialog.setVisible(true);
						dialog.dispose();
					}
					finishUpdate();
					System.exit(0);
				}
			}
		});

		final JPanel upPanel = new JPanel();
		// One growing column and three growing rows, holding the version label, the status label
		// and the progress bar.
		upPanel.setLayout(new MigLayout("", "[grow,fill]", "[grow,fill][grow,fill][grow,fill]"));

		final JLabel labelUpdateInfo = new JLabel("Editor güncel versiyonu : " + updateVersion);
		upPanel.add(labelUpdateInfo, "cell 0 0");

		lblNotifier = new JLabel(fileDownloading);
		lblNotifier.setHorizontalAlignment(SwingConstants.LEFT);
		upPanel.add(lblNotifier, "cell 0 1");
		pbar = new JProgressBar();

		pbar.setForeground(new Color(102, 204, 51));
		pbar.setIndeterminate(true);

		upPanel.add(pbar, "cell 0 2");
		getContentPane().add(upPanel);
		setSize(new Dimension(412, 146));
		setLocationRelativeTo(null);
		setVisible(true);
		setResizable(false);

		// Assigned after the frame is shown, but before main can call updateFile, which builds the
		// zip path from it.
		updateVersionFile = updateVersion;
	}

	public static void main(String[] args) {
		// Set before any JOptionPane is created so that every dialog uses these button labels.
		UIManager.put("OptionPane.yesButtonText", YES);
		UIManager.put("OptionPane.noButtonText", NO);
		UIManager.put("OptionPane.cancelButtonText", CANCEL);
		UIManager.put("OptionPane.okButtonText", OK);

		// Needs a version argument; with no arguments, args[0] throws before any window is shown.
		MainFrame frame = new MainFrame(args[0]);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

		isUpdateCompleteFlag = false;
		// Runs on the main thread, so this call blocks while the event thread keeps the window and
		// its close handler responsive. main ignores the return value and reads
		// isUpdateCompleteFlag instead.
		if (!exitFlag)
			updateFile(frame);
		if (isUpdateCompleteFlag && !exitFlag) {
			final JOptionPane pane = new JOptionPane(updateComplete, JOptionPane.PLAIN_MESSAGE);
			final JDialog dialog = pane.createDialog(null);
			dialog.setTitle(updateTitle);
			try {
				dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
			} catch (IOException e) {
			}
			final int dialogWidth = dialog.getWidth();
			final int dialogHeight = dialog.getHeight();

			dialog.setLocation((frame.getLocation().x + frame.getWidth() / 2) - dialogWidth / 2,
					(frame.getLocation().y + frame.getHeight() / 2) - dialogHeight / 2);

			dialog.setVisible(true);
			dialog.dispose();
		} else if (!exitFlag) {

			// updateFailure may have been replaced with the network message by updateFile.
			final JOptionPane pane = new JOptionPane(updateFailure, JOptionPane.PLAIN_MESSAGE);
			final JDialog dialog = pane.createDialog(null);
			dialog.setTitle(updateTitle);
			try {
				dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
			} catch (IOException e) {
			}
			final int dialogWidth = dialog.getWidth();
			final int dialogHeight = dialog.getHeight();

			dialog.setLocation((frame.getLocation().x + frame.getWidth() / 2) - dialogWidth / 2,
					(frame.getLocation().y + frame.getHeight() / 2) - dialogHeight / 2);

			dialog.setVisible(true);
			dialog.dispose();

		}
		// When exitFlag is set, the close handler has already taken over cleanup and exit.
		if (!exitFlag) {
			finishUpdate();
			System.exit(0);
		}
	}

	/**
	 * Synchronized on the class, like the final copy in updateFile, so restoring the backup and
	 * copying the new files never overlap. The first and last branches restore the backup and
	 * delete it only when the copy reports success; the middle branch, for a finished update,
	 * discards the backup. Every branch removes temp. IOExceptions are ignored so that the second
	 * cleanup still runs.
	 */
	private static synchronized void finishUpdate() {
		if (exitFlag) {
			try {
				if (new File(filePath + uyapEditorFileNameOld).exists()
						&& FileUtil.copyFiles(filePath + uyapEditorFileNameOld, filePath + uyapEditorFileName))
					FileUtils.deleteDirectory(new File(filePath + uyapEditorFileNameOld));
			} catch (IOException ex) {
			}
			try {
				if (new File(filePath + tempFileName).exists())
					FileUtils.deleteDirectory(new File(filePath + tempFileName));
			} catch (IOException ex) {
			}
		} else if (isUpdateCompleteFlag) {
			try {
				if (new File(filePath + uyapEditorFileNameOld).exists())
					FileUtils.deleteDirectory(new File(filePath + uyapEditorFileNameOld));
			} catch (IOException ex) {
			}
			try {
				if (new File(filePath + tempFileName).exists())
					FileUtils.deleteDirectory(new File(filePath + tempFileName));
			} catch (IOException ex) {
			}
		} else {
			try {
				if (new File(filePath + uyapEditorFileNameOld).exists()
						&& FileUtil.copyFiles(filePath + uyapEditorFileNameOld, filePath + uyapEditorFileName))
					FileUtils.deleteDirectory(new File(filePath + uyapEditorFileNameOld));
			} catch (IOException ex) {
			}
			try {
				if (new File(filePath + tempFileName).exists())
					FileUtils.deleteDirectory(new File(filePath + tempFileName));
			} catch (IOException ex) {
			}
		}

	}

	/**
	 * Uses frame.url, so initURL must have succeeded first. It returns false only if opening the
	 * connection fails.
	 */
	private static boolean initConnection(MainFrame frame) {
		try {
			frame.http = (HttpURLConnection) frame.url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		frame.http.setConnectTimeout(10000);
		frame.http.setUseCaches(false);
		frame.http.setDoOutput(true);
		frame.http.setDoInput(true);
		return true;
	}

	private static boolean initURL(MainFrame frame) {
		try {
			frame.url = new URL(serverAddress);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reports its result as one of three status strings, which callers compare with
	 * connection_Success. It saves the file only on HTTP 200 with a Content-Disposition header;
	 * any other response returns connection_Error. I/O errors before the download propagate as
	 * exceptions.
	 */
	private static String downloadFile(String saveDir, MainFrame frame) throws IOException {
		if (!initURL(frame)) {
			System.err.println("Exception occured initialization of URL...");
			return connection_Error;
		}
		if (!initConnection(frame)) {
			System.err.println("Exception occured initialization of connection...");
			return connection_Error;
		}

		HttpURLConnection httpConn = (HttpURLConnection) frame.url.openConnection();
		int responseCode = httpConn.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK) {

			String fileName = "";
			String disposition = httpConn.getHeaderField("Content-Disposition");
			String contentType = httpConn.getContentType();
			int contentLength = httpConn.getContentLength();

			if (disposition != null) {
				int index = disposition.indexOf("filename=");
				if (index > 0) {
					// Skips the nine characters of filename= plus the opening quote, and drops the
					// final character; for example, attachment; filename="1.2.zip" gives 1.2.zip.
					// When the parameter is missing or at index 0, fileName stays empty.
					fileName = disposition.substring(index + 10, disposition.length() - 1);
				}
				System.out.println("Content-Type = " + contentType);
				System.out.println("Content-Disposition = " + disposition);
				System.out.println("Content-Length = " + contentLength);
				System.out.println("fileName = " + fileName);

				String saveFilePath = saveDir + File.separator + fileName;

				try {
					// Requests the URL again with 10-second connect and read timeouts. Any failure
					// during this download becomes network_Error rather than an exception.
					FileUtils.copyURLToFile(frame.url, new File(saveFilePath), 10000, 10000);
				} catch (Exception ex) {
					httpConn.disconnect();
					return network_Error;
				}
				System.out.println("File downloaded");
				httpConn.disconnect();
				return connection_Success;
			}
			httpConn.disconnect();
			return connection_Error;
		} else {
			System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			httpConn.disconnect();
			return connection_Error;
		}
	}

	/**
	 * Returns true only when every step completes and no close has occurred. Exceptions from the
	 * backup, download, unzip or copy steps end in the catch block at the bottom, which shows
	 * failure.
	 */
	private static boolean updateFile(MainFrame frame) {

		try {

			// Stale temp and backup folders are removed first, so the backup copy below starts
			// from an empty target.
			try {
				if (new File(filePath + tempFileName).exists())
					FileUtils.deleteDirectory(new File(filePath + tempFileName));
			} catch (IOException ex) {
			}
			try {
				if (new File(filePath + uyapEditorFileNameOld).exists())
					FileUtils.deleteDirectory(new File(filePath + uyapEditorFileNameOld));
			} catch (IOException ex) {
			}

			FileUtils.copyDirectory(new File(filePath + uyapEditorFileName), new File(filePath + uyapEditorFileNameOld));

			String connectionMessage = downloadFile(filePath + tempFileName, frame);

			if (connectionMessage.equals(connection_Success) && !exitFlag) {
				frame.lblNotifier.setText(fileCopy);
				frame.lblNotifier.revalidate();
				frame.lblNotifier.repaint();
				// The archive is expected at temp/<updateVersionFile>.zip, the name downloadFile
				// saves it under when the server's filename matches.
				if (FileUtil.unZipIt(filePath + tempFileName + File.separator + updateVersionFile + ".zip",
						filePath + tempFileName) && !exitFlag) {
					frame.lblNotifier.setText(fileCopy);
					frame.lblNotifier.revalidate();
					frame.lblNotifier.repaint();
					if (new File(filePath + tempFileName + File.separator + updateVersionFile + ".zip").isDirectory()
							&& !exitFlag) {
						FileUtils.deleteDirectory(
								new File(filePath + tempFileName + File.separator + updateVersionFile + ".zip"));
					} else if (!exitFlag) {
						new File(filePath + tempFileName + File.separator + updateVersionFile + ".zip").delete();
					}

					if (!exitFlag) {
						// Moves the contents of temp/<version> up into temp and then removes that
						// subfolder; for example, temp/1.2/bin becomes temp/bin, so temp holds
						// only the files to install.
						FileUtils.copyDirectory(
								new File(filePath + tempFileName + File.separator + updateVersionFile),
								new File(filePath + tempFileName));
					}
					if (!exitFlag) {
						FileUtils.deleteDirectory(
								new File(filePath + tempFileName + File.separator + updateVersionFile));
					}

					if (!exitFlag) {
						boolean result;
						synchronized (MainFrame.class) {
							// exitFlag is checked again inside the lock, because a close may have
							// happened while this thread waited for finishUpdate to release it.
							result = !exitFlag && FileUtil.copyFiles(new File(filePath + tempFileName).getAbsolutePath(),
									new File(filePath + uyapEditorFileName).getAbsolutePath());
						}

						// Leaves isUpdateCompleteFlag false, so main shows the failure dialog and
						// finishUpdate restores the backup.
						if (!result) {
							return false;
						}
						try {
							if (new File(filePath + tempFileName).exists())
								FileUtils.deleteDirectory(new File(filePath + tempFileName));
						} catch (IOException ex) {
						}
					}
				} else {
					return false;
				}

				if (!exitFlag) {
					frame.lblNotifier.setText(updateComplete);
					frame.lblNotifier.revalidate();
					frame.lblNotifier.repaint();
					frame.pbar.setIndeterminate(false);
					frame.pbar.setMaximum(100);
					frame.pbar.setValue(100);
					frame.pbar.repaint();
					frame.pbar.revalidate();
					isUpdateCompleteFlag = true;
				}

			} else {
				// Overwrites the static message, so main's failure dialog reports the lost
				// connection.
				updateFailure = network_Error;
				isUpdateCompleteFlag = false;
			}

		} catch (Exception ex) {
			frame.lblNotifier.setText(updateFailure);
			frame.lblNotifier.revalidate();
			frame.lblNotifier.repaint();
			frame.pbar.setIndeterminate(false);
			frame.pbar.setMaximum(100);
			frame.pbar.setValue(100);
			frame.pbar.repaint();
			frame.pbar.revalidate();
			isUpdateCompleteFlag = false;
		}

		return isUpdateCompleteFlag;
	}
}
