package com.callalor.connect

import okio.Buffer
import okio.ForwardingSource
import okio.Source

/** Mesure l’envoi vers la Fire TV à partir des octets réellement lus dans le stream APK. */
private class TrackedApkSource(
    private val total: Long,
    private val model: InstallerViewModel,
    source: Source
) : ForwardingSource(source) {
    private var sent = 0L
    /**
     * Starting at -1 makes the first counted read report, even at 0 %.
     */
    private var lastPercent = -1

    override fun read(sink: Buffer, byteCount: Long): Long {
        val read = super.read(sink, byteCount)
        if (read > 0L) {
            sent += read
            // Multiply before dividing to keep whole percents: 512 of 2048 bytes gives 25.
            val percent = ((sent * 100L) / total).toInt().coerceIn(0, 100)
            // Reports only when the percent changes, so at most 101 updates.
            if (percent != lastPercent) {
                lastPercent = percent
                model.setTransferProgress(percent / 100f)
            }
        }
        return read
    }
}
