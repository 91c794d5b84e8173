/*
 * Runs Encrypt.main end to end in a cleared game folder and checks both the dialogs it shows and
 * the archive it writes. run answers each dialog from a background thread that polls the open
 * windows and records what it sees. read decodes the written archive with a rolling 32-bit key
 * that step advances. The tests compare the decoded names and contents with the files makeGame
 * wrote.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs in Surefire's working directory target/game, which each test fills as a game's folder.
class EncryptTest {
	static final String CHOICE = "RPG Maker XP/VX Encrypter: Choose encryption type: [XP, VX, Cancel]";

	@BeforeEach
	void clean() {
		for (String name : new String[] { "Data", "Graphics", "Game.rgssad", "Game.rgss2a" }) {
			delete(new File(name));
		}
	}

	/**
	 * Deletes depth-first, because a directory must be emptied before it can be deleted; listFiles
	 * returns null for a plain or missing file, which ends the recursion.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	// Starts the program and answers each dialog it shows, as a user would: by the next label's button,
	// or by closing the dialog when no label is left. Returns "title: message [options]" of each dialog.
	static List<String> run(String... labels) {
		// A synchronized Vector, since the user thread adds to this list while the test thread
		// reads it after main returns.
		List<String> seen = new Vector<>();
		Thread user = new Thread(() -> {
			try {
				while (true) {
					for (Window window : Window.getWindows()) {
						if (window.isShowing() && window instanceof JDialog) {
							JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
							seen.add(((JDialog) window).getTitle() + ": " + pane.getMessage()
									+ (pane.getOptions() == null ? "" : " " + Arrays.toString(pane.getOptions())));
							// The label at seen.size() - 1 belongs to the dialog just recorded:
							// with run("XP", "OK") the first dialog gets XP and the second OK. A
							// third dialog, or a missing label, gets no button, so the dialog is
							// closed instead.
							JButton button = seen.size() > labels.length ? null : find(pane, labels[seen.size() - 1]);
							SwingUtilities.invokeAndWait(button != null ? button::doClick
									: () -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
							// Waiting until the dialog has gone stops the next scan from recording
							// it a second time.
							while (window.isShowing()) {
								Thread.sleep(10);
							}
						}
					}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// interrupted once the program has returned
			}
		});
		user.start();
		Encrypt.main(new String[0]);
		// main has returned by now, so the interrupt breaks the thread out of its sleep and the
		// catch ends it.
		user.interrupt();
		return seen;
	}

	static JButton find(Container container, String label) {
		for (Component child : container.getComponents()) {
			// Searches nested containers too, because a JOptionPane keeps its buttons in inner
			// panels.
			JButton button = child instanceof JButton && label.equals(((JButton) child).getText()) ? (JButton) child
					: child instanceof Container ? find((Container) child, label) : null;
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	static Map<String, String> makeGame() throws Exception {
		Map<String, String> files = new TreeMap<>();
		// A TreeMap keyed by path makes the comparison with read's map independent of order. The
		// content lengths 5, 2 and 7 are not multiples of 4, so the data key's partial last word
		// is exercised.
		files.put("Data" + File.separator + "Scripts.rxdata", "hello");
		files.put("Data" + File.separator + "System.rxdata", "ab");
		files.put(String.join(File.separator, "Graphics", "Titles", "Title.png"), "picture");
		for (Map.Entry<String, String> file : files.entrySet()) {
			Files.createDirectories(Paths.get(file.getKey()).getParent());
			Files.write(Paths.get(file.getKey()), file.getValue().getBytes(ISO_8859_1));
		}
		return files;
	}

	// Decrypts an archive by the format in ../shared/jobs.md into name -> content.
	static Map<String, String> read(String archive) throws Exception {
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Paths.get(archive))).order(ByteOrder.LITTLE_ENDIAN);
		byte[] header = new byte[8];
		in.get(header);
		assertArrayEquals(new byte[] { 'R', 'G', 'S', 'S', 'A', 'D', 0, 1 }, header);
		Map<String, String> files = new TreeMap<>();
		long key = 0xDEADCAFEL;
		while (in.hasRemaining()) {
			// Each length is XORed with the full key, and the key advances once for the length and
			// once for every name byte.
			byte[] name = new byte[(int) (in.getInt() ^ key)];
			key = step(key);
			for (int i = 0; i < name.length; i++) {
				name[i] = (byte) (in.get() ^ key);
				key = step(key);
			}
			byte[] data = new byte[(int) (in.getInt() ^ key)];
			key = step(key);
			// The data is decoded with a copy of the key, so the main key does not advance over
			// the data. Byte i uses byte i % 4 of dataKey, and dataKey advances after every fourth
			// byte; for example, i = 5 uses bits 8 to 15 of the second dataKey.
			long dataKey = key;
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (in.get() ^ dataKey >> 8 * (i % 4));
				if (i % 4 == 3) {
					dataKey = step(dataKey);
				}
			}
			files.put(new String(name, ISO_8859_1), new String(data, ISO_8859_1));
		}
		return files;
	}

	static long step(long key) {
		// Keeps the key within 32 bits; for example, 1 steps to 10.
		return (key * 7 + 3) & 0xFFFFFFFFL;
	}

	static void assertWrites(String label, String archive) throws Exception {
		Map<String, String> files = makeGame();
		assertEquals(Arrays.asList(CHOICE, "Message: Encryption completed!"), run(label, "OK"));
		assertEquals(files, read(archive));
	}

	@Test
	void choiceDialogOffersThreeLabelledButtons() throws Exception {
		Files.createDirectories(Paths.get("Graphics"));
		// The Graphics folder gives the program something to encrypt. With no labels, the choice
		// dialog is closed, and no further dialog may follow.
		assertEquals(Arrays.asList(CHOICE), run());
	}

	@Test
	void xpButtonWritesGameRgssad() throws Exception {
		assertWrites("XP", "Game.rgssad");
	}

	@Test
	void vxButtonWritesGameRgss2a() throws Exception {
		assertWrites("VX", "Game.rgss2a");
	}

	@Test
	void cancelWritesNothing() throws Exception {
		Files.createDirectories(Paths.get("Data"));
		assertEquals(Arrays.asList(CHOICE), run("Cancel"));
		assertFalse(new File("Game.rgssad").exists() || new File("Game.rgss2a").exists());
	}

	@Test
	void folderWithoutDataOrGraphicsHasNothingToEncrypt() {
		assertEquals(Arrays.asList("Message: Nothing to encrypt"), run("OK"));
		assertFalse(new File("Game.rgssad").exists());
	}

	@Test
	void unwritableArchiveReportsFailure() throws Exception {
		Files.createDirectories(Paths.get("Data"));
		// A directory named like the archive makes the write fail.
		Files.createDirectories(Paths.get("Game.rgssad"));
		assertEquals(Arrays.asList(CHOICE, "An error has occurred: Encryption failed!"), run("XP", "OK"));
	}
}
