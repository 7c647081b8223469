/*
 * Pins SassLexer's token stream on short indented-syntax snippets by comparing a dump, one token a
 * line, with expected text. A line break comes out as an end-of-line token and the leading blanks
 * of a line as an indent token, the two tokens the indent parser reads line state from. Blanks
 * within a line stay CSS_WHITE_SPACE. The dump helper at the end is shared with the SCSS lexer
 * tests.
 */
package fleet.com.intellij.lang.sass.syntax.lexing

import com.intellij.platform.syntax.lexer.Lexer
import com.intellij.platform.syntax.parser.tokenize
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Token streams of SassLexer over short indented-syntax snippets. */
class SassLexerTest {
  @Test
  fun `lexes a ruleset with a variable, a mixin shorthand and a url`() {
    // At a line start, '+' lexes as SCSS_INCLUDE and '=' as CSS_EQ. A sign glued to digits belongs
    // to the number (-10), and the unit follows as its own CSS_IDENT.
    assertEquals(
      """
      CSS_IDENT 'a'
      end of line '\n'
      indent '  '
      CSS_IDENT 'width'
      CSS_COLON ':'
      CSS_WHITE_SPACE ' '
      CSS_NUMBER '-10'
      CSS_IDENT 'px'
      CSS_WHITE_SPACE ' '
      CSS_NUMBER '50'
      CSS_PERCENT '%'
      end of line '\n'
      indent '  '
      SCSS_INCLUDE '+'
      CSS_FUNCTION_TOKEN 'm'
      CSS_LPAREN '('
      SCSS_VARIABLE '${'$'}x'
      CSS_RPAREN ')'
      end of line '\n'
      CSS_EQ '='
      CSS_IDENT 'm'
      end of line '\n'
      CSS_URI_START 'url'
      CSS_LPAREN '('
      CSS_URL 'a.png'
      CSS_RPAREN ')'
      CSS_WHITE_SPACE ' '
      SCSS_DEFAULT '!default'
      """.trimIndent(),
      dump(SassLexer(), "a\n  width: -10px 50%\n  +m(\$x)\n=m\nurl(a.png) !default"))
  }

  @Test
  fun `lexes an unquoted url body with an interpolation as one url up to the first paren outside it`() {
    // The parentheses of f(...) inside the interpolation don't end the url; only the ')' after
    // '.png' closes the CSS_URL token.
    assertEquals(
      """
      CSS_URI_START 'url'
      CSS_LPAREN '('
      CSS_URL '/a/#{f(${'$'}x, 1)}.png'
      CSS_RPAREN ')'
      """.trimIndent(),
      dump(SassLexer(), "url(/a/#{f(\$x, 1)}.png)"))
  }

  @Test
  fun `indents a buffer's first line and continues a comment over deeper lines only`() {
    // The comment starting at indent two goes on over the lines indented deeper, blank line
    // included, and stops at the line back at two spaces. The first line of the buffer also gets
    // an indent token.
    assertEquals(
      """
      indent '  '
      SASS_SILENT_COMMENT '// a\n    b\n\n    c'
      end of line '\n'
      indent '  '
      CSS_IDENT 'd'
      CSS_WHITE_SPACE ' '
      SASS_LOUD_COMMENT '/* e */'
      end of line '\n'
      CSS_IDENT 'f'
      CSS_WHITE_SPACE ' '
      SASS_SILENT_COMMENT '// g'
      end of line '\n'
      indent '  '
      CSS_IDENT 'h'
      """.trimIndent(),
      dump(SassLexer(), "  // a\n    b\n\n    c\n  d /* e */\nf // g\n  h"))
  }

  @Test
  fun `splits strings and names around nested interpolations and drops an unclosed one at the line end`() {
    // Inside a string, #{ opens a nested interpolation lexed as code, and the string resumes after
    // its }. The #{b left open is cut at the line end, so the } on the next line is a plain
    // CSS_RBRACE. In '##{' the first '#' is a lone HASH_SIGN.
    assertEquals(
      """
      CSS_IDENT 'p-'
      SCSS_INTERPOLATION_PREFIX '#{'
      CSS_STRING_TOKEN '"x'
      SCSS_INTERPOLATION_PREFIX '#{'
      SCSS_VARIABLE '${'$'}a'
      SCSS_INTERPOLATION_SUFFIX '}'
      CSS_STRING_TOKEN '"'
      SCSS_INTERPOLATION_SUFFIX '}'
      CSS_WHITE_SPACE ' '
      HASH_SIGN '#'
      SCSS_INTERPOLATION_PREFIX '#{'
      CSS_IDENT 'b'
      end of line '\n'
      CSS_RBRACE '}'
      """.trimIndent(),
      dump(SassLexer(), "p-#{\"x#{\$a}\"} ##{b\n}"))
  }

  @Test
  fun `tells keywords and operators from names and numbers by context`() {
    // Context picks the type. 'if' after @else is SCSS_IF, but before '(' it is a function token.
    // '2-1' splits into number, minus and number, and '!!' is one BAD_CHARACTER token.
    assertEquals(
      """
      SCSS_ELSE '@else'
      CSS_WHITE_SPACE ' '
      SCSS_IF 'if'
      CSS_WHITE_SPACE ' '
      SCSS_NOT 'not'
      CSS_WHITE_SPACE ' '
      CSS_FUNCTION_TOKEN 'if'
      CSS_LPAREN '('
      CSS_IDENT 'a'
      CSS_WHITE_SPACE ' '
      only 'only'
      CSS_WHITE_SPACE ' '
      SCSS_NEQ '!='
      CSS_WHITE_SPACE ' '
      underscore '_'
      CSS_RPAREN ')'
      CSS_WHITE_SPACE ' '
      CSS_ATKEYWORD '@foo'
      CSS_WHITE_SPACE ' '
      CSS_MEDIA_SYM '@media'
      CSS_WHITE_SPACE ' '
      CSS_NUMBER '2'
      CSS_MINUS '-'
      CSS_NUMBER '1'
      CSS_WHITE_SPACE ' '
      CSS_PLUS '+'
      CSS_IDENT 'x'
      CSS_WHITE_SPACE ' '
      BAD_CHARACTER '!!'
      """.trimIndent(),
      dump(SassLexer(), "@else if not if(a only != _) @foo @media 2-1 +x !!"))
  }
}

/** One token a line, its type and its text; tokenize fails on a gap or an overlap. */
internal fun dump(lexer: Lexer, text: String): String {
  // Reads starts[i + 1] as the end of token i, so starts must hold one entry more than types. Line
  // breaks are escaped so each token stays on one line of the dump.
  val tokens = tokenize(lexer, text)
  return tokens.types.indices.joinToString("\n") { i ->
    "${tokens.types[i]} '${text.substring(tokens.starts[i], tokens.starts[i + 1]).replace("\n", "\\n")}'"
  }
}
