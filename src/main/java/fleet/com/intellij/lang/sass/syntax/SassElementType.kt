/*
 * Builds a SyntaxElementType from a debug name and an optional lazy parser, passing both through
 * unchanged.
 */
package fleet.com.intellij.lang.sass.syntax

import com.intellij.platform.syntax.LazyParser
import com.intellij.platform.syntax.SyntaxElementType

public fun SassElementType(debugName: String, lazyParser: LazyParser? = null): SyntaxElementType = SyntaxElementType(debugName, lazyParser)
