package ru.rustore.sdk.core.tasks

/**
 * Stand-in for the RuStore core task library (not served here): a result that arrives once,
 * through the task's result provider, and is handed to the listeners added before or after.
 */
class Task<T> {
    interface TaskResultProvider<T> {
        fun setTaskSuccessResult(result: T)
        fun setTaskErrorResult(throwable: Throwable)
    }

    private var outcome: Result<T>? = null
    private val successListeners = mutableListOf<OnSuccessListener<T>>()
    private val failureListeners = mutableListOf<OnFailureListener>()

    val resultProvider: TaskResultProvider<T> = object : TaskResultProvider<T> {
        override fun setTaskSuccessResult(result: T) = complete(Result.success(result))
        override fun setTaskErrorResult(throwable: Throwable) = complete(Result.failure(throwable))
    }

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        val done = synchronized(this) { outcome.also { if (it == null) successListeners.add(listener) } }
        done?.onSuccess { listener.onSuccess(it) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        val done = synchronized(this) { outcome.also { if (it == null) failureListeners.add(listener) } }
        done?.onFailure { listener.onFailure(it) }
        return this
    }

    private fun complete(result: Result<T>) {
        synchronized(this) {
            if (outcome != null) return
            outcome = result
        }
        result.onSuccess { value -> successListeners.forEach { it.onSuccess(value) } }
        result.onFailure { error -> failureListeners.forEach { it.onFailure(error) } }
    }

    companion object {
        /** A task completed with what the block returns or throws. */
        fun <T> of(block: () -> T): Task<T> = Task<T>().apply {
            runCatching(block).fold(resultProvider::setTaskSuccessResult, resultProvider::setTaskErrorResult)
        }
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(throwable: Throwable)
}

fun interface OnCompletionListener {
    fun onComplete(throwable: Throwable?)
}
