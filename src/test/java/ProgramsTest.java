/*
 * Runs BytePairEncoding and Dictionary through their main methods on files in a temporary folder,
 * then checks the compressed output and the byte-exact restore. The field file links the helpers,
 * so compress must run before assertRestores. Behaviour that ends in System.exit, such as usage
 * errors and refusing to overwrite output, is tested in a child JVM, where the exit code and the
 * merged console text come back as one string.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both programs as a user starts them: main on a file in a temp folder.
 */
public class ProgramsTest {

	/**
	 * Lets the static main methods be passed as method references, with their checked exceptions
	 * allowed.
	 */
	interface Program {
		void main(String[] args) throws Exception;
	}

	private static final String TEXT = "圧縮のテスト、圧縮のテスト、圧縮のテスト、圧縮のテスト。\n"
			+ "abcabcabc [x] abcabcabc [x] abcabcabc [x] abcabcabc\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file;

	/** Writes text to a new file, runs the program on it and returns what it wrote. */
	private String compress(Program program, String text, String suffix) throws Exception {
		// Each call gets a new folder, so a test can compress twice without the second run finding
		// an existing output file.
		file = new File(tmp.newFolder(), "a.txt");
		Files.writeString(file.toPath(), text);
		program.main(new String[] { file.getPath() });
		// The compressed output is expected at the input path with the suffix appended.
		return Files.readString(Path.of(file.getPath() + suffix));
	}

	/** Moves the file aside, restores it from its compressed form and compares the bytes. */
	private void assertRestores(Program program, String suffix) throws Exception {
		File aside = new File(file.getParent(), "aside");
		// Moving the original away frees its path, and the restore run is expected to write there.
		// The moved copy stays available for comparison.
		assertTrue(file.renameTo(aside));
		program.main(new String[] { file.getPath() + suffix });
		assertArrayEquals(Files.readAllBytes(aside.toPath()), Files.readAllBytes(file.toPath()));
	}

	/** Starts the program in a child JVM, since it ends through System.exit. */
	private String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		// The result is the exit code, a space, then the output, so a usage error reads as "1
		// usage> ...".
		return process.waitFor() + " " + output;
	}

	@Test
	public void bytePairEncodingCompresses() throws Exception {
		String out = compress(BytePairEncoding::main, TEXT, ".bpe");
		int newline = out.indexOf('\n');
		int count = Integer.parseInt(out.substring(0, newline));
		assertTrue(0 < count);
		// Subtracts the header line and 3 chars for each counted entry, then requires what remains
		// to be shorter than the input.
		assertTrue(out.length() - (newline + 1 + 3 * count) < TEXT.length());
	}

	@Test
	public void bytePairEncodingRestores() throws Exception {
		compress(BytePairEncoding::main, TEXT, ".bpe");
		assertRestores(BytePairEncoding::main, ".bpe");
		// "a" and a high surrogate, then a low surrogate and "b", are the most frequent pairs, but
		// no surrogate pair is split.
		compress(BytePairEncoding::main, "a\uD83D\uDE00a\uD83D\uDE01a\uD83D\uDE02a\uD83D\uDE03"
				+ "b\uD83D\uDE00b\uD83E\uDE00b\uD83C\uDE00b\uD83B\uDE00b", ".bpe");
		assertRestores(BytePairEncoding::main, ".bpe");
	}

	@Test
	public void dictionaryCompresses() throws Exception {
		assertTrue(compress(Dictionary::main, TEXT, ".sd").matches("(?s).*\\[\\d+,\\d+\\].*"));
	}

	@Test
	public void dictionaryRestores() throws Exception {
		compress(Dictionary::main, TEXT, ".sd");
		assertRestores(Dictionary::main, ".sd");
	}

	@Test
	public void emptyFileRestoresEmpty() throws Exception {
		// An empty input still writes a header giving a count of zero.
		assertEquals("0\n", compress(BytePairEncoding::main, "", ".bpe"));
		assertRestores(BytePairEncoding::main, ".bpe");
		assertEquals("", compress(Dictionary::main, "", ".sd"));
		assertRestores(Dictionary::main, ".sd");
	}

	@Test
	public void wrongArgumentsExit1WithUsage() throws Exception {
		for (String program : new String[] { "BytePairEncoding", "Dictionary" }) {
			assertTrue(run(program).startsWith("1 usage> " + program));
			assertTrue(run(program, "a.txt", "b.txt").startsWith("1 usage> "));
			// A path that does not exist is treated like wrong arguments: exit code 1 and the
			// usage text.
			assertTrue(run(program, new File(tmp.getRoot(), "missing").getPath()).startsWith("1 usage> "));
		}
	}

	@Test
	public void existingOutputIsLeftAloneWithExit2() throws Exception {
		for (String suffix : new String[] { ".bpe", ".sd" }) {
			File text = tmp.newFile("b" + suffix + ".txt");
			File output = new File(text.getPath() + suffix);
			// Pre-creates the output path, so the program must exit with code 2 and leave these
			// contents unchanged.
			Files.writeString(output.toPath(), "kept");
			String program = suffix.equals(".sd") ? "Dictionary" : "BytePairEncoding";
			assertTrue(run(program, text.getPath()).startsWith("2 output-file already exists!"));
			assertEquals("kept", Files.readString(output.toPath()));
		}
	}
}
