/*
 * Parses SCSS through ScssSyntaxDefinition, or straight through ScssParser at a chosen root, and
 * checks the printed trees. Most checks pick out one node's subtree or list the error nodes. The
 * full-tree helper drops whitespace lines first, so indents in the printed tree step two spaces
 * per level. The cases cover a wide stylesheet with every lazy block expanded, selectors, term
 * lists, CSS at-rules, required semicolons, lazy leaves parsed as their own root, and recovery
 * after mistakes.
 */
package fleet.com.intellij.lang.scss.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.parser.SyntaxNode
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.parser.buildTree
import com.intellij.platform.syntax.parser.prepareProduction
import com.intellij.platform.syntax.parser.tokenize
import example.parseFile
import example.parseLazy
import example.printTree
import fleet.com.intellij.lang.scss.syntax.ScssElementTypes
import fleet.com.intellij.lang.scss.syntax.ScssSyntaxDefinition
import fleet.com.intellij.lang.scss.syntax.lexing.ScssLexer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScssParserTest {
  /** The expanded tree without whitespace tokens. */
  private fun tree(text: String): String =
    printTree(parseFile(ScssSyntaxDefinition, text), text).lines().filter { "CSS_WHITE_SPACE" !in it && it.isNotBlank() }.joinToString("\n")

  /** The tree of one parse as root, lazy leaves left collapsed. */
  private fun unexpanded(root: SyntaxElementType, text: String): String {
    // Unlike tree(), this prints the tree just as the parser built it, so nested lazy blocks stay
    // childless leaves; the collapsed-blocks test relies on that.
    val builder = SyntaxTreeBuilder(tokenize(ScssLexer(), text), ScssSyntaxDefinition.whitespaces, ScssSyntaxDefinition.comments)
    ScssParser(builder).parse(root)
    return printTree(prepareProduction(builder).buildTree(), text)
  }

  /** The subtree of the first node of type, with its descendants. */
  private fun subtree(tree: String, type: String): String {
    val lines = tree.lines()
    // Compares the type name before the first space, so a token line such as CSS_LBRACE '{' can
    // match by its type too. A missing type leaves start at -1, and lines[start] then throws,
    // which fails the test.
    val start = lines.indexOfFirst { it.trim().substringBefore(' ') == type }
    val indent = lines[start].takeWhile { it == ' ' }.length
    // The subtree ends at the first later line indented no deeper than the start, or at the end of
    // the tree. For example, a start at indent 4 keeps the following lines at indent 6 or more.
    val end = (start + 1 until lines.size).firstOrNull { lines[it].takeWhile { c -> c == ' ' }.length <= indent } ?: lines.size
    // Cuts the start's indent from each line, so the subtree reads as if its node were the root,
    // with children at indent 2.
    return lines.subList(start, end).joinToString("\n") { it.substring(indent) }
  }

  /**
   * Error nodes print as 'ERROR_ELEMENT: message'; trimming makes them comparable with plain
   * strings.
   */
  private fun errors(tree: String): List<String> = tree.lines().filter { "ERROR_ELEMENT" in it }.map { it.trim() }

  @Test
  fun `an SCSS file parses into a full tree with every lazy block expanded`() {
    // Uses one of each major SCSS construct. The loop below checks only that each expected node
    // type appears somewhere, not where.
    val text = """
      @use "sass:math" as m;
      ${'$'}gap: 4px !default;
      ${'$'}map: (a: 1, b: 2);
      // line comment
      .a, .b > c { &:hover { color: red; } font: { family: x; } @extend %p; width: calc(100% - #{${'$'}gap}); }
      %p { color: blue; }
      @mixin m(${'$'}x: 1) { width: ${'$'}x; @content; }
      .c { @include m(2) { color: red; } }
      @function double(${'$'}n) { @return ${'$'}n * 2; }
      @if ${'$'}gap == 1 { a { b: c } } @else { d { e: f } }
      @each ${'$'}i in 1, 2 { .i-#{${'$'}i} { x: y } }
      @at-root .d { color: red; }
      @media screen { .e { color: red } }
      @keyframes k { from { x: y } }
      @page :first { margin: 0 }
    """.trimIndent()
    val tree = tree(text)
    // The root chain is file, lazy stylesheet, stylesheet and ruleset list, each level two spaces
    // deeper.
    assertEquals(listOf("SCSS_FILE", "  SCSS_LAZY_STYLESHEET", "    SCSS_STYLESHEET", "      CSS_RULESET_LIST"), tree.lines().take(4))
    // Comparing with an empty list shows every error message at once if the parse goes wrong
    // anywhere.
    assertEquals(emptyList<String>(), errors(tree), tree)
    for (type in listOf("SCSS_USE_AT_RULE", "SCSS_VARIABLE_DECLARATION", "SCSS_MAP", "SCSS_COMMENT", "SCSS_PROPERTY_RULESET",
                        "SCSS_EXTEND_STATEMENT", "SCSS_PLACEHOLDER_SELECTOR", "SCSS_INTERPOLATION", "SCSS_MIXIN_DECLARATION",
                        "SCSS_CONTENT_STATEMENT", "SCSS_INCLUDE", "SCSS_RETURN_STATEMENT", "SCSS_IF_STATEMENT", "SCSS_EACH_STATEMENT",
                        "SCSS_AT_ROOT", "CSS_MEDIA", "CSS_KEYFRAMES_RULE", "CSS_PAGE")) {
      assertTrue(tree.contains(type), "$type missing in\n$tree")
    }
    // Each lazy block is expanded: its first child is the `{` of its text.
    for (block in listOf("SCSS_DECLARATION_BLOCK", "SCSS_PAGE_BLOCK", "SCSS_FUNCTION_BODY")) {
      // lines()[1] is the block's first child. A childless leaf gives a one-line subtree and
      // lines()[1] throws, so an unexpanded block fails the test either way. Only the first block
      // of each type is checked.
      assertTrue(subtree(tree, block).lines()[1] == "  CSS_LBRACE '{'", "$block not expanded in\n$tree")
    }
    // Embedded SCSS is relexed and parsed as the lazy stylesheet.
    val embedded = "a { b: c }"
    // The lazy stylesheet type is handed to parseLazy directly, so the printed tree begins at it,
    // without a file node.
    val lazy = printTree(parseLazy(ScssElementTypes.SCSS_LAZY_STYLESHEET, ScssSyntaxDefinition, embedded), embedded)
    assertEquals("SCSS_LAZY_STYLESHEET\n  SCSS_STYLESHEET\n    CSS_RULESET_LIST\n      CSS_RULESET", lazy.lines().take(4).joinToString("\n"))
  }

  @Test
  fun `selectors hold combinators, namespaces, attributes and pseudo functions`() {
    // Covers a namespace prefix, a child combinator, :not() with a nested selector list, a pseudo
    // element and an attribute with the i flag. The i flag stays a CSS_IDENT inside the attribute.
    val tree = tree("svg|a > .b:not(.c)::before, [x^=\"y\" i] {}")
    assertEquals("""
      CSS_SELECTOR_LIST
        CSS_SELECTOR
          CSS_SIMPLE_SELECTOR
            CSS_IDENT 'svg'
            CSS_PIPE '|'
            CSS_IDENT 'a'
          CSS_GT '>'
          CSS_SIMPLE_SELECTOR
            CSS_SELECTOR_SUFFIX_LIST
              CSS_CLASS
                CSS_PERIOD '.'
                CSS_IDENT 'b'
              CSS_PSEUDO_CLASS
                CSS_COLON ':'
                CSS_FUNCTION
                  CSS_FUNCTION_TOKEN 'not'
                  CSS_LPAREN '('
                  CSS_SELECTOR_LIST
                    CSS_SELECTOR
                      CSS_SIMPLE_SELECTOR
                        CSS_SELECTOR_SUFFIX_LIST
                          CSS_CLASS
                            CSS_PERIOD '.'
                            CSS_IDENT 'c'
                  CSS_RPAREN ')'
              CSS_PSEUDO_ELEMENT
                CSS_COLON ':'
                CSS_COLON ':'
                CSS_IDENT 'before'
        CSS_COMMA ','
        CSS_SELECTOR
          CSS_SIMPLE_SELECTOR
            CSS_SELECTOR_SUFFIX_LIST
              CSS_ATTRIBUTE
                CSS_LBRACKET '['
                CSS_IDENT 'x'
                CSS_BEGINS_WITH '^='
                CSS_ATTRIBUTE_RSIDE
                  CSS_STRING
                    CSS_STRING_TOKEN '"y"'
                CSS_IDENT 'i'
                CSS_RBRACKET ']'
    """.trimIndent(), subtree(tree, "CSS_SELECTOR_LIST"))
  }

  @Test
  fun `a nested rule may start with an attribute selector`() {
    // The nested rules start with an attribute selector or a type carrying one. The last line is a
    // declaration whose value starts with '['. Neither form may be read as the other.
    val tree = tree(".a {\n  [data-x=\"1\"] { top: 0; }\n  [disabled] { opacity: .5; }\n  a[href] { b: c; }\n  grid-template-columns: [full] 1fr;\n}")
    assertEquals(emptyList<String>(), errors(tree), tree)
    // Keeps the direct children of the first declaration block, which sit at indent 2 of the
    // subtree and have CSS_ types.
    val rulesets = subtree(tree, "SCSS_DECLARATION_BLOCK").lines().filter { it.startsWith("  CSS_") }.map { it.trim() }
    // Only the declaration is followed by a ';' here. Each nested ruleset ends with its own block.
    assertEquals(listOf("CSS_LBRACE '{'", "CSS_RULESET", "CSS_RULESET", "CSS_RULESET", "CSS_DECLARATION", "CSS_SEMICOLON ';'", "CSS_RBRACE '}'"), rulesets, tree)
    assertEquals(3, tree.lines().count { it.trim() == "CSS_ATTRIBUTE" }, tree)
    // Four blocks: the outer one and one for each of the three nested rulesets.
    assertEquals(4, tree.lines().count { it.trim() == "SCSS_DECLARATION_BLOCK" }, tree)
  }

  @Test
  fun `a declaration value is a term list of numbers, strings, hashes, urls, functions and ranges`() {
    // Eight terms: 10px, 5%, the string, the hash, the url, attr(), calc() and the range.
    // !important is a child of the declaration, not a term.
    val tree = tree("a { b: 10px 5% \"s\" #fff url(x.png) attr(d) calc(1px*2) U+0-7F !important }")
    // Terms directly in the first term list sit at indent 2. Term lists nested in functions lie
    // deeper and are not counted.
    val terms = subtree(tree, "CSS_TERM_LIST").lines().filter { it.startsWith("  CSS_TERM") }
    assertEquals(8, terms.size, tree)
    // calc() holds a flat term list of number terms and an operator token with no CSS_TERM
    // wrappers, while attr() wraps its argument in CSS_TERM.
    assertEquals("""
      CSS_DECLARATION
        CSS_IDENT 'b'
        CSS_COLON ':'
        CSS_TERM_LIST
          CSS_TERM
            CSS_NUMBER_TERM
              CSS_NUMBER '10'
              CSS_IDENT 'px'
          CSS_TERM
            CSS_NUMBER_TERM
              CSS_NUMBER '5'
              CSS_PERCENT '%'
          CSS_TERM
            CSS_STRING
              CSS_STRING_TOKEN '"s"'
          CSS_TERM
            CSS_HASH '#fff'
          CSS_TERM
            CSS_URI
              CSS_URI_START 'url'
              CSS_LPAREN '('
              CSS_URL 'x.png'
              CSS_RPAREN ')'
          CSS_TERM
            CSS_FUNCTION
              CSS_FUNCTION_TOKEN 'attr'
              CSS_LPAREN '('
              CSS_TERM_LIST
                CSS_TERM
                  CSS_IDENT 'd'
              CSS_RPAREN ')'
          CSS_TERM
            CSS_FUNCTION
              CSS_FUNCTION_TOKEN 'calc'
              CSS_LPAREN '('
              CSS_TERM_LIST
                CSS_NUMBER_TERM
                  CSS_NUMBER '1'
                  CSS_IDENT 'px'
                CSS_ASTERISK '*'
                CSS_NUMBER_TERM
                  CSS_NUMBER '2'
              CSS_RPAREN ')'
          CSS_TERM
            CSS_UNICODE_RANGE 'U+0-7F'
        CSS_IMPORTANT '!important'
    """.trimIndent(), subtree(tree, "CSS_DECLARATION"))
  }

  @Test
  fun `CSS at-rules build their own nodes`() {
    // not and and are SCSS keyword tokens inside the first query. The comma splits two media
    // queries within one medium list.
    val media = tree("@media not screen and (min-width: 1px), print { a { b: c } }")
    assertEquals("""
      CSS_MEDIUM_LIST
        CSS_MEDIA_QUERY
          SCSS_NOT 'not'
          CSS_IDENT 'screen'
          SCSS_AND 'and'
          CSS_MEDIA_EXPRESSION_LIST
            CSS_MEDIA_EXPRESSION
              CSS_LPAREN '('
              CSS_MEDIA_FEATURE
                CSS_IDENT 'min-width'
                CSS_COLON ':'
                CSS_TERM_LIST
                  CSS_TERM
                    CSS_NUMBER_TERM
                      CSS_NUMBER '1'
                      CSS_IDENT 'px'
              CSS_RPAREN ')'
        CSS_COMMA ','
        CSS_MEDIA_QUERY
          CSS_IDENT 'print'
    """.trimIndent(), subtree(media, "CSS_MEDIUM_LIST"))
    assertTrue(subtree(media, "CSS_MEDIA").contains("CSS_RULESET"), media)

    val keyframes = tree("@keyframes k { from, 50% { x: y } }")
    // from and 50% each make one keyframes selector.
    assertEquals(2, keyframes.lines().count { "CSS_KEYFRAMES_SELECTOR" in it }, keyframes)
    // The keyframes block holds a ruleset whose first child is a selector list, at exactly the
    // indent the string gives.
    assertTrue(subtree(keyframes, "CSS_KEYFRAMES_RULE").contains("CSS_RULESET\n    CSS_SELECTOR_LIST"), keyframes)

    // Each of these at-rules should get a node of its own; @foo has no rule of its own and becomes
    // a generic at-rule.
    val rest = tree("""
      @charset "UTF-8";
      @namespace svg url(x);
      @import url(a.css) layer supports(display: grid) screen;
      @page :left { margin: 0; @top-left { content: "x" } }
      @font-face { src: url(f.woff) }
      @supports not (display: grid) { a { b: c } }
      @supports (a: b) or selector(.c) { d { e: f } }
      @layer x, y;
      @foo bar;
    """.trimIndent())
    assertEquals(emptyList<String>(), errors(rest), rest)
    for (type in listOf("CSS_CHARSET", "CSS_NAMESPACE_LIST", "CSS_NAMESPACE", "CSS_IMPORT", "CSS_IMPORT_LAYER", "CSS_SUPPORTS",
                        "CSS_PSEUDO_PAGE", "CSS_PAGE_MARGIN_RULE", "CSS_FONTFACE", "CSS_SUPPORTS_CONDITION",
                        "CSS_SUPPORTS_CONDITION_OR_LIST", "CSS_LAYER", "CSS_GENERIC_AT_RULE")) {
      // The trailing newline makes the match a whole type name, so CSS_SUPPORTS does not pass on
      // CSS_SUPPORTS_CONDITION, or CSS_NAMESPACE on CSS_NAMESPACE_LIST.
      assertTrue(rest.contains("$type\n"), "$type missing in\n$rest")
    }
    // selector() inside the or-list is parsed as a function.
    assertTrue(subtree(rest, "CSS_SUPPORTS_CONDITION_OR_LIST").contains("CSS_FUNCTION_TOKEN 'selector'"), rest)
  }

  @Test
  fun `a semicolon is required after an item unless it ends with a block`() {
    // No semicolon is needed after an item that ends with '}', as the mixin, the include with a
    // content block, the function and the rulesets show.
    val fine = tree("\$a: 1; @include m; @mixin m {} .x { @include m { b: c } d: e } @function f() { @return 1 } .y { z: 1 }")
    assertEquals(emptyList<String>(), errors(fine), fine)

    // The missing ';' at the line break is reported once, and parsing goes on, so both
    // declarations are still built.
    val missing = tree("a { b: c\n d: e }")
    assertEquals(listOf("ERROR_ELEMENT: ';' expected"), errors(missing), missing)
    assertEquals(2, missing.lines().count { it.trim() == "CSS_DECLARATION" }, missing)
    // An @include without a block also needs its ';' before the next item.
    assertEquals(listOf("ERROR_ELEMENT: ';' expected"), errors(tree("@include m @include n;")))
  }

  @Test
  fun `blocks are collapsed into lazy leaves and parsed in full as their own root`() {
    // At the file root, the whole stylesheet is one childless lazy leaf.
    val file = unexpanded(ScssElementTypes.SCSS_FILE, "a { b: c }")
    assertEquals("SCSS_FILE\n  SCSS_LAZY_STYLESHEET\n", file)
    // At the lazy stylesheet root, rulesets are built but their blocks stay leaves, so no '{'
    // token appears anywhere in the tree.
    val stylesheet = unexpanded(ScssElementTypes.SCSS_LAZY_STYLESHEET, "a { b { c: d } } @page { e: f }")
    assertTrue(stylesheet.contains("SCSS_DECLARATION_BLOCK\n") && stylesheet.contains("SCSS_PAGE_BLOCK\n"), stylesheet)
    assertFalse(stylesheet.contains("CSS_LBRACE"), stylesheet)

    // A declaration block parsed as its own root covers its braces. The nested c block is a leaf
    // again, and the f after the closing brace is reported as unexpected terms.
    val block = unexpanded(ScssElementTypes.SCSS_DECLARATION_BLOCK, "{ a: b; c { d: e } } f")
    assertTrue(block.startsWith("SCSS_DECLARATION_BLOCK\n  CSS_LBRACE '{'"), block)
    // The nested block is a leaf again.
    assertEquals("SCSS_DECLARATION_BLOCK", subtree(block, "CSS_RULESET").lines().last().trim(), block)
    assertEquals(listOf("ERROR_ELEMENT: Unexpected terms"), errors(block), block)

    // A page block parsed as its own root builds its margin rule inside it.
    val page = unexpanded(ScssElementTypes.SCSS_PAGE_BLOCK, "{ @top-left { a: b } }")
    assertTrue(page.contains("CSS_PAGE_MARGIN_RULE"), page)
  }

  @Test
  fun `a mistake gives an error node and the rest still parses`() {
    // Each text holds a mistake and the rule .d { e: f }. The loop checks for the expected message
    // among the errors and checks that d and e still appear, so recovery has reached that rule.
    val cases = mapOf(
      "a { b: c }\n.d { e: f" to "'}' expected",
      "a b ; .d { e: f }" to "'{' expected",
      "} .d { e: f }" to "Unexpected token",
      "a { b: ; } .d { e: f }" to "Term expected",
      "a { b: g(c; } .d { e: f }" to "')' expected",
      "a { b: c :: d; } .d { e: f }" to "Unexpected term",
      "a { b: calc(1#{\$u} \$y); } .d { e: f }" to "Unexpected term",
      "a, { } .d { e: f } @media { }" to "Media query expected",
    )
    for ((text, message) in cases) {
      val tree = tree(text)
      // The message must match a whole error line; another error appearing beside it does not fail
      // the test.
      assertTrue(errors(tree).any { it == "ERROR_ELEMENT: $message" }, "no '$message' in\n$tree")
      assertTrue(tree.contains("CSS_IDENT 'd'") && tree.contains("CSS_IDENT 'e'"), tree)
    }
  }
}
