package fr.torrebex.sptool.sptree;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Parser to convert html to text.
 */
public class SPHtml2Text extends HTMLEditorKit.ParserCallback {
	StringBuffer s;

	/**
	 * Initialize the html parser.
	 */
	public SPHtml2Text() {
	}

	/**
	 * Parse the given input.
	 * @param in Html input.
	 * @throws IOException If there is an io exception.
	 */
	public void parse(Reader in) throws IOException {
		// The buffer is created here, so call parse before getText. Each parse starts from empty
		// text.
		s = new StringBuffer();
		ParserGetter kit = new ParserGetter();
		HTMLEditorKit.Parser parser = kit.getParser();
		parser.parse(in, this, false);
	}

	@Override
	public void handleText(char[] text, int position) {
		s.append(text);
	}

	@Override
	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes,
			int position) {
		// Block tags add a blank line, line-breaking tags add one newline, and other tags add a
		// space so adjacent words stay apart.
		if (tag.isBlock()) {
			s.append("\n\n");
		} else if (tag.breaksFlow()) {
			s.append("\n");
		} else {
			s.append(" ");
		}
	}

	@Override
	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes,
			int position) {
		// Blocks with content, such as paragraphs, come here, not to handleSimpleTag. One that
		// follows text starts after a blank line.
		if (tag.isBlock() && s.length() > 0) {
			s.append("\n\n");
		}
	}

	/**
	 * Returns the text as it was returned by the html parser.
	 * @return Parsed text.
	 */
	public String getText() {
		return s.toString();
	}

}
