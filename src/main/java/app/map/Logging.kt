/*
 * Kotlin log helpers, each handing the caller object and a lazily built message lambda to LogKt
 * unchanged; Java callers see them as static methods of a class named Logging. Each level comes as
 * a function taking the object, as an extension on Any, or as both.
 */
@file:JvmName("Logging")

package app.map

// The Kotlin forms of the log calls, `logX(obj) { }` and `obj.logX { }`, both handed on to LogKt.

fun logError(obj: Any, message: () -> String) = LogKt.logError(obj, message)
/**
 * The JvmName is needed because this extension and logError(obj, message) both compile to a static
 * method taking (Object, Function0), which would clash on the JVM.
 */
@JvmName("logErrorOn") fun Any.logError(message: () -> String) = LogKt.logError(this, message)
fun logWarning(obj: Any, message: () -> String) = LogKt.logWarning(obj, message)
fun logInfo(obj: Any, message: () -> String) = LogKt.logInfo(obj, message)
@JvmName("logInfoOn") fun Any.logInfo(message: () -> String) = LogKt.logInfo(this, message)
fun logDebug(obj: Any, message: () -> String) = LogKt.logDebug(obj, message)
@JvmName("logDebugOn") fun Any.logDebug(message: () -> String) = LogKt.logDebug(this, message)
fun logVerbose(obj: Any, message: () -> String) = LogKt.logVerbose(obj, message)
@JvmName("logSilentOn") fun Any.logSilent(message: () -> String) = LogKt.logSilent(this, message)
fun logSilentA(obj: Any, message: () -> String) = LogKt.logSilentA(obj, message)
@JvmName("logSilentAOn") fun Any.logSilentA(message: () -> String) = LogKt.logSilentA(this, message)
fun logSilentC(obj: Any, message: () -> String) = LogKt.logSilentC(obj, message)
@JvmName("logSilentCOn") fun Any.logSilentC(message: () -> String) = LogKt.logSilentC(this, message)
