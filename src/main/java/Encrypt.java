/*
 * Packs every file under the Data and Graphics folders into one archive, masking each entry with a
 * rolling 32-bit XOR key. doEncryption asks for the output name and writes the fixed header, then
 * walks both folders depth first through encryptFiles into encryptFile. Each entry holds the path
 * length, the path, the file length and the file data. changeKey advances the shared key after
 * each field, character and data word. The is and os streams and the key are static, so os must be
 * open and key seeded before encryptFile runs.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

public class Encrypt {
	private static int factor1 = 1;
	private static int factor2 = 0x100;
	private static int factor3 = 0x10000;
	private static int factor4 = 0x1000000;
	private static int salt_multiplier = 7;
	private static int salt_addition = 3;
	private static InputStream is;
	private static OutputStream os;
	private static long key;
	private static byte[] header = "RGSSAD\0\1".getBytes();
	private static final String[] dirs = new String[] { "Data", "Graphics" };

	private static void writeFiledata(long length) throws IOException {
		long value = 0;
		int offset;
		// Handles whole 4-byte words only. For length 6, only offset 0 runs, which leaves a 2-byte
		// tail for the branch below.
		for (offset = 0; offset < length - 3; offset += 4) {
			value = readLong(is) ^ key;
			os.write((byte) value);
			// Dividing and then casting to byte gives the next little-endian byte of the masked
			// word.
			os.write((byte) (value / factor2));
			os.write((byte) (value / factor3));
			os.write((byte) (value / factor4));
			key = changeKey(key);
		}
		if (offset < length) {

			// The 1 to 3 leftover bytes form one partial word. It is masked with the full key and
			// uses one key step.
			value = readLong(is, (int) (length - offset)) ^ key;

			os.write((byte) value);
			if (offset < length - 1) {
				os.write((byte) (value / factor2));
			}
			if (offset < length - 2) {
				os.write((byte) (value / factor3));
			}
			key = changeKey(key);
		}
	}

	private static void writeFilename(String filename, long length)
			throws IOException {
		long value = 0;
		for (int i = 0; i < length; i++) {
			// Only the low key byte masks each character, and os.write keeps just the low 8 bits
			// of the result.
			value = filename.charAt(i) ^ (key & 0xFF);
			os.write((int) value);
			key = changeKey(key);
		}
	}

	private static long changeKey(long key) {
		// Keeps the key within 32 bits; starting from key 1, the sequence runs 10, then 73.
		return (key * salt_multiplier + salt_addition) & 0xFFFFFFFFL;
	}

	private static long readLong(InputStream is) throws IOException {
		long b1 = is.read();
		long b2 = is.read();
		long b3 = is.read();
		long b4 = is.read();
		return b1 * factor1 + b2 * factor2 + b3 * factor3 + b4 * factor4;
	}

	private static long readLong(InputStream is, int length)
			throws IOException {
		long b1 = is.read();
		long b2 = 0;
		long b3 = 0;
		if (length > 1) {
			b2 = is.read();
		}
		if (length > 2) {
			b3 = is.read();
		}
		return b1 * factor1 + b2 * factor2 + b3 * factor3;
	}

	private static void writeLong(long l) throws IOException {
		// Splits l into four little-endian bytes, lowest first.
		int b1 = ((int) (l % factor2)) / factor1;
		int b2 = ((int) (l % factor3)) / factor2;
		int b3 = ((int) (l % factor4)) / factor3;
		int b4 = ((int) (l / factor4));
		os.write(b1);
		os.write(b2);
		os.write(b3);
		os.write(b4);
	}

	private static void encryptFiles(File directory) throws IOException {
		for (File file : directory.listFiles()) {
			if (file.isDirectory()) {
				encryptFiles(file);
			} else {
				encryptFile(file);
			}
		}
	}

	public static void main(String[] args) {
		doEncryption();
	}
	public static void doEncryption(){
		boolean success = false;
		for (String dirString : dirs) {
			File dir = new File(dirString);
			if (dir.isDirectory()) {
				success = true;
			}
		}
		if (!success) {
			JOptionPane.showMessageDialog(null, "Nothing to encrypt");
			return;
		}

		Object[] options = new Object[] { "XP", "VX", "Cancel" };
		int choice = JOptionPane.showOptionDialog(null,
				"Choose encryption type:", "RPG Maker XP/VX Encrypter",
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[0]);
		String file;
		// Closing the dialog returns -1, which falls to default and writes nothing.
		switch (choice) {
		case 0:
			file = "Game.rgssad";
			break;
		case 1:
			file = "Game.rgss2a";
			break;
		default:
			return;
		}
		try {
			// Reset on each run because the key is static and is left advanced by any earlier run.
			key = 0xDEADCAFEL;
			os = new BufferedOutputStream(new FileOutputStream(file));
			os.write(header);
			for (String dirString : dirs) {
				File dir = new File(dirString);
				if (dir.isDirectory()) {
					encryptFiles(dir);
				}
			}
			os.close();
			JOptionPane.showMessageDialog(null, "Encryption completed!");
		} catch (Exception e) {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException closeFailure) {
			}
			JOptionPane.showMessageDialog(null, "Encryption failed!",
					"An error has occurred", JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void encryptFile(File file) throws IOException {
		long size = 0;

		is = new BufferedInputStream(new FileInputStream(file));
		try {
			// getPath keeps the relative path built from the Data or Graphics root, so the archive
			// stores that form.
			size = file.getPath().length() ^ key;

			writeLong(size);
			key = changeKey(key);
			writeFilename(file.getPath(), file.getPath().length());

			size = file.length() ^ key;

			writeLong(size);
			key = changeKey(key);

			// The key changes made while writing the file data do not carry over
			long rkey = key;
			writeFiledata(file.length());
			key = rkey;
		} finally {
			is.close();
		}
	}
}
