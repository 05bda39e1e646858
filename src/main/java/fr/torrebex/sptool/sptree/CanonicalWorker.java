package fr.torrebex.sptool.sptree;

import fr.torrebex.sptool.ui.TreePanel;

/**
 * This class contains the code to execute the canonical form transformation.
 */
public class CanonicalWorker extends Thread {

	private TreePanel treePanel;
	private TreePanel sibling;

	/**
	 * Initialize the CanonicalWorker
	 * @param newTreePanel The tree panel this thread belongs to.
	 * @param newSibling The tree panel of which we want to compare to.
	 */
	public CanonicalWorker(TreePanel newTreePanel, TreePanel newSibling) {
		treePanel = newTreePanel;
		sibling = newSibling;
	}

	@Override
	public void run() {
		try {
			// Parsing runs under the main window's worker lock, but the lock is released before
			// Maude starts so the sibling panel's worker can run Maude at the same time.
			synchronized (treePanel.getMainWindow().getWorkerLock()) {
				treePanel.setBusy(true);
				// we need to parse the displayed representation of the tree and
				// then transmit it to maude
				if (!treePanel.parseTxt()) {
					treePanel.setBusy(false);
					return;
				} 
			}
			// A new runner per run, so its resource cache, timings and error text belong to this
			// run only.
			MaudeRunner runner = new MaudeRunner();
			SPNode ct = runner.findCanonicalForm(treePanel.getTerms());
			
			// Reacquired so the result and the sibling's canonical terms are read and written
			// under the same lock the sibling worker uses.
			synchronized (treePanel.getMainWindow().getWorkerLock()) {
				if (ct != null) {
					// now update the tree related with canonical terms
					treePanel.setCanonicalTerms(ct);
					// With a sibling, only the worker that finds the sibling's canonical terms
					// already set reports equivalence. The one finishing first reports nothing.
					if (sibling != null) {
						SPNode ct2 = sibling.getCanonicalTerms();
						if (ct2 != null) {
							if (ct2.isEqual(ct)) {
								treePanel.report("The two trees are <b>equivalent</b>.");
							} else {
								treePanel.report("The two trees are <b>NOT equivalent</b>.");
							}
							treePanel.report("Total time checking equivalence: "
									+ (System.currentTimeMillis() - treePanel
											.getStart()) + " ms.");
							treePanel.report("Maude running time: "
									+ (runner.getMaudeEnd() - runner
											.getMaudeStart()) + " ms.");
						}
					} else {
						treePanel.report("Total time calculating canonical form of the Tree "+treePanel.getNumber()+": "
								+ (System.currentTimeMillis() - treePanel
										.getStart()) + " ms.");
						treePanel.report("Maude running time: "
								+ (runner.getMaudeEnd() - runner
										.getMaudeStart()) + " ms.");
					}
				} else {
					treePanel.reportError(
							"Failed to find canonical form:"
									+ runner.getErrorMessages());
				}
				treePanel.setBusy(false);
			}
		} catch (InterruptedException ie) {
			treePanel.setBusy(false);
		}
	}
}
