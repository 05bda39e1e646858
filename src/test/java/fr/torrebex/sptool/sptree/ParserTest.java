/*
 * Checks Parser on malformed trees, each with its message and character span, and on Maude output,
 * in which every leaf is written as basic("...").
 */
package fr.torrebex.sptool.sptree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ParserTest {

	@Test
	void mistakesAreReportedWithTheirSpan() {
		// End offsets are exclusive: for "XOR(a)" the span 0 to 3 covers "XOR", and for "AND(a)b"
		// the span 6 to 7 covers the b.
		String[][] cases = {
				// text, message, start, end
				{"AND(a,,b)", "Identifier cannot be empty.", "5", "6"},
				{"XOR(a)", "Expected one of \"AND\" \"OR\" \"SAND\" before \"(\" but found:\"XOR\" instead.", "0", "3"},
				{"AND(a,OR(b)", "Unmatched number of parenthesis.", "10", "11"},
				{"AND(a,b))", "Unmatched parethesis", "7", "8"},
				{"AND(a,OR)", "Expected \"(\" after \"OR\".", "6", "8"},
				{"AND(a)b", "Expected end of input.", "6", "7"},
				{"AND(a,\"b\")", "\" is not allowed in identifier name.", "5", "6"},
				{"AND(a) OR(b)", "We can have only one root node.", "8", "9"},
				{"AND(a,b),", "Could not determine parent for \",\".", "7", "8"}};
		for (String[] c : cases) {
			// A new parser for each case, so that no error state carries over.
			Parser parser = new Parser();
			assertNull(parser.parseString(c[0], false), c[0]);
			assertEquals(c[1], parser.getErrorMessage(), c[0]);
			assertEquals(Integer.parseInt(c[2]), parser.getStartErr(), c[0]);
			assertEquals(Integer.parseInt(c[3]), parser.getEndErr(), c[0]);
		}
	}

	@Test
	void maudeResultsAreRead() {
		Parser parser = new Parser();
		// In Maude mode leaves are quoted basic("...") terms, and their names may contain spaces.
		SPNode n = parser.parseString("OR(basic(\"a b\"), SAND(basic(\"c\"), basic(\"d\")))", true);
		// Removes each line break and the indentation after it.
		assertEquals("OR(a b,SAND(c,d))", n.toString().replaceAll("\n *", ""));
		// A bare identifier is rejected in Maude mode.
		assertNull(parser.parseString("OR(a, basic(\"b\"))", true));
	}
}
