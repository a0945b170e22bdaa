package com.pelmevan.splusrewards

import android.os.Looper
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.pelmevan.splusrewards.stubs.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the host's part as the app joins it: MainActivity lives for each test (and is destroyed
 * after, so its collectors stop) and the modules come from AppPackage.
 */
abstract class AppHostTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var main: ActivityController<MainActivity>
    lateinit var modules: Map<String, NativeModule>

    @Before
    fun startApp() {
        AndroidKeyStoreStandIn.register()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        modules = AppPackage().createNativeModules(ReactApplicationContext(app)).associateBy { it.name }
    }

    @After
    fun stopApp() {
        main.pause().stop().destroy()
    }

    inline fun <reified T> module(): T = modules.values.filterIsInstance<T>().single()
}

/** Lets the main looper run until [done], as the app's main thread would meanwhile. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** JavaScript's side of a callback: records each call's arguments. */
class JsCallback : Callback {
    val calls = java.util.concurrent.CopyOnWriteArrayList<List<Any?>>()
    override fun invoke(vararg args: Any?) {
        calls.add(args.toList())
    }
}

/** JavaScript's side of a promise: records how it was settled. */
class JsPromise : Promise {
    @Volatile var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    override fun reject(code: String?, message: String?) {
        this.code = code
        this.message = message
        settled = true
    }

    override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.message)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    override fun reject(throwable: Throwable?) = reject(null, throwable?.message)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = reject(null, throwable?.message)
    override fun reject(code: String?, userInfo: WritableMap) = reject(code, null as String?)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, throwable?.message)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, message)
    override fun reject(message: String?) = reject(null, message)
}
