// Stand-in for the syntax library's message bundle (com.intellij.platform.syntax.i18n).
package com.intellij.platform.syntax.i18n

import java.text.MessageFormat

/**
 * Looks a key up in the bundle's properties file when one is on the class path, else in
 * defaultMapping. Texts are MessageFormat patterns, applied only when parameters are given.
 */
class ResourceBundle(
  private val bundleClassName: String,
  private val pathToBundle: String,
  private val self: Any,
  private val defaultMapping: Map<String, String>,
) {
  private val bundle: java.util.ResourceBundle? by lazy {
    runCatching { java.util.ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, self.javaClass.classLoader) }.getOrNull()
  }

  fun message(key: String, vararg params: Any?): String {
    val text = runCatching { bundle?.getString(key) }.getOrNull() ?: defaultMapping[key]
               ?: error("No message '$key' in $bundleClassName")
    return if (params.isEmpty()) text else MessageFormat(text).format(params)
  }

  fun messagePointer(key: String, vararg params: Any?): () -> String = { message(key, *params) }
}
