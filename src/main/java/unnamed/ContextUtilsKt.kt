package unnamed

import android.app.Activity
import android.content.Context

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ContextUtilsKt {
    // Starts the body as a coroutine of scope on context; mask says which launch arguments took their defaults (2: the start mode)
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext, block: BinaryFunction, mask: Int): Job =
        scope.launch(context) { block.invoke(LaunchScope(coroutineContext), null) }

    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        ContextCompat.checkSelfPermission(context, permission)

    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
}
