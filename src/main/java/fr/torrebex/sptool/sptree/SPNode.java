package fr.torrebex.sptool.sptree;

import fr.torrebex.sptool.Options;

import java.util.Stack;
import java.util.Vector;

/**
 * It represents a basic node parsed from Maude
 */
public class SPNode {


	/**
	 * NIL is only produced by toStringT as padding for a single child in Maude output.
	 */
	public enum Type {AND,OR,SAND,LEAF,NIL};

	private String name; // node name
	/**
	 * Stays null until the first addChild. A null list means a leaf for isEqual and
	 * getNumChildren.
	 */
	protected Vector<SPNode> children;
	private Type type;

	/**
	 * Creates a new node with the given type.
	 * @param t The type of node to be created.
	 */
	public SPNode(Type t) {	
		type = t;
		name = null;
		children = null;
	}


	/**
	 * Adds the given child to the list of children.
	 * @param n Child to be added.
	 */
	public void addChild(SPNode n) {
		if (children == null) {
			children = new Vector<>();
		}
		children.add(n);
	}

	/**
	 * Returns the name of the node.
	 * @return Returns name of the node.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the type of the node.
	 * @param t The type of the node.
	 */
	public final void setType(Type t) {
		type = t;
	}

	/**
	 * Set the name of the node.
	 * @param n Name of the node.
	 */
	public final void setName(String n) {
		name = n;
	}

	/**
	 * Returns the type of node (AND, OR, SAND, LEAF or NIL)
	 * @return Type of node.
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Returns the number of children of this node.
	 * @return Number of children in this node.
	 */
	public int getNumChildren() {
		return children == null ? 0 : children.size();
	}

	/**
	 * Return a representation string that can be passed to Maude.
	 * @return A string representation that can be processed by Maude.
	 */
	public String toMaudeString() {
		return this.toStringT(true).toString();
	}

    /**
     * Return string representation of the node as used by Series Parallel file.
     * @return a string representation of the node.
     */
	@Override
	public String toString() {
		return this.toStringT(false).toString();
	}
	
	/**
	 * Checks if the given node is equivalent to this node. 
	 * @param node Node to test for equivalence.
	 * @return True iff this node is equivalent to node.
	 */
	public boolean isEqual(SPNode node) {
		// Comparison is structural and order-sensitive: types, leaf names and children pair by
		// pair. Trees that differ only in child order are unequal, so both sides should be in the
		// same normal form first.
		if (type != node.getType()) {
			return false;
		} else if (type == Type.LEAF) {
			if (!name.equals(node.getName())) {
				return false;
			}
		}
		if (children != null) { // we are a parent node
			if (node.getNumChildren() != children.size()) {
				return false;
			} else {
				for (int i = 0; i < children.size(); i++) {
					SPNode n1 = children.get(i);
					SPNode n2 = node.children.get(i);
					if (!n1.isEqual(n2)) {					
						return false;
					}
				}
			}
		} else { // we are a child node
			if (node.getNumChildren() != 0) {
				return false;
			}
		}
		return true;
	}

	// this is used for output to string
	/**
	 * Return a string representation of the tree.
	 * This is to be used by the UI to display the tree.
	 * @param forMaude Whether or not this string should be passed to Maude.
	 * @return String representation of the tree.
	 */
	public StringBuffer toStringT(boolean forMaude) {
		// iterative traversal using explicit stacks of nodes and levels
		Stack<SPNode> toProcess = new Stack<>();
		Stack<Integer> toProcessLvl = new Stack<>();

		int level = -1;
		int lastLevel = -1;
		StringBuffer result = new StringBuffer();
		StringBuffer indent = new StringBuffer("");
		String eol = "";
		SPNode n;
		if (Options.multiline && !forMaude) {
			eol = "\n";
		}

		SPNode current = this;
		toProcess.push(current);
		toProcessLvl.push(0);

		// Children are pushed in reverse so the first child is popped first.
		while (!toProcess.isEmpty()) {
			lastLevel = level;
			current = toProcess.pop();
			level = toProcessLvl.pop();

			// print closing paren if we jumped levels
			while (lastLevel > level) {
				lastLevel--;
				if (Options.multiline && !forMaude) {
					result.append("\n");
					for (int i = 0; i < lastLevel
							* Options.indent_level.intValue(); i++) {
						result.append(" ");
					}
				}
				result.append(")");
			}
			// if we refer to the same level then we print a "," and eol
			if (lastLevel == level) {
				result.append("," + eol);
			}

			indent = new StringBuffer("");
			if (Options.multiline && !forMaude) {
				for (int i = 0; i < level
						* Options.indent_level.intValue(); i++) {
					indent.append(" ");
				}
			}

			switch (current.type) {
			case AND:
				result.append(indent + "AND(" + eol);
				break;
			case OR:
				result.append(indent + "OR(" + eol);
				break;
			case SAND:
				result.append(indent + "SAND(" + eol);
				break;
			case LEAF:
				result.append(indent);
				if (forMaude) {
					result.append("basic(\"" + current.getName() + "\")");
				} else {
					result.append(current.getName());
				}
				break;
			case NIL:
				result.append("nil");
				break;
			default:
				result.append("unknown");
				break;
			}

			// add all the children
			if (current.children != null) {
				// if we only have one child then use record syntax
				if (forMaude && current.children.size() == 1) {
					toProcess.push(new SPNode(Type.NIL));
					toProcessLvl.push(level + 1);
				}
				for (int i = current.children.size() - 1; i >= 0; i--) {
					n = current.children.get(i);
					toProcess.push(n);
					toProcessLvl.push(level + 1);
				}
			}
		}
		// Closes the parentheses still open after the last node, one per remaining level.
		while (level > 0) {
			level--;
			if (Options.multiline && !forMaude) {
				result.append("\n");
				for (int i = 0; i < level
						* Options.indent_level.intValue(); i++) {
					result.append(" ");
				}
			}
			result.append(")");
		}		
		return result;
	}

	/**
	 * Return a string representation of the node.
	 * @param level Level at which this node sits.
	 * @param forMaude Whether or not this node should be passed to Maude.
	 * @return String representation of this node.
	 */
	public String toString(int level, boolean forMaude) {
		String result = "";
		String indent = "";
		String currIndent = "";
		String eol = "";
		SPNode n;
		if (Options.multiline && !forMaude) {
			for (int i = 0; i < Options.indent_level.intValue(); i++) {
				indent = indent + " ";
			}
			for (int i = 0; i < level; i++) {
				currIndent = currIndent + indent;
			}
			eol = "\n";
		}

		// if we have children
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				n = children.get(i);
				if (n != null) {
					result += n.toString(level + 1, forMaude);
					if (i + 1 < children.size()) {
						result += ",";
					}
					result += eol;
				} else {
					System.err.println("Null child at index:"+i);
				}
			}
			// The same single-child padding as toStringT: ",nil" follows the only child.
			if (forMaude && children.size() == 1) {
				result += ",nil";
			}
		} 
		switch (type) {
			case AND:
				result = currIndent + "AND(" + eol + result + currIndent +")";
				break;
			case OR:
				result = currIndent + "OR(" + eol + result + currIndent + ")";
				break;
			case SAND:
				result = currIndent + "SAND(" + eol + result + currIndent + ")";
				break;
			// if we are leaf then we just display the name
			case LEAF:
				result = currIndent;
				if (forMaude) {
					result += "basic(\"" + name + "\")";
				} else {
					result += name;
				}
				break;
			default:
				result = "unknown";
				break;
		}

		return result;
	}
}
