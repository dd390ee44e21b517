#!/usr/bin/python3
"""Stand-in for the app's sentiment model and its vocabulary (koelectra_sentiment_v2_int8.onnx,
koelectra_vocab.txt: a KoELECTRA 3-class classifier, the app's own files, not available here).

Writes both into the directory given (the build's assets) with the contract SentimentService uses:
inputs int64 input_ids, attention_mask, token_type_ids [1, L]; output float logits [1, 3] in the
order negative, neutral, positive. The model is a bag of words: each vocabulary piece carries a
weight per class, the logits are the sum over the attended pieces plus a bias toward neutral. The
vocabulary has KoELECTRA's special tokens first ([PAD]=0, [UNK]=1, [CLS]=2, [SEP]=3), then a small
Korean sentiment lexicon (word starts and "##" pieces), then every Hangul syllable, ASCII letter
and digit, so that WordPiece leaves little unknown. Needs Debian's python3-onnx.
"""
import os
import sys

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

NEGATIVE, NEUTRAL, POSITIVE = 0, 1, 2
STRONG, MILD = 2.5, 1.5
NEUTRAL_BIAS = 1.0

# Word starts (stems) as WordPiece matches them greedily: "행복했어" -> 행복 ##했 ##어.
LEXICON = {
    POSITIVE: {
        STRONG: "행복 사랑 고마 감사 기뻐 기쁘 기쁨 최고 신나 설레 감동 뿌듯 즐거 즐겁 황홀 벅차 든든 흐뭇 뭉클",
        MILD: "좋 재밌 재미있 맛있 예쁘 예뻐 멋지 멋있 다행 편안 웃 칭찬 성공 축하 훌륭 귀여 귀엽 상쾌 만족 괜찮",
    },
    NEGATIVE: {
        STRONG: "죽고싶 최악 끔찍 절망 비참 짜증 힘들 힘드 우울 슬퍼 슬프 슬픔 외로 외롭 화나 분노 미치겠 속상 "
                "답답 서럽 괴로 괴롭 지옥 막막 억울 한심 원망 비관",
        MILD: "싫 아프 아파 피곤 불안 걱정 무서 무섭 실망 후회 귀찮 지겹 지치 지쳤 망했 스트레스 눈물 울었 나빠 나쁘",
    },
}
SPECIALS = ["[PAD]", "[UNK]", "[CLS]", "[SEP]", "[MASK]"]
PUNCTUATION = list(".,!?~'\"()-:;…")


def vocabulary():
    """The pieces in id order, and their [negative, neutral, positive] weights."""
    weights = {}
    for label, levels in LEXICON.items():
        for weight, words in levels.items():
            for word in words.split():
                for piece in (word, "##" + word):
                    weights[piece] = [weight if k == label else -weight / 2 for k in range(3)]
    pieces = SPECIALS + PUNCTUATION + list(weights)
    singles = [chr(c) for c in range(0xAC00, 0xD7A4)] + [chr(c) for c in range(0x21, 0x7F) if chr(c).isalnum()]
    pieces += [p for s in singles for p in (s, "##" + s) if p not in weights]
    return pieces, np.array([weights.get(p, [0.0, 0.0, 0.0]) for p in pieces], dtype=np.float32)


def model(weights):
    """logits = sum over positions of (W[input_ids] + T[token_type_ids]) * attention_mask + bias."""
    seq = ["batch", "sequence"]
    inputs = [helper.make_tensor_value_info(n, TensorProto.INT64, seq)
              for n in ("input_ids", "attention_mask", "token_type_ids")]
    output = helper.make_tensor_value_info("logits", TensorProto.FLOAT, ["batch", 3])
    initializers = [
        numpy_helper.from_array(weights, "piece_weights"),
        numpy_helper.from_array(np.zeros((2, 3), dtype=np.float32), "segment_weights"),
        numpy_helper.from_array(np.array([0.0, NEUTRAL_BIAS, 0.0], dtype=np.float32), "bias"),
        numpy_helper.from_array(np.array([2], dtype=np.int64), "last_axis"),
        numpy_helper.from_array(np.array([1], dtype=np.int64), "sequence_axis"),
    ]
    nodes = [
        helper.make_node("Gather", ["piece_weights", "input_ids"], ["piece_scores"]),
        helper.make_node("Gather", ["segment_weights", "token_type_ids"], ["segment_scores"]),
        helper.make_node("Add", ["piece_scores", "segment_scores"], ["scores"]),
        helper.make_node("Cast", ["attention_mask"], ["mask"], to=TensorProto.FLOAT),
        helper.make_node("Unsqueeze", ["mask", "last_axis"], ["mask3"]),
        helper.make_node("Mul", ["scores", "mask3"], ["attended"]),
        helper.make_node("ReduceSum", ["attended", "sequence_axis"], ["summed"], keepdims=0),
        helper.make_node("Add", ["summed", "bias"], ["logits"]),
    ]
    graph = helper.make_graph(nodes, "bag_of_words_sentiment", inputs, [output], initializers)
    m = helper.make_model(graph, producer_name="alvabex stand-in (stubs/sentiment/make_model.py)",
                          opset_imports=[helper.make_opsetid("", 13)])
    m.ir_version = 7
    onnx.checker.check_model(m)
    return m


def main(out_dir):
    os.makedirs(out_dir, exist_ok=True)
    pieces, weights = vocabulary()
    with open(os.path.join(out_dir, "koelectra_vocab.txt"), "w", encoding="utf-8") as f:
        f.write("\n".join(pieces) + "\n")
    onnx.save(model(weights), os.path.join(out_dir, "koelectra_sentiment_v2_int8.onnx"))


if __name__ == "__main__":
    main(sys.argv[1])
