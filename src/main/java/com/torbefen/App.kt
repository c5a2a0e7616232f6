package com.torbefen

import android.app.Application
import android.content.Context

/**
 * The application. Keeps itself so that code without a Context of its own (the preferences,
 * the network check) can reach the application context.
 */
open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private var instance: App? = null

        fun applicationContext(): Context = instance!!.applicationContext
    }
}
