package unnamed;

import Main.PPM;
import Main.Globals;
import Main.Strings;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Edits the text and its font, offering a system font built from face, size and style choices or
 * one of up to three loaded fonts.
 */
public final class SettingsForm implements CommandListener, ItemStateListener {

	/**
	 * Command types 4, 2 and 1 are OK, BACK and SCREEN.
	 */
	private Command okCommand = new Command(Strings.texts[5], 4, 1);
	private Command cancelCommand = new Command(Strings.texts[4], 2, 3);
	private Command previewCommand = new Command(Strings.texts[93], 1, 2);
	private TextField textField;
	private Form form;
	private ChoiceGroup fontChoice;
	private ChoiceGroup sizeChoice;
	private ChoiceGroup styleChoice;
	private ChoiceGroup faceChoice;

	public SettingsForm() {
		// Holds up to 1024 characters; constraint 0 is ANY.
		textField = new TextField(Strings.texts[30], Globals.text, 1024, 0);
		form = new Form(Strings.texts[25]);
		// Choice type 1 is EXCLUSIVE, so exactly one entry is selected.
		fontChoice = new ChoiceGroup(Strings.texts[31], 1);
		faceChoice = new ChoiceGroup("", 1);
		sizeChoice = new ChoiceGroup(Strings.texts[32], 1);
		styleChoice = new ChoiceGroup(Strings.texts[33], 1);
		fontChoice.append(Strings.texts[34], null);
		// Entries are the system font first, then PPF only if bundled, then each loaded font.
		// Absent entries shift the later indices.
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
		// The stored index must fall within the entries appended above, or this throws.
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
				int fontFaceValue = 0;
				int fontSizeValue = 0;
				int fontStyleValue = 0;
				// Face choices 0, 1 and 2 map to MONOSPACE (32), PROPORTIONAL (64) and SYSTEM (0).
				// Sizes map to SMALL (8), MEDIUM (0) and LARGE (16), and styles to PLAIN, BOLD,
				// ITALIC and UNDERLINED (0, 1, 2, 4).
				if (selectedFace == 0) {
					fontFaceValue = 32;
				} else if (selectedFace == 1) {
					fontFaceValue = 64;
				}
				if (selectedSize == 0) {
					fontSizeValue = 8;
				} else if (selectedSize == 2) {
					fontSizeValue = 16;
				}
				if (selectedStyle == 1) {
					fontStyleValue = 1;
				} else if (selectedStyle == 2) {
					fontStyleValue = 2;
				} else if (selectedStyle == 3) {
					fontStyleValue = 4;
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
			switch (fontChoice.getSelectedIndex()) {
			// Selecting the system font rebuilds the form with the same items in the same order.
			case 0:
				form.deleteAll();
				form.append(textField);
				form.append(fontChoice);
				form.append(styleChoice);
				form.append(sizeChoice);
				form.append(faceChoice);
				break;
			case 1:
				// Entry 1 stores the current text first, then opens the text editor with this form
				// passed along.
				Globals.text = textField.getString();
				PPM.display.setCurrent(new TextEditScreen(Globals.text, form));
			}
		}
	}
}
