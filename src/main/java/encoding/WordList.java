package encoding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The BIP39 English word list: 2048 words, sorted, so a word's index is its 11-bit value and can be
 * found by binary search.
 */
public abstract class WordList {
    public static final List<String> WORDS = load();

    private static List<String> load() {
        List<String> words = new ArrayList<>(2048);
        try (InputStream in = WordList.class.getResourceAsStream("en-mnemonic-word-list.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                words.add(line.trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Collections.unmodifiableList(words);
    }

    public static boolean isValidWord(String word) {
        return word != null && Collections.binarySearch(WORDS, word) >= 0;
    }

    /**
     * Packs each word's 11-bit index, most significant bit first, into bytes; the last byte is
     * zero-padded, so 6 words give 9 bytes.
     *
     * @throws IllegalArgumentException If a word is not in the list
     */
    public static byte[] decode(String[] words) {
        byte[] packed = new byte[(words.length * 11 + 7) / 8];
        int bit = 0;
        for (String word : words) {
            int index = word == null ? -1 : Collections.binarySearch(WORDS, word);
            if (index < 0) {
                throw new IllegalArgumentException("Unknown word: " + word);
            }
            for (int i = 10; i >= 0; i--, bit++) {
                if (((index >> i) & 1) != 0) {
                    packed[bit / 8] |= (byte) (0x80 >> (bit % 8));
                }
            }
        }
        return packed;
    }
}
