/*
 * Sends small trees through a fresh MaudeRunner to the real Maude and compares the resulting
 * simple or canonical forms with SPNode.isEqual. Each case pairs two texts with the expected
 * equality under both forms, which shows which laws hold only in the canonical form.
 */
package fr.torrebex.sptool.sptree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/**
 * The laws of toSimple.maude and toCanonical.maude, each through MaudeRunner and the real Maude,
 * compared with SPNode.isEqual as the workers compare.
 */
class MaudeRulesTest {

	private static SPNode simple(String tree) throws Exception {
		// A fresh runner for each tree, so error messages from one run are not mixed with
		// another's.
		MaudeRunner runner = new MaudeRunner();
		SPNode result = runner.findSimplifiedForm(new Parser().parseString(tree, false));
		// A null result means Maude or the reading of its output failed; the runner's messages
		// explain the failure.
		assertNotNull(result, runner.getErrorMessages());
		return result;
	}

	private static SPNode canonical(String tree) throws Exception {
		MaudeRunner runner = new MaudeRunner();
		SPNode result = runner.findCanonicalForm(new Parser().parseString(tree, false));
		assertNotNull(result, runner.getErrorMessages());
		return result;
	}

	/** Checks each pair for equality, under the simple and the canonical forms. */
	private static void check(boolean simpleEqual, boolean canonicalEqual, String... pairs) throws Exception {
		// Texts are taken two at a time, so their count must be even.
		for (int i = 0; i < pairs.length; i += 2) {
			String both = pairs[i] + " against " + pairs[i + 1];
			assertEquals(simpleEqual, simple(pairs[i]).isEqual(simple(pairs[i + 1])), "simple: " + both);
			assertEquals(canonicalEqual, canonical(pairs[i]).isEqual(canonical(pairs[i + 1])),
					"canonical: " + both);
		}
	}

	private static String flat(SPNode node) {
		return node.toString().replaceAll("\\s", "");
	}

	@Test
	void nestingAndSingleChildren() throws Exception {
		// A node with one child is replaced by that child, nested nodes of the same kind are
		// merged, and SAND keeps its order when regrouped.
		check(true, true,
				"AND(a,AND(b,c))", "AND(a,b,c)",
				"OR(OR(a,b),c)", "OR(a,b,c)",
				"SAND(a,SAND(b,c))", "SAND(SAND(a,b),c)",
				"AND(x)", "x",
				"SAND(a,OR(b),c)", "SAND(a,b,c)");
		assertEquals("x", flat(simple("AND(x)")));
		// Both single-child nodes disappear; the canonical form lists a before b.
		assertEquals("AND(a,b)", flat(canonical("OR(AND(SAND(b),a))")));
	}

	@Test
	void orderAndRepeats() throws Exception {
		check(true, true,
				"AND(a,b,c)", "AND(c,a,b)",
				"OR(b,a)", "OR(a,b,a)",
				"OR(AND(a,b),c,AND(b,a))", "OR(c,AND(a,b))");
		// SAND order matters, and neither repeats inside AND nor absorption is simplified away.
		check(false, false,
				"SAND(a,b)", "SAND(b,a)",
				"AND(a,a)", "a",
				"OR(a,AND(a,b))", "a",
				"AND(a,OR(a,b))", "a");
	}

	@Test
	void distributionOverOr() throws Exception {
		// These pairs match only after distribution over OR, which the simple form does not do.
		check(false, true,
				"AND(a,OR(b,c))", "OR(AND(c,a),AND(a,b))",
				"SAND(u,OR(y,z),v)", "OR(SAND(u,y,v),SAND(u,z,v))",
				"SAND(OR(y,z),v)", "OR(SAND(y,v),SAND(z,v))",
				"SAND(u,OR(y,z))", "OR(SAND(u,y),SAND(u,z))");
		// An OR of terms without OR, without repeats.
		assertEquals("OR(AND(a,a),AND(b,b),AND(a,b))", flat(canonical("AND(OR(a,b),OR(b,a))")));
		// OR(d,d) reduces to d, so no OR is left to distribute.
		assertEquals("OR(a,SAND(b,AND(c,d)))", flat(canonical("OR(a,SAND(b,AND(c,OR(d,d))))")));
	}
}
