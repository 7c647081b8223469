package fleet.com.intellij.lang.scss.syntax.parsing

/**
 * Bound reference to [ScssParser.parseMult].
 */
private class ParseMultFunction(private val receiver: ScssParser) : (Boolean, Boolean) -> Boolean {
    /**
     * Both flags pass to parseMult unchanged.
     */
    override operator fun invoke(strict: Boolean, nameValuePairSyntax: Boolean): Boolean {
        return receiver.parseMult(strict, nameValuePairSyntax)
    }
}
