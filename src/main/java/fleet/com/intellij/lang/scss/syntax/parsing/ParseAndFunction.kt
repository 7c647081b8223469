package fleet.com.intellij.lang.scss.syntax.parsing

/**
 * Bound reference to [ScssParser.parseAnd].
 */
private class ParseAndFunction(private val receiver: ScssParser) : (Boolean, Boolean) -> Boolean {
    /**
     * Both flags pass to parseAnd unchanged.
     */
    override operator fun invoke(strict: Boolean, nameValuePairSyntax: Boolean): Boolean {
        return receiver.parseAnd(strict, nameValuePairSyntax)
    }
}
