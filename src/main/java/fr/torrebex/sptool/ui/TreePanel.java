/*
 * Provides one numbered tree panel in which the user types or loads term text. parseTxt runs that
 * text through Parser and replaces it with the parsed tree's printed form; on failure it shows the
 * parser's message and highlights the reported span. A CardLayout swaps between the editable text
 * and a read-only view of the canonical terms, which a CanonicalWorker thread hands back through
 * setCanonicalTerms. Every edit clears that result and marks the text for re-parsing. isEquivalent
 * compares two panels' canonical terms, or starts two SimpleWorker threads when either panel has
 * none yet.
 */
package fr.torrebex.sptool.ui;

import fr.torrebex.sptool.SptoolMain;
import fr.torrebex.sptool.sptree.CanonicalWorker;
import fr.torrebex.sptool.sptree.Parser;
import fr.torrebex.sptool.sptree.SPNode;
import fr.torrebex.sptool.sptree.SimpleWorker;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

public class TreePanel 
	extends JPanel
{

	/** 
	 * generated ID
	 */
	private static final long serialVersionUID = -5356791786573276192L;

	private JButton findCF;
	private JTextArea editTree;
	private JTextArea canonicalTree;
	private JTextArea errorOutput;
	private JScrollPane errorScroll;
	private JPanel editCards;
	private JSplitPane splitPane;

	private SptoolMain mainWindow;
	
	/**
	 * Last successfully parsed tree; only parseTxt assigns it.
	 */
	private SPNode terms;
	/**
	 * Filled by workers through setSimpleTerms; isEquivalent clears it on both panels before
	 * starting a comparison.
	 */
	private SPNode simpleTerms=null;
	/**
	 * Null means no canonical result; setCanonicalTerms keeps this field, the yellow text area and
	 * the button label in step.
	 */
	private SPNode canonicalTerms;
	private boolean canonicalVisible;

	private int number;
	/**
	 * True after any edit; while false, parseTxt returns at once without parsing again.
	 */
	private boolean needParsing;

	/**
	 * Checked before starting workers; setBusy changes it and also disables the button.
	 */
	private boolean busy = false;
	private int working = 0;
	
	/**
	 * Timestamp of the current computation; isEquivalent copies it to the other panel so both
	 * measure from the same moment.
	 */
	private long start;

	public TreePanel(int no, SptoolMain newMainWindow) {
		super(new BorderLayout());
		this.number = no;
		editTree = new JTextArea("none");
		canonicalTree = new JTextArea("");
		canonicalTree.setEditable(false);
		canonicalTree.setBackground(Color.YELLOW);
		
		// Any change to the text removes the error highlights and drops the canonical result, so
		// neither outlives an edit.
		editTree.getDocument().addDocumentListener(new DocumentListener() {
			
			public void changedUpdate(DocumentEvent e) {
				editTree.getHighlighter().removeAllHighlights();
				setNeedParsing();
			}
			
			public void removeUpdate(DocumentEvent e) {
				editTree.getHighlighter().removeAllHighlights();
				setNeedParsing();
			}
			
			public void insertUpdate(DocumentEvent e) {
				editTree.getHighlighter().removeAllHighlights();
				setNeedParsing();
			}
		});
		
		canonicalTerms = null;
		canonicalVisible = false;

		errorOutput = new JTextArea();
		errorOutput.setEditable(false);
		errorScroll = new JScrollPane(errorOutput);
		// The edit area is the first card and the canonical area the last; showOriginal and
		// showCanonical rely on this order through first and last.
		editCards = new JPanel(new CardLayout());
		editCards.add(editTree);
		editCards.add(canonicalTree);
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, errorScroll,
				new JScrollPane(editCards));

		splitPane.setOneTouchExpandable(true);
		splitPane.setResizeWeight(0.0);
		add(splitPane, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.add(Box.createHorizontalGlue());
		
		findCF = new JButton();
		findCF.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				findCanonicalForm();
			}
		});
		// Must come after findCF exists, since it gives the button its initial "Find canonical
		// form" label through setCanonicalTerms.
		setNeedParsing();
		buttonPane.add(findCF);
		buttonPane.add(Box.createHorizontalGlue());
		add(buttonPane, BorderLayout.SOUTH);
		// The error pane starts detached; handleError reattaches it above the editor when parsing
		// fails.
		hideErrors();
		this.mainWindow = newMainWindow;
	}

	public void hideErrors() {
		splitPane.remove(errorScroll);
	}

	public void showErrors() {
		splitPane.add(errorScroll, JSplitPane.TOP);
	}

	/**
	 * Reads the whole stream in one call, sized by available(), and decodes it as UTF-8. It then
	 * shows the edit card and forces a fresh parse. Any exception ends in a status-bar error.
	 */
	public void loadTree() {
		FileHandler fh = mainWindow.getFileHandler();
		FileInputStream in = fh.getLoadTreeStream();
		if (in == null) return;
		try {
			byte[] data = new byte[in.available()];
			in.read(data);
			in.close();
			editTree.setText(new String(data, "UTF-8"));
			showOriginal();
			setNeedParsing();
			parseTxt();
		} catch (Exception e) {
			mainWindow.getStatusBar().reportError("Error opening file.");
		}
	}
	
	public void saveTree() {
		FileHandler fh = mainWindow.getFileHandler();
		// The save target and the text written both depend on which card is visible.
		FileOutputStream out = fh.getSaveTreeStream(isCanonicalVisible());
		if (out == null) return;
		try {
			if (isCanonicalVisible())
				out.write(canonicalTree.getText().getBytes("UTF-8"));
			else
				out.write(editTree.getText().getBytes("UTF-8"));
			out.flush();
			out.close();
		} catch (Exception e) {
			mainWindow.getStatusBar().reportError("Error saving to file.");
		}
	}

	/**
	 * Returns true when the text was already parsed or parses now. Empty text returns false and
	 * stays marked for parsing. A parse error shows its message and returns false.
	 */
	public boolean parseTxt() {
		if (!needParsing)
			return true;
		if (editTree.getText().length() <= 0) {
			setNeedParsing();
			return false;					
		}
		Parser parser = new Parser();
		SPNode root = parser.parseString(editTree.getText(),false);
		if (root != null) {
			terms = root;
			System.out.println("Printing terms");
			// setText fires the document listener, which sets needParsing again and clears the
			// canonical result, so the flag must be reset after this line.
			editTree.setText(terms.toString());
			System.out.println("After printing terms");
			hideErrors();
			errorOutput.setText("");
			needParsing = false;
			setCanonicalTerms(null);
			return true;					
		}
		handleError(parser.getErrorMessage(), parser.getStartErr(), parser.getEndErr());
		setNeedParsing();
		return false;		
	}

	/**
	 * The button serves two purposes. Once a result exists it only toggles the view; otherwise it
	 * starts one CanonicalWorker unless a calculation is already running.
	 */
	public void findCanonicalForm() {
		if (canonicalTerms!=null) {			
			toggleCanonical();
		}
		else if (busy) {
			report("Already doing calculations");
		}
		else {
			report("Started thread calculating canonical form of the <b>Tree "+number+"</b>");
			CanonicalWorker worker = new CanonicalWorker(this,null);
			start = System.currentTimeMillis();
			worker.start();
		}			
	}
	
	public SPNode getTerms() {
		return terms;
	}

	public SPNode getSimpleTerms() {
		return simpleTerms;
	}

	public void setSimpleTerms(SPNode simpleTerms) {
		this.simpleTerms = simpleTerms;
	}

	public void report(String msg) {
		mainWindow.getStatusBar().report(msg);
	}
	
	public void reportError(String msg) {
		mainWindow.getStatusBar().reportError(msg);
	}
	
	public void setCanonicalTerms(SPNode newCanonicalTerms) {
		this.canonicalTerms = newCanonicalTerms;
		if (newCanonicalTerms == null) {
			canonicalTree.setText("");
			findCF.setText("Find canonical form");
			canonicalVisible = false;
		} else {
			canonicalTree.setText(this.canonicalTerms.toString());
			showCanonical();
		}
	}

	public SPNode getCanonicalTerms() {
		return canonicalTerms;
	}

	public int getNumber() {
		return number;
	}

	public void enableFind() {
		if (canonicalTerms!= null) 
			toggleCanonical();
	}
	
	/**
	 * When both panels hold canonical terms, compares them at once and reports the elapsed time.
	 * Otherwise it starts a worker per panel, unless either panel is busy.
	 */
	public void isEquivalent(TreePanel t2)
	{		
		start = System.currentTimeMillis();
		t2.setStart(start);
			SPNode ct1 = getCanonicalTerms();
			SPNode ct2 = t2.getCanonicalTerms();
	
			if (ct1!=null && ct2!=null)
			{
				if (ct1.isEqual(ct2)) report("The two trees are <b>equivalent</b>.");
				else {
					report("The two trees are <b>NOT equivalent</b>.");
				}
				report("Total verification time: "+(System.currentTimeMillis() - start)+" ms.");
			}
			else {
				if (busy) report("Already doing calculations for Tree "+number);
				else if (t2.isBusy()) report("Already doing calculations for Tree "+t2.getNumber());
				else {
					report("Starting threads comparing trees.");
					
					/* Recompute these trees */
					simpleTerms=null;
					t2.setSimpleTerms(null);
					// The two workers get the panels in opposite order, so each tree is processed
					// with the other as partner.
					SimpleWorker worker1 = new SimpleWorker(t2,this);
					SimpleWorker worker2 = new SimpleWorker(this,t2);
					worker1.start();
					worker2.start();
				}
			}
	
	}

	private void setNeedParsing() {
		needParsing = true;
		setCanonicalTerms(null);
	}

	private void handleError(String m, int startOffset, int endOffset) {
		errorOutput.setText(m);
		showErrors();
		mainWindow.getStatusBar().reportError("Validation of terms was not possible: "+m);
		// The divider fraction is the error text height plus 5, divided by the pane height. For
		// example, 40 plus 5 over 450 gives 0.1; it is kept at most 1, as for a pane of no height.
		splitPane.setDividerLocation(Math.min(1.0, Math.max(0.0, (errorOutput
				.getPreferredSize().getHeight() + 5)
				/ splitPane.getSize().height)));
		// Scrolls to the error start, puts the caret at its end and marks the span, so the user
		// lands on the bad text.
		try {
			editTree.scrollRectToVisible(editTree.modelToView(startOffset));
			editTree.setCaretPosition(endOffset);
			highlight(startOffset, endOffset);
			editTree.requestFocus();
		} catch (BadLocationException err) {
			mainWindow.getStatusBar().reportError(err.getLocalizedMessage());
		}
	}

	/**
	 * A zero-length error span is widened one character back so it is visible. For example, an
	 * error at offset 7 highlights offsets 6 to 7; at offset 0 it stays empty.
	 */
	private void highlight(int startPos, int endPos) {
		if (startPos == endPos && startPos >0)
			startPos--;
		DefaultHighlighter.DefaultHighlightPainter highlightPainter = new DefaultHighlighter.DefaultHighlightPainter(
				Color.YELLOW);
		try {
			editTree.getHighlighter().addHighlight(startPos, endPos,
					highlightPainter);
		} catch (BadLocationException err) {
			mainWindow.getStatusBar().reportError(err.getLocalizedMessage());
		}
	}

	public void showCanonical() {
		CardLayout cl = (CardLayout) (editCards.getLayout());
		cl.last(editCards);
		findCF.setText("Edit original tree");
		canonicalVisible=true;
	}

	public void showOriginal() {
		CardLayout cl = (CardLayout) (editCards.getLayout());
		cl.first(editCards);
		findCF.setText("Show canonical tree");
		canonicalVisible=false;		
	}

	public void toggleCanonical() {		
		if (canonicalTerms!=null) 
		{
			// The button label records which card is shown: "Edit original tree" means the
			// canonical card is up.
			if (findCF.getText() == "Edit original tree") {
				showOriginal();
			} else {
				showCanonical();
			}
		}
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean newBusy) {
		// Disabling the button while busy keeps findCanonicalForm from being started again by a
		// click.
		this.findCF.setEnabled(!newBusy);this.busy = newBusy;
	}

	/**
	 * Counter of running work for this panel, changed only through incWorking and decWorking.
	 */
	public void incWorking() {
		working++;
	}

	public void decWorking() {
		working--;
	}

	public void setStart(long newStart) {
		this.start = newStart;
	}

	public long getStart() {
		return start;
	}
	
	public SptoolMain getMainWindow() {
		return mainWindow;
	}

	public boolean isCanonicalVisible() {
		return canonicalVisible;
	}
}
