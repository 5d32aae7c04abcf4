/*
 * Declares an interface of three methods, one taking an integer rating and a message.
 */
package com.stepstone.apprating.b

interface b {
    fun a(rating: Int, message: String)
    fun b()
    fun l()
}
