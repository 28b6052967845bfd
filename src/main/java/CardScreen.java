import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Item carousel with two action buttons. handleKeys moves a state machine and paint draws it: 0 is
 * the list, 1 confirms a URL, 2 is a text page with only a back soft key.
 */
public abstract class CardScreen {

	/**
	 * Key bits, cleared after every handleKeys call: 1 and 4 select, 2 back, 8 and 16 switch
	 * button focus, 32 previous item, 64 next item.
	 */
	public byte keys = 0;

	private boolean softKeysVisible = true;
	private TextBuffer leftSoftKey = null;
	private TextBuffer rightSoftKey = null;

	public MIDlet midlet = null;
	public boolean active = false;
	private Image icon = null;
	public int selectedIndex = 0;
	private int selectedId = 0;
	private String url = null;
	private int focusIndex = 0;
	private boolean showLeftButton = true;
	private boolean showRightButton = true;
	public int[] itemIds = null;
	public String[] leftUrls = null;
	public String[] rightUrls = null;
	/** Text ids of each item's description, right-button label and title, by item id. */
	public short[] itemTextIds = null;
	public short[] itemButtonIds = null;
	public short[] itemTitleIds = null;
	public int mode = 0;
	public int state = 0;
	private boolean showHint = false;
	public short[] mainLines = null;
	public short[] altLines = null;
	private short[] textLines = null;
	private TextBuffer descriptionText = null;
	private TextBuffer titleText = null;
	private TextBuffer rightButtonLabel = null;
	private int hintHeight = 0;
	private int buttonWidth = 0;
	/**
	 * Counts down from 6 to 0 in paint, so blinkTimer >> 1 shifts the arrows by 0 to 3 pixels.
	 */
	private int blinkTimer = 6;
	private int titleY = 0;
	private int arrowY = 0;
	private int textY = 0;
	private int leftButtonY = 0;
	private int rightButtonY = 0;
	private int softKeyHeight = 0;
	public short[] textIds = new short[11];
	public TextBuffer[] texts = new TextBuffer[11];
	private int screenHeight = -1;
	public int screenWidth = -1;

	

	/**
     * Uses a fixed 240x320 logical resolution; the arguments are ignored.
     */
	public CardScreen(int width, int height) {
        this.screenWidth = 240;
        this.screenHeight = 320;
    }

	

	/**
	 * Loads the image with the given name.
	 */
	public abstract Image loadImage(String path);

	

	

	

	/**
	 * Processes the pending key bits and updates the screen state.
	 * 
	 * State 0: navigate the item list, switch the focused button or select it.
	 * State 1: confirm to open the selected URL, or go back.
	 * State 2: go back to the list.
	 */
	public final void handleKeys() {
		switch (state)
		{
		case 0:
			// Only the first matching key bit is handled per call. The length check keeps the
			// index and the modulo valid when the list is empty.
			if ((keys & 32) != 0 && itemIds.length > 0)
			{
				selectedIndex--;
				if (selectedIndex < 0)
				{
					// Wraps backwards: with three items, index 0 becomes 2.
					selectedIndex = itemIds.length - 1;
				}
				selectedId = itemIds[selectedIndex];
				layoutItem(selectedIndex);
			} else if ((keys & 64) != 0 && itemIds.length > 0)
			{
				selectedIndex++;
				// Wraps forwards: with three items, index 2 becomes 0.
				selectedIndex %= itemIds.length;
				selectedId = itemIds[selectedIndex];
				layoutItem(selectedIndex);
			} else if (((keys & 8) != 0 || (keys & 16) != 0) && itemIds.length > 0 && showLeftButton && showRightButton)
			{
				// Focus only toggles when both buttons are shown; otherwise layoutItem has already
				// fixed it.
				if (focusIndex == 1)
				{
					focusIndex = 0;
				} else {
					focusIndex = 1;
				}
			} else if ((keys & 2) != 0)
			{
				active = false;
			} else if ((keys & 1) != 0 || (keys & 4) != 0)
			{
				// focusIndex 2 means no button is shown, so selecting does nothing.
				if (focusIndex == 0) {
					url = leftUrls[selectedIndex];
					leftSoftKey = texts[7];
					rightSoftKey = texts[8];
					state = 1;
				} else if (focusIndex == 1) {
					// Mode 1, or mode 3 without a right URL, leads to the text page of state 2
					// instead of a URL confirmation.
					if (mode != 1 && (mode != 3 || rightUrls[selectedIndex] != null && rightUrls[selectedIndex].compareTo("") != 0)) {
						leftSoftKey = texts[7];
						rightSoftKey = texts[8];
						url = rightUrls[selectedIndex];
						state = 1;
					} else {
						leftSoftKey = null;
						rightSoftKey = texts[6];
						state = 2;
					}
				}
			}
			break;
		case 1:
			if ((keys & 2) != 0)
			{
				leftSoftKey = texts[5];
				rightSoftKey = texts[6];
				state = 0;
			} else if ((keys & 1) != 0 || (keys & 4) != 0)
			{
				try {
					// On success the MIDlet exits. Any exception leaves the screen in state 1, so
					// the user can retry or go back.
					midlet.platformRequest(url);
					midlet.notifyDestroyed();
				} catch (Exception ee) {
				}
			}
			break;
		case 2:
			if ((keys & 2) != 0)
			{
				leftSoftKey = texts[5];
				rightSoftKey = texts[6];
				state = 0;
			}
			break;
		}
		// Cleared here so that a press acts once, not on every frame.
		keys = 0;
	}

	/**
	 * Renders the UI for the current state and the soft keys at the bottom
	 * of the screen.
	 * 
	 * @param g The Graphics context to render to.
	 */
	public final void paint(Graphics g) {
		// The whole screen is refilled each frame, so nothing from the previous state remains.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		FontRenderer.setGraphics(g);
		switch (state)
		{
		case 0:
			// cycles the arrow animation offset
			blinkTimer--;
			if (blinkTimer < 0) {
				blinkTimer = 6;
			}
			if (showHint)
			{
				g.setColor(0x4D8F);
				FontRenderer.setFont(null);
				g.fillRect(0, 0, screenWidth, hintHeight);
				FontRenderer.drawText(texts[9], screenWidth >> 1, 1, 17);
			}
			if (icon != null)
			{
				g.drawImage(icon, screenWidth >> 1, titleY, 17);
				if (itemIds.length > 1)
				{
					// Arrows sit midway between the screen edge and the icon. For an 80 px icon,
					// (240-80)>>2 is 40, which gives x values of 36 and 204.
					drawLeftArrow(g, (screenWidth - icon.getWidth() >> 2) - 4, arrowY);
					drawRightArrow(g, screenWidth - (screenWidth - icon.getWidth() >> 2) + 4, arrowY);
				}
				FontRenderer.setFont(null);
				// textLines[0] holds the line count, and the line lengths follow from index 1.
				FontRenderer.drawLines(descriptionText, textLines, 1, textLines[0], screenWidth >> 1, textY, 17);
			} else {
				FontRenderer.setFont(null);
				FontRenderer.drawText(titleText, screenWidth >> 1, titleY, 17);
				FontRenderer.drawLines(descriptionText, textLines, 1, textLines[0], screenWidth >> 1, textY, 17);
				if (itemIds.length > 1)
				{
					drawLeftArrow(g, 1, arrowY);
					drawRightArrow(g, screenWidth - 1, arrowY);
				}
			}
			if (showLeftButton)
			{
				drawButton(g, leftButtonY, buttonWidth, texts[10], focusIndex == 0);
			}
			if (showRightButton)
			{
				drawButton(g, rightButtonY, buttonWidth, rightButtonLabel, focusIndex == 1);
			}
			break;
		case 1:
			FontRenderer.setFont(null);
			// Centred vertically in the area above the soft keys, at (320 - softKeyHeight) / 2.
			FontRenderer.drawLines(texts[4], altLines, 1, altLines[0], screenWidth >> 1, screenHeight - softKeyHeight >> 1, 3);
			break;
		case 2:
			FontRenderer.setFont(null);
			FontRenderer.drawLines(texts[0], mainLines, 1, mainLines[0], screenWidth >> 1, screenHeight - softKeyHeight >> 1, 3);
			break;
		}
		if (softKeysVisible)
		{

			
			FontRenderer.setFont(null);

			if (leftSoftKey != null) {
				FontRenderer.drawText(leftSoftKey, 2, screenHeight + (FontRenderer.getBaselineOffset() - 2), 36);
			}
			if (rightSoftKey != null) {
				FontRenderer.drawText(rightSoftKey, screenWidth - 2, screenHeight + (FontRenderer.getBaselineOffset() - 2), 40);
			}
		}
	}

	/**
	 * Retrieves the value of a specified JAD application property.
	 */
	public final String getProperty(String key) {
		return midlet.getAppProperty(key);
	}

	/**
	 * Loads the content of the item at the given index and lays out
	 * its elements.
	 * 
	 * This method configures:
	 * - Icon image (loaded, or "LOG" for an item id of -1)
	 * - Text content and button labels
	 * - Button visibility and focus based on the mode
	 * - Y-coordinates for all UI elements
	 * - Hint bar height and visibility
	 * 
	 * @param index The index in the itemIds array.
	 */
	public final void layoutItem(int index) {
		selectedId = itemIds[index];
		if (selectedId != -1)
		{
			icon = loadImage(String.valueOf(selectedId));
			descriptionText = FontRenderer.loadText(itemTextIds[selectedId], null);
			rightButtonLabel = FontRenderer.loadText(itemButtonIds[selectedId], null);
			titleText = FontRenderer.loadText(itemTitleIds[selectedId], null);
			// Mode 1 shows only the right button. Mode 2 shows each button only if its URL is
			// non-empty. Mode 3 always shows the right button.
			switch (mode)
			{
			case 1:
				showLeftButton = false;
				showRightButton = true;
				focusIndex = 1;
				break;
			case 2:
				showLeftButton = leftUrls[index] != null && leftUrls[index].compareTo("") != 0;
				showRightButton = rightUrls[index] != null && rightUrls[index].compareTo("") != 0;
				if (showLeftButton)
				{
					focusIndex = 0;
				} else if (showRightButton)
				{
					focusIndex = 1;
				} else {
					// 2 marks that no button can take focus.
					focusIndex = 2;
				}
				break;
			case 3:
				showRightButton = true;
				if (leftUrls[index] == null || leftUrls[index].compareTo("") == 0)
				{
					showLeftButton = false;
					focusIndex = 1;
				} else {
					showLeftButton = true;
					focusIndex = 0;
				}
				break;
			}
		} else {
			// Item id -1 uses fixed texts and never shows the left button.
			icon = loadImage("LOG");
			descriptionText = texts[1];
			rightButtonLabel = texts[2];
			titleText = texts[3];
			showLeftButton = false;
			if (mode == 2 && (rightUrls[index] == null || rightUrls[index].compareTo("") == 0))
			{
				showRightButton = false;
				focusIndex = 2;
			} else {
				showRightButton = true;
				focusIndex = 1;
			}
		}
		// The select soft key is only offered when a button can be focused.
		if (focusIndex != 2)
		{
			leftSoftKey = texts[5];
		} else {
			leftSoftKey = null;
		}
		
		rightSoftKey = texts[6];
		// The button width starts at four fifths of the screen, 192 px, and is widened below to fit
		// the longest label.
		buttonWidth = (screenWidth << 2) / 5;
		// Layout runs bottom-up from the screen bottom, and the right button is placed lowest.
		int yPos = screenHeight;
		softKeyHeight = 0;
		if (softKeysVisible)
		{
			
			FontRenderer.setFont(null);
			
			softKeyHeight = FontRenderer.getLineHeight() - FontRenderer.getBaselineOffset();
			yPos -= softKeyHeight;
		}
		yPos -= 2;
		if (showRightButton)
		{
			yPos -= 5;
			
			FontRenderer.setFont(null);
			yPos -= FontRenderer.getLineHeight() - FontRenderer.getBaselineOffset();
			rightButtonY = yPos;
			// Label width plus padding and room for the focus marker.
			int buttonSize = FontRenderer.getTextWidth(rightButtonLabel) + 6 + (FontRenderer.getLineHeight() - FontRenderer.getBaselineOffset()) + 6;
			if (buttonSize > buttonWidth)
			{
				buttonWidth = buttonSize;
			}
		}
		if (showLeftButton)
		{
			yPos -= 5;
			
			FontRenderer.setFont(null);
			yPos -= FontRenderer.getLineHeight() - FontRenderer.getBaselineOffset();
			leftButtonY = yPos;
			int buttonSize = FontRenderer.getTextWidth(texts[10]) + 6 + (FontRenderer.getLineHeight() - FontRenderer.getBaselineOffset()) + 6;
			if (buttonSize > buttonWidth)
			{
				buttonWidth = buttonSize;
			}
		}
		// With both buttons shown, the left one moves a further 2 px up, above the right one.
		if (showRightButton && showLeftButton)
		{
			yPos -= 2;
			leftButtonY = yPos;
		}
		yPos -= 2;
		if (icon != null)
		{
			
			FontRenderer.setFont(null);
			textLines = FontRenderer.wrapText(descriptionText, screenWidth - 2);
			yPos -= textLines[0] * FontRenderer.getLineHeight() - FontRenderer.getBaselineOffset();
			textY = yPos;
			yPos -= icon.getHeight();
			titleY = yPos;
			arrowY = titleY + (icon.getHeight() >> 1);
		} else {
			
			FontRenderer.setFont(null);
			textLines = FontRenderer.wrapText(descriptionText, screenWidth - 7);
			yPos -= textLines[0] * FontRenderer.getLineHeight();
			textY = yPos;
			yPos -= FontRenderer.getLineHeight();
			titleY = yPos;
			arrowY = titleY + (FontRenderer.getLineHeight() - FontRenderer.getBaselineOffset() >> 1);
		}
		yPos--;
		
		FontRenderer.setFont(null);
		hintHeight = (FontRenderer.getLineHeight() - FontRenderer.getBaselineOffset()) + 1 + 1;
		// The hint bar is drawn only if it fits in the space left above the title.
		if (yPos >= hintHeight) {
			showHint = true;
			yPos -= hintHeight;
		} else {
			showHint = false;
		}
		// spread the remaining free space between the elements
		if (yPos > 0)
		{
			// Leftover space is spread out: title and arrows move up 70%, text 45%, buttons 20%.
			// With 100 px free, that is 70, 45 and 20, leaving gaps of 30, 25, 25 and 20.
			int offset = (yPos * 3) / 10;
			titleY -= yPos - offset;
			arrowY -= yPos - offset;
			textY -= (yPos - offset) - (yPos >> 2);
			leftButtonY -= ((yPos - offset) - (yPos >> 2)) - (yPos >> 2);
			rightButtonY -= ((yPos - offset) - (yPos >> 2)) - (yPos >> 2);
		}
	}

	/**
	 * Draws the arrow on the left side of the carousel.
	 */
	private void drawLeftArrow(Graphics g, int x, int y) {
		x += blinkTimer >> 1;
		g.setColor(0x4D8F);
		for (int i = 0; i <= 8; i++)
		{
			g.drawLine(x + i, y - i, x + i, y + i);
		}
		g.setColor(0x6F9DC7);
		g.drawLine(x, y, x + 8, y - 8);
		g.drawLine(x, y, x + 8, y + 8);
		g.drawLine(x + 8, y - 8, x + 8, y + 8);
	}

	/**
	 * Draws the arrow on the right side of the carousel.
	 */
	private void drawRightArrow(Graphics g, int x, int y) {
		x -= blinkTimer >> 1;
		g.setColor(0x4D8F);
		for (int i = 0; i <= 8; i++)
		{
			g.drawLine(x - i, y - i, x - i, y + i);
		}
		g.setColor(0x6F9DC7);
		g.drawLine(x, y, x - 8, y - 8);
		g.drawLine(x, y, x - 8, y + 8);
		g.drawLine(x - 8, y - 8, x - 8, y + 8);
	}

	/**
	 * Renders a bevelled button with its label; a focused button gets a
	 * marker triangle.
	 */
	private void drawButton(Graphics g, int y, int width, TextBuffer text, boolean focused) {
		FontRenderer.setFont(null);
		int textHeight = FontRenderer.getLineHeight() - FontRenderer.getBaselineOffset();
		// Button height is the text height plus 5 px of padding.
		int h = textHeight + 3 + 2;
		int x = (screenWidth - width) >> 1;
		g.setColor(0);
		// The black base is one pixel larger than the fill, which leaves a shadow on the right and
		// bottom edges; the light lines bevel the top and left.
		g.fillRect(x, y, width, h);
		g.setColor(0x4D8F);
		g.fillRect(x, y, width - 1, h - 1);
		g.setColor(0x6F9DC7);
		g.drawLine(x + 1, y + 1, (x + width) - 2, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, (y + h) - 3);
		if (focused)
		{
			g.setColor(0xffffff);
			// A focused button gets a white right-pointing triangle near its left edge.
			int centerX = x + (textHeight >> 1) + 3;
			int centerY = y + (h >> 1);
			int halfH = (textHeight >> 1) - 1;
			for (int i = 0; i <= halfH; i++) {
				g.drawLine(centerX - i, centerY - i, centerX - i, centerY + i);
			}
		}
		FontRenderer.drawText(text, screenWidth >> 1, y + 2, 17);
	}
}
