/*
 * Exposes localized Sass syntax messages through one ResourceBundle named by BUNDLE. message
 * formats a text at once, while messagePointer returns a function that produces the text when
 * called.
 */
package fleet.com.intellij.lang.sass.syntax

import com.intellij.platform.syntax.i18n.ResourceBundle

/**
 * Message Resource Bundle: messages.SassSyntaxBundle
 */
object SassSyntaxBundle {
  const val BUNDLE = "messages.SassSyntaxBundle"

  val resourceBundle: ResourceBundle = run {
    val defaultMapping by lazy { DefaultSassSyntaxResources.mappings }
    // The bundle is built once, when the object initializes, from this object and the default Sass
    // mappings.
    ResourceBundle("fleet.com.intellij.lang.sass.syntax.SassSyntaxBundle", BUNDLE, this, defaultMapping)
  }

  @JvmStatic
  @Suppress("unused")
  fun message(key: String, vararg params: Any?): String = resourceBundle.message(key, *params)

  @JvmStatic
  @Suppress("unused")
  fun messagePointer(
    key: String,
    vararg params: Any?,
  ): () -> String = resourceBundle.messagePointer(key, *params)
}
