// Stand-in for the two org.jetbrains.annotations the project uses (Contract, Nls).
package org.jetbrains.annotations

@Retention(AnnotationRetention.BINARY)
annotation class Contract(val value: String = "", val pure: Boolean = false, val mutates: String = "")

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class Nls
