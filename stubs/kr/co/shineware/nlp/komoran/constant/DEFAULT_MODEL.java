// Stand-in for KOMORAN's model choice (kr.co.shineware.nlp.komoran.constant.DEFAULT_MODEL, KOMORAN
// 3.3.9), which no registry here serves. Both models are Lucene's Korean analyzer (Nori) here:
// see core/Komoran.java.
package kr.co.shineware.nlp.komoran.constant;

public enum DEFAULT_MODEL {
    FULL,
    LIGHT
}
