/*
 * Declares the SCSS token element types as shared singletons and groups them into sets for
 * membership checks. Each type is a ScssElementType created once with a debug name, and the sets
 * mix these with CSS types so one test covers both. ScssLexer merges tokens from COMMENTS, and
 * ScssMathParser branches on VARIABLE and INTERPOLATION_PREFIX.
 */
package fleet.com.intellij.lang.scss.syntax.lexing

import com.intellij.platform.syntax.syntaxElementTypeSetOf

import fleet.com.intellij.lang.css.syntax.CssElementTypes
import fleet.com.intellij.lang.scss.syntax.ScssElementType

import kotlin.jvm.JvmField

object ScssTokenTypes {

  @JvmField val FUNCTION_KEYWORD = ScssElementType("SCSS_FUNCTION_KEYWORD")
  @JvmField val RETURN = ScssElementType("SCSS_RETURN")
  @JvmField val VARIABLE = ScssElementType("SCSS_VARIABLE")
  @JvmField val INCLUDE = ScssElementType("SCSS_INCLUDE")
  @JvmField val MIXIN = ScssElementType("SCSS_MIXIN")
  @JvmField val IF = ScssElementType("SCSS_IF")
  @JvmField val ELSE = ScssElementType("SCSS_ELSE")
  @JvmField val WHILE = ScssElementType("SCSS_WHILE")
  @JvmField val FOR = ScssElementType("SCSS_FOR")
  @JvmField val EACH = ScssElementType("SCSS_EACH")
  @JvmField val EXTEND = ScssElementType("SCSS_EXTEND")
  @JvmField val WARN = ScssElementType("SCSS_WARN")
  @JvmField val ERROR = ScssElementType("SCSS_ERROR")
  @JvmField val DEBUG = ScssElementType("SCSS_DEBUG")
  @JvmField val USE = ScssElementType("SCSS_USE")
  @JvmField val FORWARD = ScssElementType("SCSS_FORWARD")
  @JvmField val KEYWORD = ScssElementType("SCSS_KEYWORD")
  @JvmField val DEFAULT = ScssElementType("SCSS_DEFAULT")
  @JvmField val AT_ROOT_SYM = ScssElementType("SCSS_AT_ROOT")
  @JvmField val GLOBAL = ScssElementType("SCSS_GLOBAL_FLAG")
  @JvmField val OPTIONAL = ScssElementType("SCSS_OPTIONAL_FLAG")
  @JvmField val DYNAMIC = ScssElementType("SCSS_DYNAMIC_FLAG")

  /**
   * Must stay below every type it lists, because object properties initialize top to bottom and an
   * earlier reference would read null. MIXIN, INCLUDE, EXTEND, VARIABLE, DEFAULT and the three
   * flags are not members.
   */
  @JvmField val KEYWORDS = syntaxElementTypeSetOf(
    IF, ELSE, WHILE, FOR, WARN, ERROR, DEBUG, USE, FORWARD, EACH, RETURN, AT_ROOT_SYM, FUNCTION_KEYWORD, KEYWORD
  )

  @JvmField val COMMENT = ScssElementType("SCSS_COMMENT")
  @JvmField val EQQ = ScssElementType("SCSS_EQQ")
  @JvmField val NEQ = ScssElementType("SCSS_NEQ")
  @JvmField val AND = ScssElementType("SCSS_AND")
  @JvmField val OR = ScssElementType("SCSS_OR")
  @JvmField val NOT = ScssElementType("SCSS_NOT")
  @JvmField val CONTENT = ScssElementType("SCSS_CONTENT")
  @JvmField val HASH_SIGN = ScssElementType("HASH_SIGN")
  @JvmField val UNDERSCORE = ScssElementType("UNDERSCORE")
  @JvmField val INTERPOLATION_PREFIX = ScssElementType("SCSS_INTERPOLATION_PREFIX")
  @JvmField val INTERPOLATION_SUFFIX = ScssElementType("SCSS_INTERPOLATION_SUFFIX")

  /**
   * Lets one test accept CSS identifiers, the ampersand, the underscore, the interpolation prefix
   * and the OR, AND and NOT tokens alike.
   */
  @JvmField val IDENT_AND_INTERPOLATION = syntaxElementTypeSetOf(CssElementTypes.CSS_IDENT,
                                                                 OR, AND, INTERPOLATION_PREFIX,
                                                                 UNDERSCORE, NOT, CssElementTypes.CSS_AMPERSAND)

  @JvmField val ELEMENTS_AFTER_INTERPOLATION = syntaxElementTypeSetOf(CssElementTypes.CSS_NUMBER,
                                                                      CssElementTypes.CSS_MINUS)

  /**
   * Extends the CSS comment set with the SCSS COMMENT type, and is declared after COMMENT for the
   * same initialization order.
   */
  @JvmField val COMMENTS = CssElementTypes.COMMENTS.plus(COMMENT)

}
