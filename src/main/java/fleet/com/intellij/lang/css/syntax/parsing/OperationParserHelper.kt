package fleet.com.intellij.lang.css.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet

import fleet.com.intellij.lang.css.syntax.CssSyntaxBundle

/**
 * Parses binary operations by operator priority, from tables the parser gives.
 */
object OperationParserHelper {
  /**
   * A parser whose expressions are simple expressions joined by operators. operatorsByPriority
   * and operationElementTypes have one entry per priority level; level 0 binds tightest.
   */
  interface BinaryOperationParser : CssParserBase {
    val prefixOperators: SyntaxElementTypeSet
    val postfixOperators: SyntaxElementTypeSet
    val operatorsByPriority: Array<SyntaxElementTypeSet>
    val prefixExpressionElementType: SyntaxElementType?
    val postfixExpressionElementType: SyntaxElementType?
    val operationElementTypes: Array<SyntaxElementType>

    /** True when the current token opens a line; such a token starts no operation. */
    fun isNewLine(): Boolean

    fun parseSimpleExpression(): Boolean
  }

  /**
   * Parses operands of the levels below priority joined by operators of its level, left to right,
   * each operation wrapped in operationElementTypes[priority]; below level 0 it parses one simple
   * expression with its prefix and postfix operators. False, with nothing consumed, when no
   * operand is there.
   */
  fun callParsingBinaryOperation(parser: BinaryOperationParser, priority: Int): Boolean {
    if (priority < 0) return parseUnaryOperation(parser)
    var operation = parser.createCompositeElement()
    if (!callParsingBinaryOperation(parser, priority - 1)) {
      operation.drop()
      return false
    }
    while (!parser.isNewLine() && parser.operatorsByPriority[priority].containsNullable(parser.tokenType)) {
      parser.addSingleToken()
      if (!callParsingBinaryOperation(parser, priority - 1)) {
        parser.createCompositeElement().error(CssSyntaxBundle.message("parsing.error.operand.expected"))
      }
      operation.done(parser.operationElementTypes[priority])
      operation = operation.precede()
    }
    operation.drop()
    return true
  }

  private fun parseUnaryOperation(parser: BinaryOperationParser): Boolean {
    if (parser.prefixOperators.containsNullable(parser.tokenType)) {
      val prefixExpression = parser.createCompositeElement()
      parser.addSingleToken()
      if (!parseUnaryOperation(parser)) {
        parser.createCompositeElement().error(CssSyntaxBundle.message("parsing.error.operand.expected"))
      }
      parser.prefixExpressionElementType?.let { prefixExpression.done(it) } ?: prefixExpression.drop()
      return true
    }
    var expression = parser.createCompositeElement()
    if (!parser.parseSimpleExpression()) {
      expression.drop()
      return false
    }
    while (!parser.isNewLine() && parser.postfixOperators.containsNullable(parser.tokenType)) {
      parser.addSingleToken()
      val type = parser.postfixExpressionElementType ?: continue
      expression.done(type)
      expression = expression.precede()
    }
    expression.drop()
    return true
  }
}
