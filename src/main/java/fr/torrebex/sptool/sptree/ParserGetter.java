/*
 * Widens HTMLEditorKit's protected getParser to public so SPHtml2Text can fetch Swing's HTML
 * parser.
 */
package fr.torrebex.sptool.sptree;

import javax.swing.text.html.HTMLEditorKit;

class ParserGetter extends HTMLEditorKit {
	
	private static final long serialVersionUID = -1570110858231575966L;

	@Override
	public HTMLEditorKit.Parser getParser() {
	    return super.getParser(); 
	}
}
