package fr.torrebex.sptool.sptree;

import java.util.Stack;

/**
 * Utility parser converts a string representation of a series parallel tree
 * into internal representation.
 */
public class Parser {

	private String errString; // error message in case the parsing fails
	private int startError; // where the parsing error begins
	private int endError; // where the parsing error ends

	/**
	 * Converts the given string-representation of a tree into the internal
	 * representation.
	 * 
	 * @param toParse
	 *            string representation of a tree.
	 * @param fromMaude
	 *            Whether or not the string representation comes from Maude. If
	 *            this value is true then strings are represented as
	 *            basic("string").
	 * @return The internal representation of the tree, or null if error.
	 */
	public SPNode parseString(String toParse, boolean fromMaude) {
		// name collects the characters since the last delimiter. last is the child just completed,
		// waiting for "," or ")" to attach it to the node on top of the stack.
		String name = "";
		String token = "";
		SPNode result = null;
		SPNode last = null;
		
		Stack<SPNode> stack = new Stack<>();
		int lparen = 0;
		int position; 
		for (position = 0; position < toParse.length(); position++) {
			char ch = toParse.charAt(position);
			switch (ch) {
			case '\t':
			case '\n':
				// Deliberate fall-through: tabs and newlines are added to name as plain spaces.
				ch = ' ';
			default:
				name += ch;
				break;
			case '"':
				if (fromMaude) {
					name += ch;
				} else {
					errString = "\" is not allowed in identifier name.";
					endError = position;
					startError = position-1;
					return null;
				}
				break;
			case '(':
				lparen++;
				token = name.trim();
				name = "";
				SPNode n = null;
				if (token.equals("OR")) {
					n = new SPNode(SPNode.Type.OR);
				} else if (token.equals("basic") && fromMaude) {
					name = token+"(";
					break;
				} else if (token.equals("AND")) {
					n = new SPNode(SPNode.Type.AND);
				} else if (token.equals("SAND")) {
					n = new SPNode(SPNode.Type.SAND);
				} else {
					endError = position;
					startError = position-token.length();
					errString = "Expected one of \"AND\" \"OR\" \"SAND\" before \"(\" but found:\""+token+"\" instead.";
					return null;					
				}
				// Only the first composite becomes the result. A second top-level "(" is rejected.
				if (stack.empty()) {
					if (result != null) { // we only allow one root
						endError = position;
						startError = position-1;
						errString = "We can have only one root node.";
						return null;
					}
					result = n;
				}
				stack.push(n);
				break;
			case ')':
				if (lparen <= 0) {
					errString = "Unmatched parethesis";
					endError = position;
					startError = position-1;
					return null;
				}
				if (fromMaude) {
					name = name.trim();				
				}
				lparen--;
				// This ")" closes a basic("...") literal, not a node. It is appended to name so
				// getIdentifier sees the full basic("x").
				if (fromMaude && name.startsWith("basic(\"") && name.endsWith("\"")) {
					name+=")";
					break;
				} 
				token = getIdentifier(name, position, fromMaude); 
				name = "";
				// If the last child was a composite, it was already closed by ")" and only blank
				// text may follow. Otherwise the text is a leaf name.
				if (last == null) {
					if (token == null) {
						return null;
					}
					last = new SPNode(SPNode.Type.LEAF);
					last.setName(token);
				} else {
					if (token != null && token.length() != 0) {
						endError = position;
						startError = position-token.length();
						errString = "Expected \",\" or \")\" but got \""+token+"\".";
						return null;
					}
				}
				
				if (stack.empty()) { // this should not happen
					endError = position;
					startError = position-token.length();
					errString = "Could not determine parent for current node.";
					return null;
				}
				stack.peek().addChild(last);
				// The closed composite becomes last, so the next "," or ")" attaches it to its own
				// parent.
				last = stack.pop();
				break;
			case  ',':
				token = getIdentifier(name, position, fromMaude); 
				name = "";
				if (last == null) {
					if (token == null) {
						return null;
					}
					last = new SPNode(SPNode.Type.LEAF);
					last.setName(token);
				} else {
					if (token != null && token.length() != 0) {
						endError = position;
						startError = position-token.length();
						errString = "Expected \",\" or \")\" but got \""+token+"\".";
						return null;
					}
				}
				
				// Reached by a "," after a single leaf, or after the root's ")", where no name is
				// read and token is null.
				if (stack.empty()) {
					endError = position;
					startError = position - (token == null ? 1 : token.length());
					errString = "Could not determine parent for \""+(token == null ? "," : token)+"\".";
					return null;
				}
				stack.peek().addChild(last);
				// Cleared so the next item starts as a fresh leaf or composite.
				last = null;
				break;
			}
		}

		// Leftover text after the final ")" is an error. With no "(" at all, the whole input is
		// one leaf, e.g. "a" gives a LEAF named a.
		token = getIdentifier(name, position, fromMaude); 
		if (result != null) {
			if (token != null && token.length() != 0) {
				endError = position;
				startError = position-token.length();
				errString = "Expected end of input.";
				return null;
			}
			if (lparen != 0 || !stack.empty()) {
				endError = position;
				startError = position-1;
				errString = "Unmatched number of parenthesis.";
				return null;
			} else {
				System.out.println("Enf of parse");
				return result;
			}
		} else {
			if (token == null) {
				return null;
			} else {
				result = new SPNode(SPNode.Type.LEAF);
				result.setName(token);
			}
			return result;
		}
	}

	/**
	 * Gets the last error message, in case the parsing failed.
	 * 
	 * @return Last error message.
	 */
	public String getErrorMessage() {
		return errString;
	}
	
	/**
	 * Starting position within the input string where the error occurred.
	 * @return starting position of the error.
	 */
	public int getStartErr() {
		return startError;
	}
	
	/**
	 * Ending position within the input string where the error occurred.
	 * @return ending position of the error.
	 */
	public int getEndErr() {
		return endError;
	}
	
	/**
	 * Returns the leaf name, or null after setting the error fields. Keywords without "(" are
	 * rejected. In Maude mode, basic("x") yields x: 7 characters are cut in front and 2 at the
	 * end.
	 */
	private String getIdentifier(String token, int position, boolean fromMaude) {
		token = token.trim();
		if (token.equals("OR") || token.equals("AND") || token.equals("SAND")) {
			endError = position;
			startError = position-token.length();
			errString = "Expected \"(\" after \"" + token + "\".";
			return null;
		} else if (fromMaude) {
			if (token.startsWith("basic(\"") && token.endsWith("\")")) {
				return token.substring(7, token.length()-2);
			} else {
				endError = position;
				startError = position-token.length();
				errString = "Identifiers from Maude should be surrounded wih begin(\" and \").";
				return null;
			}
		} else {
			if (token.length() == 0) {
				endError = position;
				startError = position-1;
				errString = "Identifier cannot be empty.";
				return null;
			}
			return token;
		}
	}
}
