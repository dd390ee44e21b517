// Stand-in for KOMORAN's morpheme token (kr.co.shineware.nlp.komoran.model.Token, KOMORAN 3.3.9):
// the morpheme as it stands in the analyzed text, its Sejong tag, and its character offsets into
// that text (endIndex exclusive).
package kr.co.shineware.nlp.komoran.model;

public class Token {
    private final String morph;
    private final String pos;
    private final int beginIndex;
    private final int endIndex;

    public Token(String morph, String pos, int beginIndex, int endIndex) {
        this.morph = morph;
        this.pos = pos;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
    }

    public String getMorph() {
        return morph;
    }

    public String getPos() {
        return pos;
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    @Override
    public String toString() {
        return morph + "/" + pos + "(" + beginIndex + "," + endIndex + ")";
    }
}
