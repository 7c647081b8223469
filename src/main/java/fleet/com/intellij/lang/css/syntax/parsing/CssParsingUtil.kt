package fleet.com.intellij.lang.css.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.syntaxElementTypeSetOf

import fleet.com.intellij.lang.css.syntax.CssElementTypes

private val CSS_EXPRESSION_TYPES = syntaxElementTypeSetOf(
  CssElementTypes.CSS_NUMBER, CssElementTypes.CSS_STRING_TOKEN, CssElementTypes.CSS_HASH, CssElementTypes.CSS_PERIOD,
  CssElementTypes.CSS_COMMA, CssElementTypes.CSS_COLON, CssElementTypes.CSS_PLUS, CssElementTypes.CSS_MINUS,
  CssElementTypes.CSS_ASTERISK, CssElementTypes.CSS_SLASH, CssElementTypes.CSS_PERCENT, CssElementTypes.CSS_EQ,
  CssElementTypes.CSS_GT, CssElementTypes.CSS_LT, CssElementTypes.CSS_GE, CssElementTypes.CSS_LE,
)

/**
 * True for the tokens taken as they are inside an `expression(...)` value: literals and
 * punctuation. Parentheses are not among them, since the caller counts them.
 */
fun isCssExpressionType(type: SyntaxElementType?): Boolean = CSS_EXPRESSION_TYPES.containsNullable(type)

/** True for the `supports` keyword that opens the supports condition of an `@import`. */
fun isSupportsClause(tokenType: SyntaxElementType?, tokenText: String?): Boolean =
  (tokenType == CssElementTypes.CSS_FUNCTION_TOKEN || tokenType == CssElementTypes.CSS_IDENT) && "supports".equals(tokenText, ignoreCase = true)
