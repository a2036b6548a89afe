package com.brinotix.lotcscholar.data.loaders

/**
 * Result of a data loading operation, distinguishing between success,
 * partial success (fallback to defaults), and failure.
 */
sealed class LoadOutcome<out T> {
    /** Data loaded successfully from JSON files. */
    data class Success<T>(val data: T, val count: Int = 0) : LoadOutcome<T>()

    /** Loading failed but defaults were used. Includes the error description. */
    data class Fallback<T>(val data: T, val reason: String) : LoadOutcome<T>()

    /** Loading failed and no usable fallback was available. */
    data class Failure(val error: String, val exception: Throwable? = null) : LoadOutcome<Nothing>()

    /** Whether this outcome is a Success. */
    val isSuccess: Boolean get() = this is Success
    /**
     * Fallback still carries data, so only Failure yields null here, although isSuccess is false
     * for Fallback.
     */
    val dataOrNull: T? get() = when (this) {
        is Success -> data
        is Fallback -> data
        is Failure -> null
    }
}
