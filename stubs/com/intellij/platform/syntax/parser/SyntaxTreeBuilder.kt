// Stand-in for the syntax library's tree builder, markers and productions
// (com.intellij.platform.syntax.parser), written from the project's callers. It also holds the
// small part of the host that turns a production into a tree of SyntaxNodes.
package com.intellij.platform.syntax.parser

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.element.SyntaxTokenTypes
import com.intellij.platform.syntax.lexer.Lexer

/** The tokens of a text: token i covers starts[i] until starts[i + 1]. */
class TokenList(val text: CharSequence, val types: List<SyntaxElementType>, val starts: IntArray) {
  val size: Int get() = types.size

  /** The tokens from index from until to, with offsets counted from the first of them. */
  fun slice(from: Int, to: Int): TokenList {
    val base = starts[from]
    return TokenList(text.subSequence(base, starts[to]), types.subList(from, to), IntArray(to - from + 1) { starts[from + it] - base })
  }
}

fun tokenize(lexer: Lexer, text: CharSequence): TokenList {
  val types = ArrayList<SyntaxElementType>()
  val starts = ArrayList<Int>()
  lexer.start(text, 0, text.length, 0)
  var end = 0
  while (true) {
    val type = lexer.tokenType ?: break
    check(lexer.tokenStart == end && lexer.tokenEnd > end) { "Token $type at ${lexer.tokenStart}..${lexer.tokenEnd} does not follow offset $end" }
    types.add(type)
    starts.add(end)
    end = lexer.tokenEnd
    lexer.advance()
  }
  check(end == text.length) { "The tokens end at $end, not at ${text.length}" }
  return TokenList(text, types, IntArray(types.size + 1) { if (it < starts.size) starts[it] else end })
}

/**
 * Walks the significant tokens of a TokenList, skipping whitespaces and comments, and records
 * markers. Markers are kept in the order of their starts, with each done recorded where it happens.
 */
class SyntaxTreeBuilder(
  val tokens: TokenList,
  private val whitespaces: SyntaxElementTypeSet,
  private val comments: SyntaxElementTypeSet,
) {
  interface Marker {
    fun done(type: SyntaxElementType)
    fun drop()
    fun rollbackTo()
    fun error(message: String)
    fun collapse(type: SyntaxElementType)
    fun precede(): Marker
    fun setCustomEdgeTokenBinders(left: WhitespacesAndCommentsBinder?, right: WhitespacesAndCommentsBinder?)
  }

  internal val production = ArrayList<Any>()
  private var current = 0

  init {
    skipTrivia()
  }

  internal fun isTrivia(index: Int): Boolean = tokens.types[index].let { it in whitespaces || it in comments }

  private fun skipTrivia() {
    while (current < tokens.size && isTrivia(current)) current++
  }

  val tokenType: SyntaxElementType? get() = if (current < tokens.size) tokens.types[current] else null

  val tokenText: String? get() = if (current < tokens.size) tokens.text.substring(tokens.starts[current], tokens.starts[current + 1]) else null

  /** Start offset of the current token; the text's length at the end. */
  val currentOffset: Int get() = tokens.starts[current]

  fun eof(): Boolean = current >= tokens.size

  fun advanceLexer() {
    if (current < tokens.size) {
      current++
      skipTrivia()
    }
  }

  /** The type of the steps-th significant token after the current one, or null past the end. */
  fun lookAhead(steps: Int): SyntaxElementType? {
    var index = current
    repeat(steps) {
      if (index >= tokens.size) return null
      index++
      while (index < tokens.size && isTrivia(index)) index++
    }
    return if (index < tokens.size) tokens.types[index] else null
  }

  /** The type of the raw token steps away from the current one, whitespace and comments included. */
  fun rawLookup(steps: Int): SyntaxElementType? = (current + steps).let { if (it in 0 until tokens.size) tokens.types[it] else null }

  /** Start offset of the raw token steps away from the current one; -1 outside the text. */
  fun rawTokenTypeStart(steps: Int): Int = (current + steps).let { if (it in 0..tokens.size) tokens.starts[it] else -1 }

  fun mark(): Marker = StartMarker(current).also { production.add(it) }

  /** An empty error node at the current position. */
  fun error(message: String) {
    mark().error(message)
  }

  private fun indexOf(marker: Any): Int {
    for (i in production.indices.reversed()) if (production[i] === marker) return i
    throw IllegalStateException("The marker is no longer in the production")
  }

  internal inner class StartMarker(val lexemeIndex: Int) : Marker {
    var type: SyntaxElementType? = null
    var errorMessage: String? = null
    var collapsed = false
    var doneMarker: DoneMarker? = null
    var leftBinder: WhitespacesAndCommentsBinder = WhitespacesBinders.defaultLeftBinder()
    var rightBinder: WhitespacesAndCommentsBinder = WhitespacesBinders.defaultRightBinder()

    override fun done(type: SyntaxElementType) {
      check(doneMarker == null) { "The marker is already done as ${this.type}" }
      val index = indexOf(this)
      for (i in index + 1 until production.size) {
        val inner = production[i]
        check(inner !is StartMarker || inner.doneMarker != null) { "A marker opened inside is not done when $type is done" }
      }
      this.type = type
      doneMarker = DoneMarker(this, current).also { production.add(it) }
    }

    override fun drop() {
      production.removeAt(indexOf(this))
      doneMarker?.let { production.removeAt(indexOf(it)) }
    }

    override fun rollbackTo() {
      val index = indexOf(this)
      production.subList(index, production.size).clear()
      current = lexemeIndex
    }

    override fun error(message: String) {
      errorMessage = message
      done(SyntaxTokenTypes.ERROR_ELEMENT)
    }

    override fun collapse(type: SyntaxElementType) {
      done(type)
      collapsed = true
    }

    override fun precede(): Marker = StartMarker(lexemeIndex).also { production.add(indexOf(this), it) }

    override fun setCustomEdgeTokenBinders(left: WhitespacesAndCommentsBinder?, right: WhitespacesAndCommentsBinder?) {
      if (left != null) leftBinder = left
      if (right != null) rightBinder = right
    }
  }

  internal class DoneMarker(val start: StartMarker, val lexemeIndex: Int)
}

/** What a finished parse leaves: the tokens and the markers, in production order. */
class ProductionResult internal constructor(internal val builder: SyntaxTreeBuilder, internal val markers: List<Any>)

fun prepareProduction(builder: SyntaxTreeBuilder): ProductionResult = ProductionResult(builder, ArrayList(builder.production))

/** A node of a built tree; offsets are in the text that was parsed. A token has no children. */
class SyntaxNode(
  val type: SyntaxElementType,
  val startOffset: Int,
  val endOffset: Int,
  val isToken: Boolean,
  val errorMessage: String? = null,
) {
  val children: MutableList<SyntaxNode> = ArrayList()
}

/**
 * Builds the tree of a production. Each node's edges are bound now, with its binders, and kept in
 * order: a parent grows over what its children bind, and of two siblings the earlier keeps the
 * whitespace both want. The first node covers the whole text; a collapsed node is one leaf.
 */
fun ProductionResult.buildTree(): SyntaxNode {
  val tokens = builder.tokens
  val getter = WhitespacesAndCommentsBinder.TokenTextGetter { tokens.text.subSequence(tokens.starts[it], tokens.starts[it + 1]) }
  fun triviaRunStart(index: Int): Int {
    var start = index
    while (start > 0 && builder.isTrivia(start - 1)) start--
    return start
  }
  fun bind(index: Int, binder: WhitespacesAndCommentsBinder): Int {
    val runStart = triviaRunStart(index)
    val run = tokens.types.subList(runStart, index)
    return runStart + binder.getEdgePosition(run, runStart == 0 || index == tokens.size, getter).coerceIn(0, run.size)
  }
  val indexOf = java.util.IdentityHashMap<Any, Int>().apply { markers.forEachIndexed { i, event -> put(event, i) } }
  val positions = IntArray(markers.size)
  for ((i, event) in markers.withIndex()) {
    positions[i] = when (event) {
      is SyntaxTreeBuilder.StartMarker -> {
        val done = checkNotNull(event.doneMarker) { "A marker is not done" }
        val start = bind(event.lexemeIndex, event.leftBinder)
        // An empty node starts no later than where its right edge binds.
        if (done.lexemeIndex == event.lexemeIndex) minOf(start, bind(done.lexemeIndex, event.rightBinder)) else start
      }
      is SyntaxTreeBuilder.DoneMarker -> bind(event.lexemeIndex, event.start.rightBinder)
      else -> error("unknown event")
    }
  }
  check(markers.isNotEmpty()) { "The production has no node" }
  positions[0] = 0
  positions[positions.size - 1] = tokens.size
  for (i in 1 until positions.size) positions[i] = maxOf(positions[i], positions[i - 1])

  val offsets = tokens.starts
  val stack = ArrayList<SyntaxNode>()
  var root: SyntaxNode? = null
  var cursor = 0
  var i = 0
  while (i < markers.size) {
    val event = markers[i]
    val position = positions[i]
    while (cursor < position) {
      stack.last().children.add(SyntaxNode(tokens.types[cursor], offsets[cursor], offsets[cursor + 1], true))
      cursor++
    }
    if (event is SyntaxTreeBuilder.StartMarker) {
      if (event.collapsed) {
        val doneIndex = indexOf.getValue(event.doneMarker!!)
        stack.last().children.add(SyntaxNode(event.type!!, offsets[position], offsets[positions[doneIndex]], false))
        cursor = positions[doneIndex]
        i = doneIndex + 1
        continue
      }
      val node = SyntaxNode(event.type!!, offsets[position], offsets[positions[indexOf.getValue(event.doneMarker!!)]], false, event.errorMessage)
      if (stack.isEmpty()) root = root ?: node else stack.last().children.add(node)
      stack.add(node)
    }
    else {
      stack.removeAt(stack.size - 1)
    }
    i++
  }
  return checkNotNull(root)
}
