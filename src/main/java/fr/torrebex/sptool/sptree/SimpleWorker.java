package fr.torrebex.sptool.sptree;

import fr.torrebex.sptool.ui.TreePanel;

/**
 * Thread that runs the simple form transformation.
 */
public class SimpleWorker extends Thread {
	private TreePanel treePanel;
	private TreePanel sibling;

	/**
	 * Initialize the simple worker.
	 * @param newTreePanel The reference to the tree panel this worker is associated with.
	 * @param newSibling The reference to the tree panel of which we want to compare to.
	 */
	public SimpleWorker(TreePanel newTreePanel, TreePanel newSibling) {
		treePanel = newTreePanel;
		sibling = newSibling;
	}

	@Override
	public void run() {
		try {
			synchronized (treePanel.getMainWindow().getWorkerLock()) {
				treePanel.setBusy(true);
				// we need to parse the displayed representation of the tree and
				// then transmit it to maude
				if (!treePanel.parseTxt()) {
					treePanel.setBusy(false);
					return;
				}
			}
			MaudeRunner runner = new MaudeRunner();
			SPNode ct = runner.findSimplifiedForm(treePanel.getTerms());

			synchronized (treePanel.getMainWindow().getWorkerLock()) {
				// The busy flag is cleared before comparing, unlike CanonicalWorker, which clears
				// it after reporting.
				treePanel.setBusy(false);
				if (ct != null) {
					// now update the tree related with simple terms
					treePanel.setSimpleTerms(ct);
					System.out.println("Thread" + treePanel.getNumber()
							+ " got simple terms");
					// now compare with our sibling thread
					SPNode ct2 = sibling.getSimpleTerms();
					if (ct2 != null) {
						if (ct2.isEqual(ct)) {
							// we are equal
							long end = System.currentTimeMillis();
							treePanel.report("The two trees are <b>equivalent</b>.");
							treePanel.report("Total time checking equivalence: "
									+ (end - treePanel.getStart()) + " ms.");
							treePanel.report("Maude running time: "
									+ (runner.getMaudeEnd() - runner
											.getMaudeStart()) + " ms.");
						} else {
							System.out.println("Thread"+treePanel.getNumber()+" starning 2 round");
							// try the second round of checking canonical form
							if (sibling.getCanonicalTerms() == null && !sibling.isBusy()) {
								CanonicalWorker worker2 = new CanonicalWorker(
										sibling, treePanel);
								System.out
										.println("Thread" + treePanel.getNumber() + " starning worker2");
								worker2.start();
							}
							if (treePanel.getCanonicalTerms() == null) {
								CanonicalWorker worker1 = new CanonicalWorker(
										treePanel, sibling);
								System.out.println("Thread" + treePanel.getNumber() + " starning worker1");
								worker1.start();
							}
						}
					} else {
						System.out.println("Thread" + treePanel.getNumber() + " doing nothing");
					}
				} else {
					treePanel.reportError("Failed to find canonical form:"
							+ runner.getErrorMessages());
				}
			}
		} catch (InterruptedException ie) {
			treePanel.setBusy(false);
		}
	}
}
