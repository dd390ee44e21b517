// Stand-in for KOMORAN's analyzer (kr.co.shineware.nlp.komoran.core.Komoran, KOMORAN 3.3.9), which
// no registry here serves. It hands on to Lucene's Korean analyzer (Nori, org.apache.lucene:
// lucene-analysis-nori, with its built-in mecab-ko-dic) and gives Nori's tokens in KOMORAN's shape:
// - in order, each with its exact character offsets into the analyzed text, whitespace left out;
// - a compound (or an inflected form whose morphemes spell it exactly) split into its morphemes;
//   any other inflected form stays one token, tagged with its first morpheme's tag;
// - Nori's tags mapped to KOMORAN's Sejong tags where they differ: NNBC (counters) to NNB, SC to
//   SP, SSO and SSC to SS, SY to SW, and UNKNOWN (a word Nori's dictionary lacks, e.g. "ㅠ") and
//   UNA to NA. Nori has one tag for all endings (E) and one for all particles (J): those stay.
// - A dependent noun never opens a sentence, so Nori, which reads each line as a sentence, does
//   not read one there ("거 같아" gives 거/NP); KOMORAN does. So a line's first word that Nori
//   reads as a noun is read once more as it would stand after an adnominal form ("할 거"): if Nori
//   makes it a dependent noun there, the first token is NNB.
// Both DEFAULT_MODELs are the same dictionary. An instance holds only Nori's dictionaries, which
// are read-only, and each analyze() call runs its own tokenizer: one instance serves any number
// of threads at once.
package kr.co.shineware.nlp.komoran.core;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import kr.co.shineware.nlp.komoran.constant.DEFAULT_MODEL;
import kr.co.shineware.nlp.komoran.model.KomoranResult;
import kr.co.shineware.nlp.komoran.model.Token;
import org.apache.lucene.analysis.ko.KoreanTokenizer;
import org.apache.lucene.analysis.ko.POS;
import org.apache.lucene.analysis.ko.dict.ConnectionCosts;
import org.apache.lucene.analysis.ko.dict.Dictionary;
import org.apache.lucene.analysis.ko.dict.TokenInfoDictionary;
import org.apache.lucene.analysis.ko.dict.UnknownDictionary;
import org.apache.lucene.analysis.ko.tokenattributes.PartOfSpeechAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class Komoran {
    /** An adnominal form that a dependent noun follows ("할 수", "할 거", "할 줄"). */
    private static final String ADNOMINAL = "할 ";
    private static final Set<POS.Tag> NOUNS = EnumSet.of(POS.Tag.NNG, POS.Tag.NNP, POS.Tag.NP);
    private static final Set<POS.Tag> DEPENDENT = EnumSet.of(POS.Tag.NNB, POS.Tag.NNBC);

    private final TokenInfoDictionary dictionary;
    private final UnknownDictionary unknownDictionary;
    private final ConnectionCosts costs;

    public Komoran(DEFAULT_MODEL model) {
        dictionary = TokenInfoDictionary.getInstance();
        unknownDictionary = UnknownDictionary.getInstance();
        costs = ConnectionCosts.getInstance();
    }

    public KomoranResult analyze(String sentence) {
        List<Word> words = read(sentence);
        List<Token> tokens = new ArrayList<>();
        for (Word word : words) word.addTokens(sentence, tokens);
        if (!words.isEmpty() && startsWithDependentNoun(sentence, words.get(0))) {
            Token first = tokens.get(0);
            tokens.set(0, new Token(first.getMorph(), "NNB", first.getBeginIndex(), first.getEndIndex()));
        }
        return new KomoranResult(tokens);
    }

    private boolean startsWithDependentNoun(String sentence, Word first) {
        if (!NOUNS.contains(first.tag)) return false;
        int end = first.begin;
        while (end < sentence.length() && !Character.isWhitespace(sentence.charAt(end))) end++;
        for (Word word : read(ADNOMINAL + sentence.substring(first.begin, end))) {
            if (word.begin == ADNOMINAL.length()) return DEPENDENT.contains(word.tag);
        }
        return false;
    }

    /** Nori's tokens of text, whitespace left out. */
    private List<Word> read(String text) {
        KoreanTokenizer tokenizer = new KoreanTokenizer(KoreanTokenizer.DEFAULT_TOKEN_ATTRIBUTE_FACTORY,
                dictionary, unknownDictionary, costs, null, KoreanTokenizer.DecompoundMode.NONE, false, false);
        OffsetAttribute offset = tokenizer.addAttribute(OffsetAttribute.class);
        PartOfSpeechAttribute pos = tokenizer.addAttribute(PartOfSpeechAttribute.class);
        List<Word> words = new ArrayList<>();
        try (tokenizer) {
            tokenizer.setReader(new StringReader(text));
            tokenizer.reset();
            while (tokenizer.incrementToken()) {
                if (pos.getLeftPOS() == POS.Tag.SP) continue;
                words.add(new Word(offset.startOffset(), offset.endOffset(), pos.getLeftPOS(),
                        pos.getMorphemes()));
            }
            tokenizer.end();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return words;
    }

    private static String sejong(POS.Tag tag) {
        switch (tag) {
            case NNBC: return "NNB";
            case SC: return "SP";
            case SSO:
            case SSC: return "SS";
            case SY: return "SW";
            case UNKNOWN:
            case UNA: return "NA";
            default: return tag.name();
        }
    }

    /** One of Nori's tokens: [begin, end) in the text, its (first) tag and its morphemes. */
    private static final class Word {
        final int begin;
        final int end;
        final POS.Tag tag;
        final Dictionary.Morpheme[] morphemes;

        Word(int begin, int end, POS.Tag tag, Dictionary.Morpheme[] morphemes) {
            this.begin = begin;
            this.end = end;
            this.tag = tag;
            this.morphemes = morphemes;
        }

        void addTokens(String text, List<Token> tokens) {
            String surface = text.substring(begin, end);
            if (morphemes != null && morphemes.length > 1 && spells(surface)) {
                int at = begin;
                for (Dictionary.Morpheme m : morphemes) {
                    tokens.add(new Token(m.surfaceForm, sejong(m.posTag), at, at + m.surfaceForm.length()));
                    at += m.surfaceForm.length();
                }
                return;
            }
            tokens.add(new Token(surface, sejong(tag), begin, end));
        }

        private boolean spells(String surface) {
            StringBuilder joined = new StringBuilder();
            for (Dictionary.Morpheme m : morphemes) joined.append(m.surfaceForm);
            return joined.toString().equals(surface);
        }
    }
}
