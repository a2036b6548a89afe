/*
 * Keeps a first-in, first-out queue of timed info and error notices. current discards expired
 * notices from the front and shows the oldest one still live.
 */
package com.brinotix.lotcscholar.services

class NotificationService {
    data class Notice(
        val message: String,
        val isError: Boolean,
        val expiresAt: Long,
        val createdAt: Long = System.currentTimeMillis()
    )

    private val queue = ArrayDeque<Notice>()

    fun info(message: String, durationMs: Long = 3_000L) {
        val now = System.currentTimeMillis()
        queue.addLast(Notice(message, false, now + durationMs, now))
    }

    fun error(message: String, durationMs: Long = 4_000L) {
        val now = System.currentTimeMillis()
        queue.addLast(Notice(message, true, now + durationMs, now))
    }

    fun current(): Notice? {
        // Only the head is checked. For example, with info (3 s) queued at t=0 and error (4 s) at
        // t=1, info is dropped at t=3.5 and the error then shows until t=5.
        while (queue.isNotEmpty() && queue.first().expiresAt < System.currentTimeMillis()) {
            queue.removeFirst()
        }
        return queue.firstOrNull()
    }
}
