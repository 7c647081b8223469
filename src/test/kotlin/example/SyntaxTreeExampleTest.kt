/*
 * Checks that the MIME types text/scss and text/sass each lead to a provider whose element type
 * parses a small stylesheet into its matching lazy stylesheet root. It also checks that text/css
 * leads to no provider.
 */
package example

import fleet.com.intellij.lang.sass.syntax.SassElementTypes
import fleet.com.intellij.lang.scss.syntax.ScssElementTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyntaxTreeExampleTest {
  @Test
  fun `a MIME type leads through its mapping and provider to a parsed embedded stylesheet`() {
    val scss = "a { color: red; }"
    // The !! makes a missing mapping fail right here instead of at the parse.
    val scssProvider = embeddedProviderFor("text/scss")!!
    val scssTree = parseLazy(scssProvider.elementType, definitionOf(scssProvider), scss)
    assertEquals(ScssElementTypes.SCSS_LAZY_STYLESHEET, scssTree.type)
    // Passing the printed tree as the message shows the whole tree when no CSS_DECLARATION is
    // found below the lazy root.
    assertTrue(printTree(scssTree, scss).contains("CSS_DECLARATION"), printTree(scssTree, scss))

    val sass = "a\n  color: red\n"
    val sassProvider = embeddedProviderFor("text/sass")!!
    val sassTree = parseLazy(sassProvider.elementType, definitionOf(sassProvider), sass)
    assertEquals(SassElementTypes.SASS_LAZY_STYLESHEET, sassTree.type)
    assertTrue(printTree(sassTree, sass).contains("CSS_DECLARATION"), printTree(sassTree, sass))

    // Plain CSS has no embedded provider, so the lookup must return null.
    assertNull(embeddedProviderFor("text/css"))
  }
}
