// Stand-in for KOMORAN's analysis result (kr.co.shineware.nlp.komoran.model.KomoranResult, KOMORAN
// 3.3.9): the tokens of the analyzed text in order.
package kr.co.shineware.nlp.komoran.model;

import java.util.List;

public class KomoranResult {
    private final List<Token> tokenList;

    public KomoranResult(List<Token> tokenList) {
        this.tokenList = tokenList;
    }

    public List<Token> getTokenList() {
        return tokenList;
    }
}
