/*
 * Builds one AppGraph when the process starts, and any Context can reach it through the companion,
 * which casts applicationContext to this class.
 */
package com.ixverix.stocktapandroid

import android.app.Application
import android.content.Context
import com.ixverix.stocktapandroid.di.AppGraph

class StockTapApplication : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
    }

    companion object {
        fun graph(context: Context): AppGraph =
            (context.applicationContext as StockTapApplication).graph
    }
}
