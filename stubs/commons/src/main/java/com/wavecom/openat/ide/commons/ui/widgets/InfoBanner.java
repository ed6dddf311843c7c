/*
 * Stand-in for the info banner widget of another product's IDE commons (outside code that no registry
 * serves): only the members TM calls.
 */
package com.wavecom.openat.ide.commons.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A read-only, wrapped text box with an optional image on its left.
 */
public class InfoBanner extends Composite {

	private final Label imageLabel;

	private final StyledText styledText;

	/**
	 * Creates the banner
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the style of the banner (SWT.BORDER...)
	 * @param heightHint
	 *            the height of the text box, in pixels
	 */
	public InfoBanner(Composite parent, int style, int heightHint) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		imageLabel = new Label(this, SWT.NONE);
		GridData imageData = new GridData(SWT.CENTER, SWT.TOP, false, false);
		imageData.exclude = true;
		imageLabel.setLayoutData(imageData);
		imageLabel.setVisible(false);

		styledText = new StyledText(this, SWT.READ_ONLY | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		GridData textData = new GridData(SWT.FILL, SWT.FILL, true, false);
		textData.heightHint = heightHint;
		styledText.setLayoutData(textData);
	}

	/**
	 * @param text
	 *            the text shown in the banner
	 */
	public void setText(String text) {
		styledText.setText(text);
	}

	/**
	 * @return the text box of the banner
	 */
	public StyledText getStyledText() {
		return styledText;
	}

	/**
	 * @param image
	 *            the image shown on the left of the text, or null for none
	 */
	public void setImage(Image image) {
		imageLabel.setImage(image);
		((GridData) imageLabel.getLayoutData()).exclude = image == null;
		imageLabel.setVisible(image != null);
		layout(true);
	}
}
