import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 辞書ベース圧縮の実装．<br>
 * <br>
 * 過去に登場した文字列を [距離,長さ] のトークンに置き換えます．<br>
 * 「[」は「[[」としてエスケープします．
 */
public class Dictionary {

	/** スライド辞書を利用するか */
	private static final boolean USING_SLIDE = false;

	/**
	 * Length of the common run starting at top and at pos. Because top < pos the run may extend
	 * past pos, so "aaaa" matches itself at distance 1.
	 */
	protected int calcMatchingLength(String text, int top, int pos) {
		assert top < pos;
		for (int i = 0; pos + i < text.length(); i++) {
			if (text.charAt(top + i) != text.charAt(pos + i))
				return i;
		}
		return text.length() - pos;
	}

	/**
	 * 辞書ベースの圧縮を行う
	 *
	 * @param text
	 *            圧縮対象のテキスト
	 * @return 圧縮データ
	 */
	public String compress(String text) {
		StringBuffer buffer = new StringBuffer();
		int pos = 0;
		while (pos < text.length()) {
			int bestLength = 0;
			int bestDistance = 0;

			// i is the distance back. On ties the smaller distance wins, because only a strictly
			// longer match replaces it.
			for (int i = 1; i <= pos; i++) {
				// i 文字前から始まる位置との一致の長さを調べる
				int top = pos - i;
				int matchLength = calcMatchingLength(text, top, pos);
				// より長く一致する位置を記録していく
				if (bestLength < matchLength) {
					bestLength = matchLength;
					bestDistance = i;
				}
			}

			// A match is cut before a surrogate pair that it would split.
			if (pos + bestLength < text.length()
					&& Character.isLowSurrogate(text.charAt(pos + bestLength)))
				bestLength--;
			//	トークンの方が短い場合のみ置き換える
			String token = String.format("[%d,%d]", bestDistance, bestLength);
			// A token is used only when it is shorter than the match. "[12,9]" is 6 chars, so a
			// match of 9 qualifies and a match of 6 would not. No token starts inside a surrogate
			// pair.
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
		return buffer.toString();
	}

	/**
	 * 辞書ベースの圧縮を解凍する．
	 *
	 * @param in
	 *            圧縮データ
	 * @return 解凍データ
	 */
	public String uncompress(String in) {
		StringBuffer buffer = new StringBuffer();
		int pos = 0;
		while (pos < in.length()) {
			char c = in.charAt(pos);
			// 通常の文字はそのまま出力
			if (c != '[') {
				buffer.append(c);
				pos++;
				continue;
			}
			// 「[[」は「[」のエスケープ
			if (in.charAt(pos + 1) == '[') {
				buffer.append('[');
				pos += 2;
				continue;
			}
			// The distance has at least one digit, so the comma is searched from pos + 2 and the
			// closing bracket from sep + 2.
			int sep = in.indexOf(',', pos + 2);
			int end = in.indexOf(']', sep + 2);
			int distance = Integer.parseInt(in.substring(pos + 1, sep));
			int length = Integer.parseInt(in.substring(sep + 1, end));
			int len = Math.min(distance, length);
			// At most distance chars are copied at a time, so overlapping source chars are written
			// before they are read. [1,4] after "a" appends "a" four times.
			while (0 < length) {
				//	コピー元と先が重なる場合は距離ずつ分けてコピーする
				buffer.append(buffer, buffer.length() - distance,
						buffer.length() - distance + len);
				length -= len;
				len = Math.min(distance, length);
			}
			pos = end + 1;
		}
		return buffer.toString();
	}

	private static void usageAndExit() {
		System.err.println("usage> Dictionary (target-file)");
		System.err.println("# target-file must exist and contain UTF-8 text.");
		System.exit(1);
	}

	private static File checkOutput(String fn) throws IOException {
		File f = new File(fn);
		if (!f.createNewFile()) {
			System.err.println("output-file already exists!");
			System.exit(2);
		}
		return f;
	}

	public static void main(String[] args) throws IOException {
		Dictionary dictionary = USING_SLIDE ? new FastSlideDictionary() : new Dictionary();
		//	コマンドライン引数の確認
		if (args.length != 1) {
			usageAndExit();
		}
		File target = new File(args[0]);
		if (!target.isFile())
			usageAndExit();
		//	ファイルの読み込み
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(target), "UTF-8"));
		if (target.getName().endsWith(".sd")) {
			StringBuffer buffer = new StringBuffer();
			int c;
			while ((c = br.read()) != -1) {
				buffer.append((char) c);
			}
			br.close();
			String uncompressed = dictionary.uncompress(buffer.toString());
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(checkOutput(target.getPath()
							.replaceAll(".sd$", ""))), "UTF-8"));
			bw.append(uncompressed);
			bw.flush();
			bw.close();
		} else {
			StringBuffer buffer = new StringBuffer();
			int c;
			while ((c = br.read()) != -1) {
				buffer.append((char) c);
			}
			br.close();
			String compress = dictionary.compress(buffer.toString());
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(checkOutput(target.getPath() + ".sd")), "UTF-8"));
			bw.append(compress);
			bw.flush();
			bw.close();
		}
	}
}
