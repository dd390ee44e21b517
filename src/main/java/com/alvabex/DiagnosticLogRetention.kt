/*
 * pruneIfDue works out the cutoff and sends each recognised file name to pruneCsv with its
 * timestamp column. pruneCsv streams the kept rows into a sibling temp file and passes it to the
 * injected replaceFile only when at least one row was dropped. Any exception from a file goes to
 * onError, and the loop moves on to the next file. The temp file is deleted in finally whether or
 * not replaceFile used it.
 */
package com.alvabex

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** 진단 CSV 보존 정리: KST 날짜 기준 90일 이전 타임스탬프를 가진 행만 제거한다.
 *  타임스탬프 컬럼이 없거나 값을 읽을 수 없으면 행을 보존한다.
 *  sessions.csv 와 그 archive = startedAt 컬럼, shadow 파일과 그 archive = wallTs 컬럼.
 *  날짜가 바뀐 뒤 첫 호출에서만 실행된다. */
internal class DiagnosticLogRetention(
    private val replaceFile: (source: File, dest: File) -> Unit,
    private val onError: (Exception) -> Unit,
) {
    /**
     * Null until the first call, so the first call always runs a pass.
     */
    private var lastCheckedDate: LocalDate? = null
    private val kst: ZoneId = ZoneId.of("Asia/Seoul")
    private val sessionArchive = Regex("sessions_\\d{8}_\\d{4}\\.old\\.csv")
    private val shadowArchive = Regex("shadow_\\d{8}_\\d{4}\\.old\\.csv")
    private val shortShadowArchive =
        Regex("short_window_shadow_\\d{8}_\\d{4}\\.old\\.csv")

    private fun pruneCsv(file: File, tsCol: String, thresholdMs: Long) {
        // Fixed temp name for each file; any leftover from an earlier pass is overwritten when it
        // is opened for writing.
        val tmp = File(file.parentFile, "${file.name}.prune.tmp")
        var changed = false
        try {
            file.bufferedReader(Charsets.UTF_8).use { reader ->
                val header = reader.readLine() ?: return
                // The BOM is removed only for the column lookup; the header is written back
                // unchanged.
                val cols = header.removePrefix("\uFEFF").split(',')
                val idx = cols.indexOf(tsCol)
                if (idx < 0) return
                tmp.outputStream().use { out ->
                    out.bufferedWriter(Charsets.UTF_8).use { writer ->
                        writer.appendLine(header)
                        reader.forEachLine { line ->
                            val raw = line.split(',', limit = idx + 2).getOrNull(idx)?.trim()?.toLongOrNull()
                            // Rows with zero or negative stamps are kept as well; a row is dropped
                            // only when its stamp is strictly below the cutoff.
                            if (raw != null && raw > 0L && raw < thresholdMs) {
                                changed = true // 90일 기준 미만 행 = 제거 대상
                            } else {
                                writer.appendLine(line)
                            }
                        }
                        writer.flush()
                        // Forces the temp file's bytes to disk before replaceFile swaps it in.
                        out.fd.sync()
                    }
                }
            }
            if (changed) replaceFile(tmp, file)
        } finally {
            tmp.delete()
        }
    }

    fun pruneIfDue(directory: File, nowMs: Long = System.currentTimeMillis()) {
        val today = Instant.ofEpochMilli(nowMs).atZone(kst).toLocalDate()
        if (lastCheckedDate == today) return
        lastCheckedDate = today
        // The cutoff is KST midnight 90 days before today: a row one ms before that midnight is
        // dropped, and one exactly at it is kept.
        val thresholdMs = today.minusDays(90).atStartOfDay(kst).toInstant().toEpochMilli()
        // If listFiles returns null, for example for a missing directory, nothing is processed.
        directory.listFiles().orEmpty().forEach { f ->
            when {
                // Both the live file and the archive names go to the same column; archive names
                // must be the prefix, 8 digits, an underscore, 4 digits, then ".old.csv".
                f.name == "sessions.csv" || sessionArchive.matches(f.name) -> if (f.isFile) try {
                    pruneCsv(f, "startedAt", thresholdMs)
                } catch (e: Exception) {
                    onError(e)
                }
                f.name == "shadow_route.csv" -> if (f.isFile) try {
                    pruneCsv(f, "wallTs", thresholdMs)
                } catch (e: Exception) {
                    onError(e)
                }
                shadowArchive.matches(f.name) -> if (f.isFile) try {
                    pruneCsv(f, "wallTs", thresholdMs)
                } catch (e: Exception) {
                    onError(e)
                }
                // matches needs the whole name to match, so short_window_shadow archives never
                // fall into the shadowArchive branch above.
                f.name == "short_window_shadow.csv" -> if (f.isFile) try {
                    pruneCsv(f, "wallTs", thresholdMs)
                } catch (e: Exception) {
                    onError(e)
                }
                shortShadowArchive.matches(f.name) -> if (f.isFile) try {
                    pruneCsv(f, "wallTs", thresholdMs)
                } catch (e: Exception) {
                    onError(e)
                }
            }
        }
    }
}
