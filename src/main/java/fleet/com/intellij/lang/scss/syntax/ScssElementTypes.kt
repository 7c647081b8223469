/*
 * Declares the SCSS node kinds. Most constants are plain named types. The five with lazy parsers
 * (file, lazy stylesheet, declaration block, page block and function body) are each reparsed on
 * their own by a fresh ScssParser, and SCSS_FILE is the root that ScssSyntaxDefinition.parse
 * starts from. SCSS_LAZY_STYLESHEET also creates its own ScssLexer, while the other lazy parsers
 * supply only the parser.
 */
package fleet.com.intellij.lang.scss.syntax

import com.intellij.platform.syntax.LazyLexingContext
import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder

import fleet.com.intellij.lang.css.syntax.CssDeclarationBlockLazyParser
import fleet.com.intellij.lang.css.syntax.CssFileLazyParser
import fleet.com.intellij.lang.css.syntax.CssStylesheetLazyParser
import fleet.com.intellij.lang.scss.syntax.lexing.ScssLexer
import fleet.com.intellij.lang.scss.syntax.parsing.ScssParser

/**
 * The suppression allows the upper-case property names.
 */
@Suppress("PropertyName")
internal object ScssElementTypes {
  @JvmField val SCSS_VARIABLE = ScssElementType("SCSS_VARIABLE")
  @JvmField val SCSS_IF_STATEMENT = ScssElementType("SCSS_IF_STATEMENT")
  @JvmField val SCSS_WHILE_STATEMENT = ScssElementType("SCSS_WHILE_STATEMENT")
  @JvmField val SCSS_FOR_STATEMENT = ScssElementType("SCSS_FOR_STATEMENT")
  @JvmField val SCSS_EACH_STATEMENT = ScssElementType("SCSS_EACH_STATEMENT")
  @JvmField val SCSS_EXTEND_STATEMENT = ScssElementType("SCSS_EXTEND_STATEMENT")
  @JvmField val SCSS_ERROR_STATEMENT = ScssElementType("SCSS_ERROR_STATEMENT")
  @JvmField val SCSS_WARN_STATEMENT = ScssElementType("SCSS_WARN_STATEMENT")
  @JvmField val SCSS_DEBUG_STATEMENT = ScssElementType("SCSS_DEBUG_STATEMENT")
  @JvmField val SCSS_INCLUDE = ScssElementType("SCSS_INCLUDE")
  @JvmField val SCSS_OPERATION = ScssElementType("SCSS_OPERATION")
  @JvmField val SCSS_PARENTHESIS_EXPRESSION = ScssElementType("SCSS_PARENTHESIS_EXPRESSION")
  @JvmField val SCSS_PROPERTY_RULESET = ScssElementType("SCSS_PROPERTY_RULESET")
  @JvmField val SCSS_INTERPOLATION = ScssElementType("SCSS_INTERPOLATION")
  @JvmField val SCSS_CONTENT_STATEMENT = ScssElementType("SCSS_CONTENT_STATEMENT")
  @JvmField val SCSS_RETURN_STATEMENT = ScssElementType("SCSS_RETURN_STATEMENT")
  @JvmField val SCSS_AT_ROOT = ScssElementType("SCSS_AT_ROOT")
  @JvmField val SCSS_AT_ROOT_QUERY = ScssElementType("SCSS_AT_ROOT_QUERY")
  @JvmField val SCSS_AT_ROOT_QUERY_VALUE = ScssElementType("SCSS_AT_ROOT_QUERY_VALUE")
  /**
   * The field names MAP_ENTRY and MAP differ from their node names, which carry the SCSS_ prefix.
   */
  @JvmField val MAP_ENTRY = ScssElementType("SCSS_MAP_ENTRY")
  @JvmField val MAP = ScssElementType("SCSS_MAP")
  @JvmField val SCSS_USE_AT_RULE = ScssElementType("SCSS_USE_AT_RULE")
  @JvmField val SCSS_USE_AS = ScssElementType("SCSS_USE_AS")
  @JvmField val SCSS_USE_WITH = ScssElementType("SCSS_USE_WITH")
  @JvmField val SCSS_FORWARD_AT_RULE = ScssElementType("SCSS_FORWARD_AT_RULE")
  @JvmField val SCSS_MIXIN_DECLARATION = ScssElementType("SCSS_MIXIN_DECLARATION")
  @JvmField val SCSS_STYLESHEET = ScssElementType("SCSS_STYLESHEET")
  @JvmField val SCSS_FUNCTION_DECLARATION = ScssElementType("SCSS_FUNCTION_DECLARATION")
  @JvmField val SCSS_PLACEHOLDER_SELECTOR = ScssElementType("SCSS_PLACEHOLDER_SELECTOR")
  @JvmField val SCSS_VARIABLE_DECLARATION = ScssElementType("SCSS_VARIABLE_DECLARATION")
  @JvmField val SCSS_PARAMETER_LIST = ScssElementType("SCSS_PARAMETER_LIST")
  @JvmField val SCSS_PARAMETER = ScssElementType("SCSS_PARAMETER")

  /**
   * Each lazy parser returns its element type through a getter, so the field is read when the
   * parser runs rather than while this object and the field itself are still being initialized.
   */
  @JvmField
  val SCSS_FILE: SyntaxElementType = ScssElementType(
    name = "SCSS_FILE",
    lazyParser = object : CssFileLazyParser() {
      override val fileElementType: SyntaxElementType get() = SCSS_FILE
      override fun createParser(builder: SyntaxTreeBuilder): ScssParser = ScssParser(builder)
    },
  )

  /**
   * Used as the element type for embedded SCSS regions in ScssTokenTypesProvider; its lazy parser
   * also builds a fresh ScssLexer for the text it reparses.
   */
  @JvmField
  val SCSS_LAZY_STYLESHEET: SyntaxElementType = ScssElementType(
    name = "SCSS_LAZY_STYLESHEET",
    lazyParser = object : CssStylesheetLazyParser() {
      override val stylesheetElementType: SyntaxElementType get() = SCSS_LAZY_STYLESHEET
      override fun createParser(builder: SyntaxTreeBuilder) = ScssParser(builder)
      override fun createLexer(lexingContext: LazyLexingContext) = ScssLexer()
    },
  )

  @JvmField
  val SCSS_DECLARATION_BLOCK: SyntaxElementType = ScssElementType(
    name = "SCSS_DECLARATION_BLOCK",
    lazyParser = object : CssDeclarationBlockLazyParser() {
      override val declarationBlockElementType: SyntaxElementType get() = SCSS_DECLARATION_BLOCK
      override fun createParser(builder: SyntaxTreeBuilder): ScssParser = ScssParser(builder)
    },
  )

  /**
   * Page blocks and function bodies reuse the declaration-block lazy parser with their own element
   * type.
   */
  @JvmField
  val SCSS_PAGE_BLOCK: SyntaxElementType = ScssElementType(
    name = "SCSS_PAGE_BLOCK",
    lazyParser = object : CssDeclarationBlockLazyParser() {
      override val declarationBlockElementType: SyntaxElementType get() = SCSS_PAGE_BLOCK
      override fun createParser(builder: SyntaxTreeBuilder): ScssParser = ScssParser(builder)
    },
  )

  @JvmField
  val SCSS_FUNCTION_BODY: SyntaxElementType = ScssElementType(
    name = "SCSS_FUNCTION_BODY",
    lazyParser = object : CssDeclarationBlockLazyParser() {
      override val declarationBlockElementType: SyntaxElementType get() = SCSS_FUNCTION_BODY
      override fun createParser(builder: SyntaxTreeBuilder): ScssParser = ScssParser(builder)
    },
  )
}
