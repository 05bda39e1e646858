/*
 * Checks that SPHtml2Text separates paragraphs with one blank line.
 */
package fr.torrebex.sptool.sptree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class SPHtml2TextTest {

	@Test
	void paragraphsStayApart() throws Exception {
		SPHtml2Text html2Text = new SPHtml2Text();
		html2Text.parse(new StringReader("<p>alpha</p><p>beta</p>"));
		assertEquals("alpha\n\nbeta", html2Text.getText());
	}
}
