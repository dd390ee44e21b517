package com.alvabex

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.jvm.internal.Ref

/**
 * 진단 행을 디스크에 쌓아 두는 운송대.
 * - `pending.tsv` — 미확인 행(행 = `id<TAB>epoch_ms<TAB>payload`). [acknowledge]로만 제거한다.
 * - `history.tsv` — 확인된 행을 포함한 최근 [MAX_HISTORY]행.
 *
 * id에는 탭을, 페이로드에는 탭과 개행을 허용하지 않는다. 파일을 열고 옮기는 일은
 * [writeOwned] 안에서 돈다.
 */
class SttDiagnosticOutbox(
    private val dir: File,
    private val writeOwned: (() -> Unit) -> Unit = { it() },
    private val clock: () -> Long,
) {
    companion object {
        const val MAX_PENDING = 512
        const val MAX_HISTORY = 2048
        const val MAX_ROW_BYTES = 4096
        /**
         * 7 days = 604,800,000 ms. Rows older than this are dropped whenever a file is read.
         */
        const val RETENTION_MS = 7L * 24 * 60 * 60 * 1000

        fun parseRow(outbox: SttDiagnosticOutbox, line: String): Row? = outbox.parseRow(line)

        /** Opens [target] for [write], creating the directory first. */
        @Suppress("UNCHECKED_CAST")
        fun openWriteStream(outbox: SttDiagnosticOutbox, stream: Ref.ObjectRef<*>, target: File) {
            check(outbox.dir.isDirectory || outbox.dir.mkdirs())
            (stream as Ref.ObjectRef<FileOutputStream?>).element = FileOutputStream(target)
        }
    }

    private val pending = File(dir, "pending.tsv")
    private val history = File(dir, "history.tsv")
    // This count is not persisted. The first append on each instance therefore always rewrites
    // both files first.
    private var writes = 0

    /**
     * 행 하나를 두 파일에 덧붙인다. pending은 fsync 뒤 복귀한다.
     * 첫 기록이거나 크기 상한을 넘을 참이면 먼저 행 수 상한으로 다시 쓰고,
     * 32번째 기록마다 또는 상한을 넘었으면 기록 뒤에 다시 쓴다.
     */
    fun append(row: Row) {
        require('\t' !in row.id && '\n' !in row.payload && row.payload.all { it != '\t' })
        // The payload may use 3,976 bytes. The rest is room for the id, the timestamp and the two
        // tabs, so the line stays within the MAX_ROW_BYTES that parseRow accepts.
        require(row.payload.toByteArray().size <= MAX_ROW_BYTES - 120)  // 앞 헤더 몫
        val encoded = "${row.id}\t${row.at}\t${row.payload}\n".toByteArray()
        // The cap is 512 × 4096 = 2,097,152 bytes. MAX_PENDING - 1 leaves room for the row added
        // below.
        if (writes == 0 || pending.length() + encoded.size > MAX_PENDING * MAX_ROW_BYTES) {
            write(pending, read(pending).takeLast(MAX_PENDING - 1))
        }
        if (writes == 0 || history.length() + encoded.size > MAX_HISTORY * MAX_ROW_BYTES) {
            write(history, read(history).takeLast(MAX_HISTORY - 1))
        }
        append(pending, encoded, fsync = true)
        append(history, encoded, fsync = false)
        ++writes
        // Trimming otherwise runs only on every 32nd append.
        if (writes % 32 != 0 &&
            pending.length() <= MAX_PENDING * MAX_ROW_BYTES &&
            history.length() <= MAX_HISTORY * MAX_ROW_BYTES) return
        write(pending, read(pending).takeLast(MAX_PENDING))
        write(history, read(history).takeLast(MAX_HISTORY))
    }

    private fun append(file: File, encoded: ByteArray, fsync: Boolean) {
        var stream: FileOutputStream? = null
        try {
            writeOwned {
                check(dir.isDirectory || dir.mkdirs())
                stream = FileOutputStream(file, true)
                stream!!.write(encoded)
            }
            // The sync runs outside writeOwned, on the stream opened inside it.
            if (fsync) stream!!.fd.sync()   // 안정 저장소 커밋
        } finally {
            stream?.close()
        }
    }

    private fun read(file: File): List<Row> {
        // 없거나 너무 큰 파일은 빈 이력으로 본다.
        if (!file.exists() || file.length() > MAX_HISTORY * MAX_ROW_BYTES) return emptyList()
        return file.bufferedReader().useLines { lines ->
            lines.mapNotNull(::parseRow).toList()
        }
    }

    /**
     * 디스크 한 줄 → [Row]. 형식이 어긋나거나 너무 길거나 보관 기간을 넘긴 행은 `null`.
     */
    private fun parseRow(line: String): Row? {
        // With limit 3, any further tabs stay inside the payload cell.
        val cells = line.split('\t', limit = 3)
        val at = cells.getOrNull(1)?.toLongOrNull()
        if (cells.size != 3 || at == null ||
            cells[0].length > 100 ||
            line.toByteArray().size > MAX_ROW_BYTES ||
            at < clock() - RETENTION_MS
        ) return null
        return Row(id = cells[0], at = at, payload = cells[2])
    }

    private fun write(file: File, rows: List<Row>) {
        // 임시 파일에 쓴 뒤 원자 이동. 부분 기록이 있어도 원본은 온전.
        val target = File(dir, file.name + ".tmp")
        val stream = Ref.ObjectRef<FileOutputStream?>()
        try {
            writeOwned { openWriteStream(this, stream, target) }
            stream.element!!.use { out ->
                rows.forEach { row ->
                    out.write("${row.id}\t${row.at}\t${row.payload}\n".toByteArray())
                }
                out.fd.sync()   // 이동 전 내용 커밋
            }
            writeOwned {
                Files.move(
                    target.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }
        } finally {
            stream.element?.close()
            // After a successful move the temp file is gone and this does nothing. After a failure
            // it removes the partial file.
            target.delete()
        }
    }

    /** 송신 성공 확인: [ids] 행을 미확인 이력에서 삭제. 원자 교체 — 기록 도중
        죽어도 원본 pending이 절단되지 않는다. */
    fun acknowledge(ids: Set<String>) {
        // Because read filters rows, this also drops expired and malformed rows that were not in
        // ids.
        val remaining = read(pending).filterNot { it.id in ids }
        write(pending, remaining)
    }

    /** 다음 전송 배치: 최근 [MAX_PENDING]행 중 앞의 20행. */
    fun batch(): List<Row> = read(pending).takeLast(MAX_PENDING).take(20)

    data class Row(val id: String, val at: Long, val payload: String)
}
