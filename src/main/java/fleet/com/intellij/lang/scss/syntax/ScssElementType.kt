/*
 * Builds an SCSS syntax element type from a name and an optional lazy parser.
 */
package fleet.com.intellij.lang.scss.syntax

import com.intellij.platform.syntax.LazyParser
import com.intellij.platform.syntax.SyntaxElementType

internal fun ScssElementType(
  name: String,
  lazyParser: LazyParser? = null,
): SyntaxElementType = SyntaxElementType(name, lazyParser)
