/*
 * Runs the given lambda on a new thread, after Thread's own run.
 */
package com.fg.iloveny.Core

class ActionThread(private val action: () -> Unit) :
    Thread() {

    override fun run() {
        super.run()
        this.action()
    }

}
