package app.activityresult

import android.content.Context
import android.content.Intent

/**
 * Translates between an [Intent] and a typed output, providing type safe handling of contract
 * parameters and result.
 */
abstract class ActivityResultContract<I, O> {

    /**
     * Create an [Intent] to execute given the provided [Context] and input to this contract.
     */
    public abstract fun createIntent(
        context: Context,
        input: I
    ): Intent

    /**
     * Convert a result code and the returned [Intent] to an output of the contract.
     */
    public abstract fun parseResult(
        resultCode: Int,
        intent: Intent?
    ): O

    /**
     * Optionally provides the result synchronously, without launching an activity.
     *
     * Returning null from this method indicates that the Activity should be launched
     * for result as usual.
     */
    public open fun getSynchronousResult(
        context: Context,
        input: I
    ): Result<O>? = null

    /**
     * Wrapper object holding a value of type [T].
     */
    public class Result<T>(public val value: T)
}
