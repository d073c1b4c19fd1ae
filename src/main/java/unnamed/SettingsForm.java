/*
 * Shows a form for editing the text and choosing a font, from the system font with face, size and
 * style choices, a PPF entry when the resource /fonts/1.ppf exists, and up to three loaded fonts
 * from Globals. OK applies the choice: the first entry builds a Font from the three choice groups,
 * and a loaded font is found by matching its label against fontName1 to fontName3. Cancel returns
 * to the main screen without saving and clears its editing flag. Preview saves only the text, and
 * only when font data is already selected. Picking the second font entry opens a text editor over
 * this form.
 */
package unnamed;

import Main.PPM;
import Main.Globals;
import Main.Strings;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class SettingsForm implements CommandListener, ItemStateListener {

	/**
	 * The priorities order the commands in the device menu: OK, then preview, then cancel.
	 */
	private Command okCommand = new Command(Strings.texts[5], Command.OK, 1);
	private Command cancelCommand = new Command(Strings.texts[4], Command.BACK, 3);
	private Command previewCommand = new Command(Strings.texts[93], Command.SCREEN, 2);
	private TextField textField;
	private Form form;
	private ChoiceGroup fontChoice;
	private ChoiceGroup sizeChoice;
	private ChoiceGroup styleChoice;
	private ChoiceGroup faceChoice;

	public SettingsForm() {
		// Holds up to 1024 characters.
		textField = new TextField(Strings.texts[30], Globals.text, 1024, TextField.ANY);
		form = new Form(Strings.texts[25]);
		// Exclusive choices: exactly one entry is selected.
		fontChoice = new ChoiceGroup(Strings.texts[31], Choice.EXCLUSIVE);
		faceChoice = new ChoiceGroup("", Choice.EXCLUSIVE);
		sizeChoice = new ChoiceGroup(Strings.texts[32], Choice.EXCLUSIVE);
		styleChoice = new ChoiceGroup(Strings.texts[33], Choice.EXCLUSIVE);
		fontChoice.append(Strings.texts[34], null);
		// Entry positions depend on which fonts exist. Index 1 is PPF when the resource is
		// present, otherwise the first loaded font.
		if (PPM.instance.getClass().getResourceAsStream("/fonts/1.ppf") != null) {
			fontChoice.append("PPF", null);
		}
		if (Globals.fontData1 != null) {
			fontChoice.append(Globals.fontName1, null);
		}
		if (Globals.fontData2 != null) {
			fontChoice.append(Globals.fontName2, null);
		}
		if (Globals.fontData3 != null) {
			fontChoice.append(Globals.fontName3, null);
		}
		// Globals.fontIndex must lie within the entries appended above, or setSelectedIndex throws
		// IndexOutOfBoundsException.
		fontChoice.setSelectedIndex(Globals.fontIndex, true);
		faceChoice.append(Strings.texts[35], null);
		faceChoice.append(Strings.texts[36], null);
		faceChoice.append(Strings.texts[37], null);
		faceChoice.setSelectedIndex(Globals.faceIndex, true);
		sizeChoice.append(Strings.texts[38], null);
		sizeChoice.append(Strings.texts[39], null);
		sizeChoice.append(Strings.texts[40], null);
		sizeChoice.setSelectedIndex(Globals.sizeIndex, true);
		styleChoice.append(Strings.texts[41], null);
		styleChoice.append(Strings.texts[42], null);
		styleChoice.append(Strings.texts[43], null);
		styleChoice.append(Strings.texts[44], null);
		styleChoice.setSelectedIndex(Globals.styleIndex, true);
		// Form order is text, font, style, size, face; itemStateChanged rebuilds it in the same
		// order.
		form.append(textField);
		form.append(fontChoice);
		form.append(styleChoice);
		form.append(sizeChoice);
		form.append(faceChoice);
		form.addCommand(cancelCommand);
		form.addCommand(okCommand);
		form.addCommand(previewCommand);
		form.setCommandListener(this);
		form.setItemStateListener(this);
		PPM.display.setCurrent(form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == cancelCommand) {
			PPM.instance.mainScreen.editing = false;
			PPM.display.setCurrent(PPM.instance.mainScreen);
		} else if (command == previewCommand && Globals.selectedFontData != null) {
			Globals.text = textField.getString();
			PPM.display.setCurrent(new TextPreviewScreen(PPM.instance.mainScreen));
		} else if (command == okCommand) {
			if (fontChoice.isSelected(0)) {
				// system font: map the choices to Font face, size and style constants
				int selectedFace = Globals.faceIndex = faceChoice.getSelectedIndex();
				int selectedSize = Globals.sizeIndex = sizeChoice.getSelectedIndex();
				int selectedStyle = Globals.styleIndex = styleChoice.getSelectedIndex();
				int fontFaceValue = Font.FACE_SYSTEM;
				int fontSizeValue = Font.SIZE_MEDIUM;
				int fontStyleValue = Font.STYLE_PLAIN;
				// Face choices 0, 1 and 2 map to MONOSPACE, PROPORTIONAL and SYSTEM.
				// Sizes map to SMALL, MEDIUM and LARGE, and styles to PLAIN, BOLD,
				// ITALIC and UNDERLINED.
				if (selectedFace == 0) {
					fontFaceValue = Font.FACE_MONOSPACE;
				} else if (selectedFace == 1) {
					fontFaceValue = Font.FACE_PROPORTIONAL;
				}
				if (selectedSize == 0) {
					fontSizeValue = Font.SIZE_SMALL;
				} else if (selectedSize == 2) {
					fontSizeValue = Font.SIZE_LARGE;
				}
				if (selectedStyle == 1) {
					fontStyleValue = Font.STYLE_BOLD;
				} else if (selectedStyle == 2) {
					fontStyleValue = Font.STYLE_ITALIC;
				} else if (selectedStyle == 3) {
					fontStyleValue = Font.STYLE_UNDERLINED;
				}
				Globals.customFont = Font.getFont(fontFaceValue, fontStyleValue, fontSizeValue);
				Globals.useCustomFont = true;
			} else if (fontChoice.getString(fontChoice.getSelectedIndex()).equals(Globals.fontName1)) {
				Globals.selectedFontData = Globals.fontData1;
				Globals.useCustomFont = false;
			} else if (fontChoice.getString(fontChoice.getSelectedIndex()).equals(Globals.fontName2)) {
				Globals.selectedFontData = Globals.fontData2;
				Globals.useCustomFont = false;
			} else if (fontChoice.getString(fontChoice.getSelectedIndex()).equals(Globals.fontName3)) {
				Globals.selectedFontData = Globals.fontData3;
				Globals.useCustomFont = false;
			}
			Globals.fontIndex = fontChoice.getSelectedIndex();
			Globals.text = textField.getString();
			PPM.display.setCurrent(PPM.instance.mainScreen);
		}
	}

	public final void itemStateChanged(Item item) {
		if (item == fontChoice) {
			Globals.fontIndex = fontChoice.getSelectedIndex();
			// The case labels test positions, not labels, so case 1 is whichever entry was
			// appended second.
			switch (fontChoice.getSelectedIndex()) {
			case 0:
				// deleteAll removes every item first, because an item can belong to only one form
				// at a time; the same items are then appended again.
				form.deleteAll();
				form.append(textField);
				form.append(fontChoice);
				form.append(styleChoice);
				form.append(sizeChoice);
				form.append(faceChoice);
				break;
			case 1:
				Globals.text = textField.getString();
				// The text is saved first, and the form is passed so the editor can return to it.
				PPM.display.setCurrent(new TextEditScreen(Globals.text, form));
			}
		}
	}
}
