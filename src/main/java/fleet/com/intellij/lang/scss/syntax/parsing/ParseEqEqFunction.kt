package fleet.com.intellij.lang.scss.syntax.parsing

/**
 * Bound reference to [ScssParser.parseEqEq].
 */
private class ParseEqEqFunction(private val receiver: ScssParser) : (Boolean, Boolean) -> Boolean {
    /**
     * Both flags pass to parseEqEq unchanged.
     */
    override operator fun invoke(strict: Boolean, nameValuePairSyntax: Boolean): Boolean {
        return receiver.parseEqEq(strict, nameValuePairSyntax)
    }
}
