import java.util.HashMap;
import java.util.Map;

public class FastSlideDictionary extends Dictionary {

	private static final int DIC_SIZE = 65536;

	@Override
	public String compress(String text) {
		StringBuffer buffer = new StringBuffer();
		// Ring over the last DIC_SIZE positions. Each slot holds the previous position with the
		// same two-char key.
		int[] chain = new int[DIC_SIZE];
		Map<String, Integer> searchMap = new HashMap<String, Integer>();
		int pos = 0;
		while (pos < text.length() - 1) {
			String key = text.substring(pos, pos + 2);
			int brea = 0;
			int bprt = 0;
			{
				int place = 0;
				Integer n = searchMap.put(key, pos);
				if (n != null) {
					place = n.intValue();
				} else {
					// 0 扱いされないようにナル値を作る
					place = -DIC_SIZE;
				}
				{
					int i = place;
					// The walk ends once the distance reaches DIC_SIZE. The first two chars are
					// equal by key, so matching starts at offset 2.
					while (pos - i < DIC_SIZE) {
						int diff = 2 + calcMatchingLength(text, i + 2, pos + 2);
						// より長く一致する位置を記録していく
						if (brea < diff) {
							brea = diff;
							bprt = pos - i;
						}
						i = chain[i % DIC_SIZE];
					}
				}
				// Only positions the loop visits are indexed. Chars covered by a token never enter
				// searchMap or chain.
				chain[pos % DIC_SIZE] = place;
			}
			// A match is cut before a surrogate pair that it would split, and no token starts
			// inside one.
			if (pos + brea < text.length() && Character.isLowSurrogate(text.charAt(pos + brea)))
				brea--;
			String place = String.format("[%d,%d]", bprt, brea);
			if (place.length() < brea && !Character.isLowSurrogate(text.charAt(pos))) {
				buffer.append(place);
				pos += brea;
			} else {
				char chart = text.charAt(pos);
				if (chart == '[')
					buffer.append("[[");
				else
					buffer.append(chart);
				pos++;
			}
		}
		// 最後の 1 文字は組を作れないのでそのまま出力
		if (pos < text.length()) {
			char chart = text.charAt(pos);
			if (chart == '[')
				buffer.append("[[");
			else
				buffer.append(chart);
		}
		return buffer.toString();
	}

}
