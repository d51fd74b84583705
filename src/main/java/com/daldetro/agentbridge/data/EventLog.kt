/*
 * Keeps an event log in a JSON-lines file and mirrors the newest entries, newest first and capped
 * at 200, in a StateFlow. On construction it seeds the flow from the file's tail, and each record
 * call then appends to the file and prepends to the list under one lock.
 */
package com.daldetro.agentbridge.data

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Append-only event log. Persisted as JSON lines; the most recent entries
 * are also kept in memory and exposed as a flow.
 */
class EventLog(context: Context) {
    private val file = File(context.applicationContext.filesDir, "events.jsonl")
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()

    /**
     * readTail runs during construction, so file, json and lock must stay declared above this
     * line.
     */
    private val _recent = MutableStateFlow(readTail())
    val recent: StateFlow<List<Event>> = _recent.asStateFlow()

    fun record(kind: String, detail: String) {
        val event = Event(System.currentTimeMillis(), kind, detail)
        synchronized(lock) {
            try {
                // The newline ends each entry so readLines in readTail splits them apart.
                file.appendText(json.encodeToString(Event.serializer(), event) + "\n")
            } catch (t: Throwable) {
                Log.w(TAG, "could not append to event log", t)
            }
            // This runs even when the write failed, so recent can hold events the file lacks.
            _recent.value = (listOf(event) + _recent.value).take(MAX_IN_MEMORY)
        }
    }

    private fun readTail(): List<Event> = synchronized(lock) {
        if (!file.exists()) return emptyList()
        return try {
            // Reads the whole file, keeps the last 200 lines and reverses them to match the
            // newest-first list.
            file.readLines()
                .takeLast(MAX_IN_MEMORY)
                .mapNotNull { line ->
                    if (line.isBlank()) {
                        null
                    } else {
                        try {
                            json.decodeFromString(Event.serializer(), line)
                        } catch (_: Throwable) {
                            // Lines that fail to decode are skipped.
                            null
                        }
                    }
                }
                .reversed()
        } catch (t: Throwable) {
            Log.w(TAG, "could not read event log", t)
            emptyList()
        }
    }

    private companion object {
        const val TAG = "EventLog"
        const val MAX_IN_MEMORY = 200
    }
}
