/*
 * Checks how the default Gson turns layout and expression JSON into the n3k layout and expression
 * types. One nested layout combines a loop, a reference chain, an operation and styles. A set of
 * malformed expression trees must be refused.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonParseException
import fi.selbenix.common.appconfig.GsonProvider
import org.junit.Assert.assertEquals
import org.junit.Test

class N3kParsingTest {
    private val gson = GsonProvider.defaultGson

    @Test
    fun parsesALayoutWithExpressionsReferencesAndStyles() {
        val json = """
            {"body": {"styling": {
              "content": {"forEach": {
                "source": {"atom": {"ref": {"name": "items", "specifier": {"index": [{"atom": {"number": 0}}, false, {"name": ["title", true]}]}}}},
                "content": {"children": [{"text": {"operation": {"operator": "+", "operands": [
                  {"atom": {"string": "Page "}},
                  {"atom": {"ref": {"name": "page", "specifier": {"call": [[{"atom": {"n_u": {"number": 2, "unit": "dp"}}}], false]}}}}
                ]}}}]}
              }},
              "padding": {"top": 4},
              "textStyle": {"fontSize": 14, "fontStyle": "italic", "color": {"light": "#000000", "dark": "#ffffff"}}
            }}}
        """
        // The JSON nests styling, then forEach over items, then a text node built from a string
        // and a call on page.
        val specification = gson.fromJson(json, LayoutSpecification::class.java)

        val styling = (specification.body.nodes.single() as LayoutNode.Styling).styling
        // Integers such as 14 and 4 come out as Double. Padding sides absent from the JSON are
        // null, with top as the first argument.
        assertEquals(TextStyle(null, 14.0, FontStyle.ITALIC, ColorVariantsOrReference.Variants("#000000", "#ffffff")), styling.textStyle)
        assertEquals(ElementPadding(4.0, null, null, null), styling.padding)

        val forEach = (styling.content as LayoutNode.ForEach).forEach
        val source = ((forEach.source as ExpressionTreeNode.Atom).atom as ExpressionTreeAtom.Reference).ref
        val index = source.specifier as ExpressionTreeReferenceSpecifier.Index
        assertEquals("items", source.name)
        assertEquals(ExpressionTreeNode.Atom(ExpressionTreeAtom.Number(0.0)), index.value)
        // The index array gives the index value as its first item and a Name specifier from its
        // third item. Its ["title", true] becomes Name("title", null, true).
        assertEquals(ExpressionTreeReferenceSpecifier.Name("title", null, true), index.specifier)

        val text = (forEach.content.children.single() as LayoutNode.Text).text as ExpressionTreeNode.Operation
        assertEquals(ExpressionOperator.PLUS, text.op)
        assertEquals(ExpressionTreeNode.Atom(ExpressionTreeAtom.String("Page ")), text.p1)
        val call = ((text.p2 as ExpressionTreeNode.Atom).atom as ExpressionTreeAtom.Reference).ref.specifier as ExpressionTreeReferenceSpecifier.Call
        // A call specifier's first array item is its parameter list.
        assertEquals(arrayListOf<ExpressionTreeNode>(ExpressionTreeNode.Atom(ExpressionTreeAtom.NumberAndUnit(2.0, "dp"))), call.parameters)
    }

    @Test
    fun rejectsMalformedTrees() {
        listOf(
            """{"operation": {"operator": "+", "operands": [{"atom": {"number": 1}}]}}""",
            """{"operation": {"operator": "%", "operands": [{"atom": {"number": 1}}, {"atom": {"number": 2}}]}}""",
            """{"atom": {"unknown": 1}}""",
            """{"neither": {}}""",
        ).forEach { json ->
            try {
                gson.fromJson(json, ExpressionTreeNode::class.java)
                // This AssertionError is not a JsonParseException, so a tree that parses fails the
                // test; only JsonParseException counts as a refusal.
                throw AssertionError("parsed $json")
            } catch (expected: JsonParseException) {
            }
        }
    }
}
