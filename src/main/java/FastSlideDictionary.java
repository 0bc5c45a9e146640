/*
 * Speeds up the inherited compression by trying only earlier positions with the same two-char key:
 * searchMap keeps each key's latest position and chain links a position to the one before with
 * that key, walked nearest first within DIC_SIZE chars. The output format is unchanged for the
 * inherited uncompress.
 */
import java.util.HashMap;
import java.util.Map;

public class FastSlideDictionary extends Dictionary {

	private static final int DIC_SIZE = 65536;

	@Override
	public String compress(String text) {
		StringBuffer buffer = new StringBuffer();
		int[] chain = new int[DIC_SIZE];
		Map<String, Integer> searchMap = new HashMap<String, Integer>();
		int pos = 0;
		while (pos < text.length() - 1) {
			String key = text.substring(pos, pos + 2);
			int bestLength = 0;
			int bestDistance = 0;
			{
				int previous = 0;
				Integer n = searchMap.put(key, pos);
				if (n != null) {
					previous = n.intValue();
				} else {
					// 0 扱いされないようにナル値を作る
					previous = -DIC_SIZE;
				}
				{
					int i = previous;
					// A missing key gives previous = -DIC_SIZE, so pos - i is at least DIC_SIZE
					// and no candidate is tried.
					while (pos - i < DIC_SIZE) {
						// Both key chars already match, so comparison starts 2 chars later.
						int matchLength = 2 + calcMatchingLength(text, i + 2, pos + 2);
						// より長く一致する位置を記録していく
						if (bestLength < matchLength) {
							bestLength = matchLength;
							bestDistance = pos - i;
						}
						i = chain[i % DIC_SIZE];
					}
				}
				chain[pos % DIC_SIZE] = previous;
			}
			// A match is cut before a surrogate pair that it would split, and no token starts
			// inside one.
			if (pos + bestLength < text.length()
					&& Character.isLowSurrogate(text.charAt(pos + bestLength)))
				bestLength--;
			String token = String.format("[%d,%d]", bestDistance, bestLength);
			if (token.length() < bestLength && !Character.isLowSurrogate(text.charAt(pos))) {
				buffer.append(token);
				pos += bestLength;
			} else {
				char c = text.charAt(pos);
				if (c == '[')
					buffer.append("[[");
				else
					buffer.append(c);
				pos++;
			}
		}
		// 最後の 1 文字は組を作れないのでそのまま出力
		if (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == '[')
				buffer.append("[[");
			else
				buffer.append(c);
		}
		return buffer.toString();
	}

}
