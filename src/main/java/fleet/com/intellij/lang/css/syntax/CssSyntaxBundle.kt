/*
 * Resolves CSS syntax message keys through one ResourceBundle built when this object is
 * initialised, with DefaultCssSyntaxResources.mappings handed over as its built-in texts.
 */
package fleet.com.intellij.lang.css.syntax

import com.intellij.platform.syntax.i18n.ResourceBundle

/**
 * Message Resource Bundle: messages.CssSyntaxBundle
 */
object CssSyntaxBundle {
  const val BUNDLE = "messages.CssSyntaxBundle"

  val resourceBundle: ResourceBundle = run {
    // Read once as the constructor argument below, so the mapping is loaded with the bundle.
    val defaultMapping by lazy { DefaultCssSyntaxResources.mappings }
    ResourceBundle("fleet.com.intellij.lang.css.syntax.CssSyntaxBundle", BUNDLE, this, defaultMapping)
  }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = resourceBundle.message(key, *params)

  @JvmStatic
  @Suppress("unused")
  fun messagePointer(
    key: String,
    vararg params: Any?,
  ): () -> String = resourceBundle.messagePointer(key, *params)
}
