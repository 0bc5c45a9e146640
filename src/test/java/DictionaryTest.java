/*
 * Checks that Dictionary and FastSlideDictionary turn the same text into the same token string,
 * and that a plain Dictionary restores it, covering bracket escaping, overlapping copies,
 * tie-breaking, short repeats and surrogate pairs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The compress rules of Dictionary and FastSlideDictionary, each output restored by
 * Dictionary.uncompress.
 */
public class DictionaryTest {

	private static void assertCompresses(String text, String expected) {
		// Both implementations must give identical output. Restoring always goes through a fresh
		// plain Dictionary, so the fast variant's output is held to the format the plain one
		// reads.
		for (Dictionary dictionary : new Dictionary[] { new Dictionary(), new FastSlideDictionary() }) {
			String out = dictionary.compress(text);
			assertEquals(expected, out);
			assertEquals(text, new Dictionary().uncompress(out));
		}
	}

	@Test
	public void fastSlideDictionaryCompressesAndDictionaryRestores() {
		String text = "abcabcabcabc hello hello hello hello\n";
		String out = new FastSlideDictionary().compress(text);
		assertTrue(out.matches("(?s).*\\[\\d+,\\d+\\].*"));
		assertEquals(text, new Dictionary().uncompress(out));
	}

	@Test
	public void bracketIsEscaped() {
		// Six copies of "[ab]" are 24 chars. The first "[" is written as "[[", and the remaining
		// 20 chars become a single copy from 4 back.
		assertCompresses("[ab]".repeat(6), "[[ab][4,20]");
	}

	@Test
	public void overlappingCopyReachesTheEndOfText() {
		// After one literal "a", a copy of length 23 from distance 1 reads chars it is itself
		// producing, up to the end of the text.
		assertCompresses("a".repeat(24), "a[1,23]");
	}

	@Test
	public void tiesGoToTheSmallerDistanceAndShortMatchesStayText() {
		// The last "abcdefg" matches at distance 8 and at distance 16, and the token uses 8. In
		// the next case a repeated 5-char run is left as plain text.
		assertCompresses("abcdefgXabcdefgYabcdefg", "abcdefgX[8,7]Y[8,7]");
		assertCompresses("abcdeXabcde", "abcdeXabcde");
	}

	@Test
	public void tokensDoNotSplitSurrogatePairs() {
		// The 8-char match could grow into the shared high surrogate, but the token stops at 8
		// chars. Its distance is 8 letters plus the 2-char emoji, which gives 10.
		assertCompresses("abcdefgh\uD83D\uDE00abcdefgh\uD83D\uDE01",
				"abcdefgh\uD83D\uDE00[10,8]\uD83D\uDE01");
		// Here the two emoji share only their low surrogate, so the match could start one char
		// early. The token instead starts after the whole pair.
		assertCompresses("\uD83D\uDE00abcdefgh\uD83E\uDE00abcdefgh",
				"\uD83D\uDE00abcdefgh\uD83E\uDE00[10,8]");
	}
}
