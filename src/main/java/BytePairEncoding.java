/*
 * Compresses or restores a UTF-8 text file by byte pair encoding; main picks the direction from a
 * .bpe suffix, reads the whole file, and writes the result beside it, exiting if that file exists.
 * compress repeatedly swaps the most frequent adjacent char pair for a char absent from the text
 * and records each swap in order; uncompress undoes them last to first. The file holds a count
 * line, then per swap the replacement char and its pair, then the compressed text.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Byte Pair Encoding の実装．<br>
 * <br>
 * 入力ともに UTF-8 で BOM なし、 .bpe のないファイル名がテキストとして入力データ．
 */
public class BytePairEncoding {

	/**
	 * One swap: the char that stands for the two-char original in compressed text.
	 */
	public static class Convert {

		public final String	original;
		public final char	replace;

		Convert(String original, char replace) {
			this.original = original;
			this.replace = replace;
		}

		@Override
		public String toString() {

			return original;
		}

	}

	public static class Compressed {

		public final List<Convert>	convertList;
		public final String			output;

		Compressed(List<Convert> convertList, String output) {
			this.convertList = convertList;
			this.output = output;
		}

	}

	/**
	 * テキスト中に現れない文字を探す．<br>
	 * サロゲートと未定義の文字は除く．
	 *
	 * @param text
	 *            調べるテキスト
	 * @return 未使用の文字．なければ Character.MIN_VALUE
	 */
	private char getUnusedChar(String text) {

		// Char 0 is defined and tested first, so MIN_VALUE comes back either because it is unused
		// or as the fallback when it is in the text; compress tells these apart with indexOf.
		for (char c = Character.MIN_VALUE; c < Character.MAX_VALUE; c++) {
			if (Character.isDefined(c) && !Character.isHighSurrogate(c)
					&& !Character.isLowSurrogate(c) && text.indexOf(c) < 0)
				return c;
		}

		return Character.MIN_VALUE;
	}

	/**
	 * BPE 圧縮を行う
	 *
	 * @param text
	 *            圧縮前のテキスト
	 * @return 圧縮後のデータ
	 */
	private Compressed compress(String text) {
		Map<String, Integer> counter = new HashMap<String, Integer>();
		List<Convert> cl = new ArrayList<Convert>();
		for(; ;) {
			String maxPair = null;
			// Starting at 3, a pair needs 4 counted occurrences to be chosen, and on ties the pair
			// that first passes the running max wins. In "abababab", "ab" counts 4 and "ba" 3, so
			// "ab" is chosen.
			int max = 3;
			String prev = null;
			for (int i = 0; i < text.length() - 1; i++) {
				String substring = text.substring(i, i + 2);
				// A pair equal to the one just before it overlaps that one. In "aaaa" only
				// positions 0 and 2 count "aa", which matches the non-overlapping String.replace.
				// A pair that would split a surrogate pair is not counted either.
				if (substring.equals(prev) || Character.isLowSurrogate(substring.charAt(0))
						|| Character.isHighSurrogate(substring.charAt(1)))
					prev = null;
				else {
					prev = substring;
					Integer count = counter.get(substring);
					if (count == null)
						count = 0;
					int cnt = count + 1;
					counter.put(substring, cnt);
					if (max < cnt) {
						max = cnt;
						maxPair = substring;
					}
				}
			}
			if (maxPair == null)
				// もう置き換える奴なし
				break;
			char replace = getUnusedChar(text);
			// 未使用の文字がなければ終了
			if (0 <= text.indexOf(replace))
				break;
			// 圧縮テキスト作成
			text = text.replace(maxPair, String.valueOf(replace));
			// 変換情報を保存
			cl.add(new Convert(maxPair, replace));
			// 次のカウント用にクリア
			counter.clear();
		}
		// For "abababab" with char 0 unused, one swap gives four char 0s; the next round counts
		// the pair of char 0s only twice, so the loop ends.
		return new Compressed(cl, text);
	}

	/**
	 * BPE 解凍を行う
	 *
	 * @param in
	 *            圧縮されたデータ
	 * @return 解凍後のテキスト
	 */
	private String uncompress(Compressed in) {
		String result = in.output;
		// Backwards, because a later pair may contain an earlier replacement char that must first
		// reappear before it can be expanded.
		for (int i = in.convertList.size() - 1; 0 <= i; i--) {
			Convert convert = in.convertList.get(i);
			result = result.replace(Character.toString(convert.replace),
					convert.original);
		}
		return result;
	}

	private static void usageAndExit() {
		System.err.println("usage> BytePairEncoding (target-file)");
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
		BytePairEncoding bpe = new BytePairEncoding();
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
		if (target.getName().endsWith(".bpe")) {
			List<Convert> cl = new ArrayList<BytePairEncoding.Convert>();
			// The count is on its own line so readLine can take it; each record after it is
			// exactly 3 chars, replacement first, so it may hold a newline.
			int size = Integer.parseInt(br.readLine());
			for (; 0 < size; size--) {
				char[] cc = new char[3];
				br.read(cc);
				cl.add(new Convert(String.valueOf(cc, 1, 2), cc[0]));
			}
			StringBuffer buffer = new StringBuffer();
			int c;
			while ((c = br.read()) != -1) {
				buffer.append((char) c);
			}
			br.close();
			String uncompressed = bpe.uncompress(new Compressed(cl, buffer
					.toString()));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(checkOutput(target.getPath()
							.replaceAll(".bpe$", ""))), "UTF-8"));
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
			Compressed compress = bpe.compress(buffer.toString());
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(checkOutput(target.getPath() + ".bpe")), "UTF-8"));
			bw.append(Integer.toString(compress.convertList.size())).append('\n');
			for (Convert convert : compress.convertList) {
				bw.append(convert.replace).append(convert.original);
			}
			bw.append(compress.output);
			bw.flush();
			bw.close();
		}
	}
}
