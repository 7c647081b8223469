/*
 * Collects the token types shared by the Sass lexer and parser. Most are aliases of existing CSS
 * or SCSS types, so a check against a Sass name matches the very same object those languages use.
 * A few Sass-only types are created here: the two comment kinds, indent, end of line, underscore,
 * operation and only. Sets built from these group comments, keywords, operators, loops, mixin
 * names and whitespace for membership tests.
 */
package fleet.com.intellij.lang.sass.syntax.lexing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.syntaxElementTypeSetOf

import fleet.com.intellij.lang.css.syntax.CssElementTypes
import fleet.com.intellij.lang.sass.syntax.SassElementType
import fleet.com.intellij.lang.scss.syntax.lexing.ScssTokenTypes

object SassTokenTypes {
  /**
   * The interpolation boundaries are the SCSS types themselves, so both syntaxes produce identical
   * tokens around interpolation.
   */
  @JvmField val INTERPOLATION_PREFIX: SyntaxElementType = ScssTokenTypes.INTERPOLATION_PREFIX
  @JvmField val INTERPOLATION_SUFFIX: SyntaxElementType = ScssTokenTypes.INTERPOLATION_SUFFIX

  @JvmField val HASH_SIGN: SyntaxElementType = ScssTokenTypes.HASH_SIGN

  /**
   * These control, debug, module and function keywords reuse SCSS types, and every one of them
   * from ELSE through RETURN also appears in KEYWORDS.
   */
  @JvmField val ELSE: SyntaxElementType = ScssTokenTypes.ELSE
  @JvmField val IF: SyntaxElementType = ScssTokenTypes.IF
  @JvmField val WHILE: SyntaxElementType = ScssTokenTypes.WHILE
  @JvmField val FOR: SyntaxElementType = ScssTokenTypes.FOR
  @JvmField val EACH: SyntaxElementType = ScssTokenTypes.EACH
  @JvmField val WARN: SyntaxElementType = ScssTokenTypes.WARN
  @JvmField val ERROR: SyntaxElementType = ScssTokenTypes.ERROR
  @JvmField val DEBUG: SyntaxElementType = ScssTokenTypes.DEBUG
  @JvmField val USE: SyntaxElementType = ScssTokenTypes.USE
  @JvmField val FORWARD: SyntaxElementType = ScssTokenTypes.FORWARD
  @JvmField val FUNCTION_KEYWORD: SyntaxElementType = ScssTokenTypes.FUNCTION_KEYWORD
  @JvmField val RETURN: SyntaxElementType = ScssTokenTypes.RETURN

  /**
   * This is the CSS function token; MIXIN_NAMES pairs it with IDENTIFIER.
   */
  @JvmField val FUNCTION_TOKEN: SyntaxElementType = CssElementTypes.CSS_FUNCTION_TOKEN

  @JvmField val IDENTIFIER: SyntaxElementType = CssElementTypes.CSS_IDENT
  @JvmField val VARIABLE: SyntaxElementType = ScssTokenTypes.VARIABLE
  /**
   * STRING is CSS_STRING_TOKEN, the type SassLexer merges when chunks are adjacent.
   */
  @JvmField val STRING: SyntaxElementType = CssElementTypes.CSS_STRING_TOKEN

  @JvmField val CSS_ATKEYWORD: SyntaxElementType = CssElementTypes.CSS_ATKEYWORD

  @JvmField val EXTEND_TOKEN: SyntaxElementType = ScssTokenTypes.EXTEND
  @JvmField val AT_ROOT_TOKEN: SyntaxElementType = ScssTokenTypes.AT_ROOT_SYM

  @JvmField val INCLUDE: SyntaxElementType = ScssTokenTypes.INCLUDE

  /**
   * Both comment kinds are new Sass types. COMMENTS adds them to the CSS comment set, which the
   * syntax definition and the merging lexer both use.
   */
  @JvmField val SILENT_COMMENT: SyntaxElementType = SassElementType("SASS_SILENT_COMMENT")
  @JvmField val LOUD_COMMENT: SyntaxElementType = SassElementType("SASS_LOUD_COMMENT")

  @JvmField val MIXIN: SyntaxElementType = ScssTokenTypes.MIXIN

  /**
   * OPERATION is a Sass-only type that OPERATORS includes.
   */
  @JvmField val OPERATION: SyntaxElementType = SassElementType("operation")

  @JvmField val WHITE_SPACE: SyntaxElementType = CssElementTypes.CSS_WHITE_SPACE
  /**
   * INDENT and EOL are new types, not CSS whitespace.
   */
  @JvmField val INDENT: SyntaxElementType = SassElementType("indent")
  @JvmField val EOL: SyntaxElementType = SassElementType("end of line")

  @JvmField val COLON: SyntaxElementType = CssElementTypes.CSS_COLON
  @JvmField val SEMICOLON: SyntaxElementType = CssElementTypes.CSS_SEMICOLON
  /**
   * CHARACTER is the CSS bad-character type, and SassLexer merges runs of it.
   */
  @JvmField val CHARACTER: SyntaxElementType = CssElementTypes.CSS_BAD_CHARACTER
  @JvmField val NUMBER: SyntaxElementType = CssElementTypes.CSS_NUMBER

  @JvmField val PLUS: SyntaxElementType = CssElementTypes.CSS_PLUS
  @JvmField val MINUS: SyntaxElementType = CssElementTypes.CSS_MINUS
  @JvmField val MULTIPLY: SyntaxElementType = CssElementTypes.CSS_ASTERISK
  @JvmField val DIVIDE: SyntaxElementType = CssElementTypes.CSS_SLASH
  /**
   * UNDERSCORE is created here rather than borrowed from CSS.
   */
  @JvmField val UNDERSCORE: SyntaxElementType = SassElementType("underscore")

  /**
   * This set holds five types, so testing against it accepts MINUS or UNDERSCORE as readily as
   * IDENTIFIER, NUMBER or an interpolation prefix.
   */
  @JvmField val TOKENS_AFTER_INTERPOLATION_OR_IDENT: SyntaxElementTypeSet =
    syntaxElementTypeSetOf(IDENTIFIER, INTERPOLATION_PREFIX, NUMBER, MINUS, UNDERSCORE)
  @JvmField val EQQ: SyntaxElementType = ScssTokenTypes.EQQ
  @JvmField val NEQ: SyntaxElementType = ScssTokenTypes.NEQ
  @JvmField val AND: SyntaxElementType = ScssTokenTypes.AND
  @JvmField val OR: SyntaxElementType = ScssTokenTypes.OR
  @JvmField val NOT: SyntaxElementType = ScssTokenTypes.NOT
  /**
   * Unlike the logical keywords above, which come from SCSS, ONLY is a Sass-only type.
   */
  @JvmField val ONLY: SyntaxElementType = SassElementType("only")

  @JvmField val TILDA: SyntaxElementType = CssElementTypes.CSS_TILDA
  @JvmField val EQUALS: SyntaxElementType = CssElementTypes.CSS_EQ
  @JvmField val IMPORTANT: SyntaxElementType = CssElementTypes.CSS_IMPORTANT

  @JvmField val GLOBAL: SyntaxElementType = ScssTokenTypes.GLOBAL
  @JvmField val OPTIONAL: SyntaxElementType = ScssTokenTypes.OPTIONAL
  @JvmField val DYNAMIC: SyntaxElementType = ScssTokenTypes.DYNAMIC
  @JvmField val DEFAULT: SyntaxElementType = ScssTokenTypes.DEFAULT
  @JvmField val IMPORT: SyntaxElementType = CssElementTypes.CSS_IMPORT_SYM
  @JvmField val KEYWORD: SyntaxElementType = CssElementTypes.CSS_KEYWORD
  @JvmField val CONTENT: SyntaxElementType = ScssTokenTypes.CONTENT

  /**
   * This is the CSS comment set plus both Sass comment kinds.
   */
  @JvmField val COMMENTS: SyntaxElementTypeSet = CssElementTypes.COMMENTS.plus(syntaxElementTypeSetOf(LOUD_COMMENT, SILENT_COMMENT))

  /**
   * Because KEYWORD aliases CSS_KEYWORD, it is a member here too, alongside the CSS media and
   * keyframes symbols.
   */
  @JvmField
  val KEYWORDS: SyntaxElementTypeSet =
    syntaxElementTypeSetOf(CSS_ATKEYWORD, AT_ROOT_TOKEN, CONTENT, INCLUDE, IMPORT, RETURN, FUNCTION_KEYWORD, WARN, ERROR, DEBUG, USE,
                           FORWARD, IF, ELSE, WHILE, FOR, EACH, CssElementTypes.CSS_MEDIA_SYM, CssElementTypes.CSS_KEYFRAMES_SYM,
                           CssElementTypes.CSS_KEYWORD)

  /**
   * This extends the CSS operator set with arithmetic, comparison, percent and OPERATION. Since
   * plus forms a union, types already present in the CSS set are not duplicated.
   */
  @JvmField
  val OPERATORS: SyntaxElementTypeSet = CssElementTypes.OPERATORS.plus(syntaxElementTypeSetOf(MULTIPLY, DIVIDE, PLUS, MINUS, CssElementTypes.CSS_GE,
                                                                                       CssElementTypes.CSS_GT, CssElementTypes.CSS_LE,
                                                                                       CssElementTypes.CSS_LT, EQQ, NEQ,
                                                                                       CssElementTypes.CSS_PERCENT, OPERATION))
  /**
   * These are the three loop keywords; IF and ELSE are not in this set.
   */
  @JvmField
  val LOOPS: SyntaxElementTypeSet = syntaxElementTypeSetOf(FOR, EACH, WHILE)

  @JvmField
  val MIXIN_NAMES: SyntaxElementTypeSet = syntaxElementTypeSetOf(IDENTIFIER, FUNCTION_TOKEN)

  /**
   * This set has the same members as the whitespace set in SassSyntaxDefinition.
   */
  @JvmField
  val WHITESPACE_TOKENS: SyntaxElementTypeSet = syntaxElementTypeSetOf(WHITE_SPACE, INDENT, EOL)

  /**
   * These node types alias CSS ones, so Sass trees share the CSS types for property names, values,
   * units, tags and the ampersand.
   */
  @JvmField val PROPERTY_NAME: SyntaxElementType = CssElementTypes.CSS_PROPERTY_NAME
  @JvmField val PROPERTY_VALUE: SyntaxElementType = CssElementTypes.CSS_PROPERTY_VALUE
  @JvmField val UNIT: SyntaxElementType = CssElementTypes.CSS_UNIT
  @JvmField val TAG_NAME: SyntaxElementType = CssElementTypes.CSS_TAG_NAME
  @JvmField val AMPERSAND: SyntaxElementType = CssElementTypes.CSS_AMPERSAND
}
