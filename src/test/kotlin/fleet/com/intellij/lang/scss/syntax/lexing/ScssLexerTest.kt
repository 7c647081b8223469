/*
 * Pins ScssLexer's token stream on short SCSS snippets with the dump helper from the Sass lexer
 * tests. Unlike the indented lexer, line breaks and indentation here are plain CSS_WHITE_SPACE. A
 * line comment is SCSS_COMMENT and a block comment is CSS_COMMENT, even across lines.
 */
package fleet.com.intellij.lang.scss.syntax.lexing

import fleet.com.intellij.lang.sass.syntax.lexing.dump
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Token streams of ScssLexer over short SCSS snippets. */
class ScssLexerTest {
  @Test
  fun `lexes a ruleset with an interpolated selector, comments and flags`() {
    // After ': ' the minus lexes as CSS_MINUS followed by the number 1.5, where the Sass lexer
    // kept '-10' as one number. A quoted url body is a string split around its interpolation, not
    // a CSS_URL.
    assertEquals(
      """
      CSS_PERIOD '.'
      CSS_IDENT 'a-'
      SCSS_INTERPOLATION_PREFIX '#{'
      SCSS_VARIABLE '${'$'}b'
      SCSS_INTERPOLATION_SUFFIX '}'
      CSS_WHITE_SPACE ' '
      CSS_LBRACE '{'
      CSS_WHITE_SPACE '\n  '
      SCSS_COMMENT '// c'
      CSS_WHITE_SPACE '\n  '
      SCSS_VARIABLE '${'$'}d'
      CSS_COLON ':'
      CSS_WHITE_SPACE ' '
      CSS_MINUS '-'
      CSS_NUMBER '1.5'
      CSS_IDENT 'em'
      CSS_WHITE_SPACE ' '
      SCSS_DEFAULT '!default'
      CSS_SEMICOLON ';'
      CSS_WHITE_SPACE ' '
      CSS_COMMENT '/* e\n */'
      CSS_WHITE_SPACE ' '
      CSS_URI_START 'url'
      CSS_LPAREN '('
      CSS_STRING_TOKEN '"f'
      SCSS_INTERPOLATION_PREFIX '#{'
      CSS_IDENT 'g'
      SCSS_INTERPOLATION_SUFFIX '}'
      CSS_STRING_TOKEN '"'
      CSS_RPAREN ')'
      CSS_WHITE_SPACE '\n'
      CSS_RBRACE '}'
      """.trimIndent(),
      dump(ScssLexer(), ".a-#{\$b} {\n  // c\n  \$d: -1.5em !default; /* e\n */ url(\"f#{g}\")\n}"))
  }

  @Test
  fun `lexes an unquoted url body that mixes text and interpolation as one url, a lone interpolation as code`() {
    // An unquoted url body that mixes text and an interpolation is one CSS_URL. A body that is
    // only an interpolation is lexed as its parts, so the parser sees the variable inside.
    assertEquals(
      """
      CSS_URI_START 'url'
      CSS_LPAREN '('
      CSS_URL '#{${'$'}base}/a.png'
      CSS_RPAREN ')'
      CSS_WHITE_SPACE ' '
      CSS_URI_START 'url'
      CSS_LPAREN '('
      SCSS_INTERPOLATION_PREFIX '#{'
      SCSS_VARIABLE '${'$'}x'
      SCSS_INTERPOLATION_SUFFIX '}'
      CSS_RPAREN ')'
      """.trimIndent(),
      dump(ScssLexer(), "url(#{\$base}/a.png) url(#{\$x})"))
  }

  @Test
  fun `lexes at-rules, operators and a lone bang`() {
    // '==>=' comes out as == then >=, '...' as three periods, and '!!' as two BAD_CHARACTER
    // tokens, unlike the single '!!' token of the Sass lexer. 'U+00-ff' is one unicode range, and
    // '@top-left' is a page margin keyword.
    assertEquals(
      """
      SCSS_FORWARD '@forward'
      CSS_WHITE_SPACE ' '
      CSS_IDENT 'p-'
      CSS_ASTERISK '*'
      CSS_WHITE_SPACE ' '
      CSS_PAGE_MARGIN_SYM '@top-left'
      CSS_WHITE_SPACE ' '
      SCSS_EQQ '=='
      CSS_GE '>='
      CSS_DASHMATCH '|='
      CSS_PERIOD '.'
      CSS_PERIOD '.'
      CSS_PERIOD '.'
      CSS_WHITE_SPACE ' '
      BAD_CHARACTER '!'
      BAD_CHARACTER '!'
      CSS_IDENT 'x'
      CSS_WHITE_SPACE ' '
      CSS_UNICODE_RANGE 'U+00-ff'
      CSS_WHITE_SPACE ' '
      CSS_HASH '#fff'
      """.trimIndent(),
      dump(ScssLexer(), "@forward p-* @top-left ==>=|=... !!x U+00-ff #fff"))
  }
}
