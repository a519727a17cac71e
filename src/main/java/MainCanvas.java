/*
 * Runs the emulator's user interface: the canvas draws the emulator's frame buffer, and the same
 * object handles commands from every menu, list, form and text box it creates, choosing a handler
 * by which command arrived from which screen. Main-menu choices lead to playing a stored ROM,
 * browsing or searching a download catalog, downloading from a typed URL, or activation. The
 * blocking network work runs on a new thread through run(), which picks activation or download
 * from the static activatingFlag and uses downloadUrl, romName and activationImei set just before
 * the thread starts. In-game commands pause the emulator, keep the earlier pause state in
 * savedPauseState and restore it when the sub-screen closes, while save, load and reset are only
 * requested from NesEmulator through static flags. Fullscreen toggles remove the canvas commands
 * and listener before the mode change and add them back afterwards when windowed.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Also the Runnable handed to each new Thread started for a download or an activation.
 */
public final class
MainCanvas extends Canvas implements CommandListener, Runnable
{
    /**
     * Digit string sent with catalog download requests; filled by the constructor and replaced by
     * the entered number after a successful activation.
     */
    protected String
    imei = "";

    private vNES
    midlet;

    /**
     * While false, an activation download cap of five applies, loading from slots is skipped, and
     * paint replaces the game with a notice once frameCount passes 5000.
     */
    protected boolean
    registered = false;

    /**
     * pauseCommand is reassigned to a new Resume or Pause command on each toggle, so every later
     * add or remove of pauseCommand targets the instance currently on the canvas.
     */
    private Command
    pauseCommand = new Command("Pause", Command.BACK, 1),
    settingCommand = new Command("Setting", Command.OK, 1),
    keyMapCommand = new Command("KeyMap", Command.OK, 1),
    saveCommand = new Command("Save", Command.OK, 1),
    loadCommand = new Command("Load", Command.OK, 1),
    resetCommand = new Command("Reset", Command.OK, 1),
    returnCommand = new Command("Return", Command.OK, 1),
    okCommand = new Command("OK", Command.OK, 1),
    backCommand = new Command("Back", Command.BACK, 1),
    cancelCommand = new Command("Cancel", Command.BACK, 1),
    downloadCommand = new Command("Download", Command.OK, 1),
    saveRomCommand = new Command("Save", Command.OK, 1),
    deleteCommand = new Command("Delete", Command.OK, 1),
    renameCommand = new Command("Rename", Command.OK, 1),
    activateCommand = new Command("Activate", Command.OK, 1);

    /**
     * Set by every command; the next paint clears the whole canvas to the background colour,
     * covering any area the centred frame leaves uncovered.
     */
    protected boolean
    repaintNeeded = false;

    /**
     * Holds downloaded bytes from the end of run() until the Save command writes them to a record;
     * released after that attempt.
     */
    private byte[]
    romData;

    /**
     * Incremented on each Save of a downloaded ROM, even when the save fails; at 5 or more an
     * unregistered user gets the limitation form instead of a download.
     */
    protected int
    downloadCount = 0;

    /**
     * romName is the record name used by download, save and rename; downloadUrl is what the
     * download thread opens.
     */
    private String
    romName, downloadUrl;

    private Form
    settingForm;

    /**
     * Each of these lists exists only while its in-game screen is open and is set to null when
     * closed, because handlers pick their branch by comparing the displayable against these
     * fields.
     */
    private List
    keyMapList,
    saveSlotList,
    loadSlotList;

    private List
    firstLetterList;

    /**
     * Handlers select by item index, so the item order built in the constructor must stay as is;
     * index 3 is relabelled Help after activation.
     */
    protected List
    mainMenu;

    private List
    romPlayList;

    private Form
    helpForm;

    private Form
    activateForm;

    /**
     * Also tells the Back, Cancel and Save handlers where to return: null sends the user to the
     * main menu, otherwise back to this list.
     */
    private List
    romDownloadList;

    private TextBox
    renameBox;

    private Form
    downloadForm;

    /**
     * Created with a maximum of 100; run() raises the maximum to the content length when the
     * server reports one.
     */
    private Gauge
    progressGauge;

    private Form
    unregisteredForm;

    private TextBox
    urlBox;

    private TextBox
    searchBox;

    /**
     * Used only for the fallback digit string when no device property yields enough digits.
     */
    private static Random
    random = new Random();

    /**
     * Pause state of the emulator when an in-game sub-screen was opened, written back when that
     * screen closes.
     */
    protected boolean
    savedPauseState;

    protected static boolean
    fullScreen = false,
    showFps = false;

    /**
     * Read and cleared by run() to choose the activation branch; set only in the Activate handler
     * just before the thread starts.
     */
    private static boolean
    activatingFlag = false;

    private static String
    activationImei;

    /**
     * Read by paint both for the 5000-frame limit and as the numerator of the FPS figure.
     */
    protected static long
    frameCount = 0;

    /**
     * Frame drawn by paint, centred on the canvas; starts as an empty array with zero width and
     * height.
     */
    protected int
    pixels[] = new int[0], frameWidth, frameHeight;

    /**
     * Adds the in-game commands to the canvas, derives imei, builds the main menu and first-letter
     * list, then starts an IntroCanvas thread given mainMenu and -1.
     */
    public 
    MainCanvas(vNES midlet) {
	this.midlet = midlet;
	addCommand(settingCommand);
	addCommand(keyMapCommand);
	addCommand(saveCommand);
	addCommand(loadCommand);
	addCommand(resetCommand);
	addCommand(returnCommand);
	addCommand(pauseCommand);
	setCommandListener(this);
	// Take the digits of the first device property that yields at least 10 of them,
	// otherwise fall back to 20 random digits.
	String[] keys = {"phone.imei", "device.imei", "imei", "CellID", "com.siemens.IMEI"};
	for (int i = 0; i < keys.length; i++){
	    String temp = System.getProperty(keys[i]);
	    if (temp == null) {
		temp = "";
	    }
	    // Reset for each key so digits from a property that is too short do not carry into the
	    // next one; for example "35-12" gives "3512", only four digits, so the next key is tried.
	    imei = "";
	    for (int j = 0; j < temp.length(); j++) {
		char c = temp.charAt(j);
		if (c >= '0' && c <= '9') {
		    imei += c;
		}
	    }
	    if (imei.length() >= 10) {
		break;
	    }
	}
	if (imei.length() < 10) {
	    imei = "";
	    // Each of the 20 digits is a random int reduced modulo 10.
	    for (int j = 0; j < 20; j++) {
		imei += Math.abs(random.nextInt()) % 10;
	    }
	}
	// Indices 0 to 4 here are the cases in the main-menu branch of commandAction.
	mainMenu = new List("vNes Main Menu", Choice.IMPLICIT, 
			    new String[] {"Play", "Download", "Download from URL", "Activate", "Exit"}, null);
	mainMenu.setCommandListener(this);
	// Index 0 is the recommended list and 1 is search; every index from 2 up is passed as selected
	// - 2, so "0-9" becomes 0, "A" becomes 1 and "Z" becomes 26.
	firstLetterList = new List("Select the First Letter", Choice.IMPLICIT,
                                   new String[] {
                                       "Recommended", "Search", "0-9",
                                       "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
                                       "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
                                       "U", "V", "W", "X", "Y", "Z",
                                   }, null);
	firstLetterList.addCommand(backCommand);
	firstLetterList.setCommandListener(this);
	new Thread(new IntroCanvas(midlet, mainMenu, -1)).start();
    }

    public void
    commandAction(Command c, Displayable d){
	// Any command, including ones that return to the canvas, makes the next paint clear the
	// background first.
	repaintNeeded = true;
	// List.SELECT_COMMAND is what implicit lists send on selection; okCommand comes from forms and
	// text boxes.
	if (c == okCommand || c == List.SELECT_COMMAND) {
	    if (d == mainMenu) {
		int selected = mainMenu.getSelectedIndex();
		if (selected == 0) {
		    romPlayList = new List("Select a Rom to Play", Choice.IMPLICIT, NesEmulator.listRomStores(), null);
		    romPlayList.addCommand(backCommand);
		    romPlayList.addCommand(deleteCommand);
		    romPlayList.addCommand(renameCommand);
		    romPlayList.setCommandListener(this);
		    Display.getDisplay(midlet).setCurrent(romPlayList);
		} else if (selected == 1) {
		    Display.getDisplay(midlet).setCurrent(firstLetterList);
		} else if (selected == 2) {
		    // An unregistered user with five or more saved downloads sees the limitation form; its
		    // Cancel returns to the main menu when romDownloadList is null.
		    if (!registered && downloadCount >= 5) {
			unregisteredForm = new Form("Unregistered");
			unregisteredForm.append("You have following limitation:\n");
			unregisteredForm.append("1. Limited time for playing\n");
			unregisteredForm.append("2. Cannot save/load\n");
			unregisteredForm.append("3. Limited downloads\n");
                        unregisteredForm.append("Comments to support@emulator-host.example\n");
                        unregisteredForm.append("More info: http://emulator-host.example/emu.htm\n");
			unregisteredForm.addCommand(cancelCommand);
			unregisteredForm.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(unregisteredForm);
		    } else {
			urlBox = new TextBox("Input the URL to download ROM", "http://", 200, TextField.URL);
			urlBox.addCommand(okCommand);
			urlBox.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(urlBox);
		    }
		} else if (selected == 3) {
                    // After activation item 3 opens help; before it, the form holds the
                    // instruction string as item 0 and the text field as item 1, which the
                    // activateCommand handler reads by position.
                    if (registered) {
			helpForm = new Form("Help");
                        try{
                            // A missing image resource is skipped and the rest of the help still
                            // shows.
                            helpForm.append(Image.createImage("/a6.png"));
                        } catch(IOException e){
                        }
			helpForm.append("\nMore Info: http://emulator-host.example/emu.htm\nContact Us: support@emulator-host.example\n");
			helpForm.append("[Note]\n");
			helpForm.append("  'Optimize Output' option is on by default, but it doesn't work for all roms. If you find screen output is wrong, please turn it off to play game correctly.\n");
			helpForm.append("[Hotkey]\n  You can customize hotkeys anytime in game. The default hotkeys are:\n  <Up> - '2'\n  <Down> - '8'\n  <Left> - '4'\n  <Right> - '6'\n  <A> - '1'\n  <B> - '3'\n  <AA> - '7'(turbo A)\n  <BB> - '9'(turbo B)\n  <Start> - '5'\n  <Select> - '0'\n  <Trigger> - '#' (trigger means when you press <Trigger> and <AA> simultaneously and released your fingers, <AA> will be pressed all the time. one more time to release it. double click to reset)\n  <Quicksave> - none (quicksave lets you save the game by one press)\n  <Quickload> - none (quickload lets you load the game by one press)\n  <Fullscreen> - '*' (fullscreen triggers the window/fullscreen display mode)\n");
                        try{
                            helpForm.append(Image.createImage("/2.png"));
                        } catch(IOException e){
                        }
			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(helpForm);
                    } else {
                        TextField tf = new TextField("IMEI Number", "", 30, TextField.ANY);
                        activateForm = new Form("Activate");
                        activateForm.append("Purchase on http://emulator-host.example/emu.htm , then print your IMEI number here.\n\n");
                        activateForm.append(tf);
                        activateForm.addCommand(activateCommand);
                        activateForm.addCommand(backCommand);
                        activateForm.setCommandListener(this);
                        Display.getDisplay(midlet).setCurrent(activateForm);
                    }
		} else if (selected == 4) {
		    // destroyApp is called before notifyDestroyed so the MIDlet cleans up before the
		    // platform is told it has ended.
		    midlet.destroyApp(false);
		    midlet.notifyDestroyed();
		}
	    } else if (d == romPlayList) {
		int selected = romPlayList.getSelectedIndex();
		// On success the canvas is shown and a new NesEmulator thread starts; on failure the error
		// form reuses helpForm, so its Back returns to the main menu. The list is dropped either
		// way.
		if (NesEmulator.loadRom(romPlayList.getString(selected))) {
		    Display.getDisplay(midlet).setCurrent(this);
		    new NesEmulator().start();	    
		    romPlayList = null;
		} else {
		    helpForm = new Form("Load Rom Error");
		    helpForm.append(romPlayList.getString(selected) + "\n");
		    helpForm.append("cannot be loaded.\n");
		    helpForm.append("Error Info:\n" + NesEmulator.errorMessage + "\n");
		    helpForm.append("It may be corrupted during transfer.\n");
		    helpForm.append("Please download again.\n");
		    helpForm.addCommand(backCommand);
		    helpForm.setCommandListener(this);
		    Display.getDisplay(midlet).setCurrent(helpForm);
		    romPlayList = null;
		}
	    } else if (d == firstLetterList) {
		int selected = firstLetterList.getSelectedIndex();
		if (selected == 0) {
		    // The catalog list also gets the OK path below: picking an entry checks the limit and
		    // then asks for download confirmation.
		    romDownloadList = new List("Select a Rom to Download", Choice.IMPLICIT, NesEmulator.loadEntryList(), null);
		    romDownloadList.addCommand(backCommand);
		    romDownloadList.setCommandListener(this);
		    Display.getDisplay(midlet).setCurrent(romDownloadList);
		} else if (selected == 1) {
		    searchBox = new TextBox("Input the text to search ROM", "", 200, TextField.ANY);
		    searchBox.addCommand(okCommand);
		    searchBox.setCommandListener(this);
		    Display.getDisplay(midlet).setCurrent(searchBox);
		} else {
		    romDownloadList = new List("Select a Rom to Download", Choice.IMPLICIT, NesEmulator.loadEntriesByPrefix(selected - 2), null);
		    romDownloadList.addCommand(backCommand);
		    romDownloadList.setCommandListener(this);
		    Display.getDisplay(midlet).setCurrent(romDownloadList);
		}
	    } else if (d == romDownloadList) {
		// Same limit as the URL path; the list is dropped, so the limitation form's Cancel goes to
		// the main menu.
		if (!registered && downloadCount >= 5) {
		    unregisteredForm = new Form("Unregistered");
		    unregisteredForm.append("You have following limitation:\n");
		    unregisteredForm.append("1. Limited time for playing\n");
		    unregisteredForm.append("2. Cannot save/load\n");
		    unregisteredForm.append("3. Limited downloads\n");
                    unregisteredForm.append("Comments to support@emulator-host.example\n");
                    unregisteredForm.append("More info: http://emulator-host.example/emu.htm\n");
		    unregisteredForm.addCommand(cancelCommand);
		    unregisteredForm.setCommandListener(this);
		    Display.getDisplay(midlet).setCurrent(unregisteredForm);
		    romDownloadList = null;
		} else {
		    romName = romDownloadList.getString(romDownloadList.getSelectedIndex());
		    // The entry name is percent-encoded for the query; the confirmation form is stored in
		    // unregisteredForm, which is what the downloadCommand handler checks for.
		    downloadUrl = "http://emulator-host.example/a.php?v=1.2&i=" + imei + "&d=" + urlEncode(romName);
		    unregisteredForm = new Form("Download");
		    unregisteredForm.append(romName);
		    unregisteredForm.addCommand(downloadCommand);
		    unregisteredForm.addCommand(cancelCommand);
		    unregisteredForm.setCommandListener(this);
		    Display.getDisplay(midlet).setCurrent(unregisteredForm);
		}
	    } else if (d == settingForm) {
		// Commands and listener are removed only when leaving windowed mode, then added back only
		// if the new mode is windowed, matching the sequence in keyPressed and pointerPressed.
		if (!fullScreen) {
		    removeCommand(settingCommand);
		    removeCommand(keyMapCommand);
		    removeCommand(saveCommand);
		    removeCommand(loadCommand);
		    removeCommand(resetCommand);
		    removeCommand(returnCommand);
		    removeCommand(pauseCommand);
		    setCommandListener(null);
		} 
		// Earlier values are kept to decide after the update whether buffers must be resized.
		boolean oldRotateScreen = NesEmulator.rotateScreen;
		boolean oldFullScreen = fullScreen;
		int oldScalePercent = NesEmulator.scalePercent;
		// Items are read by position, in the order the settingCommand branch appends them: 0
		// display, 1 proportion, 2 dimension, 3 rotate, 4 speed, 5 optimize, 6 hue, 7 tint, 8 FPS.
		// Index 0 means Yes except for display, where 1 means Fullscreen.
		fullScreen = ((ChoiceGroup)settingForm.get(0)).getSelectedIndex() == 1;
		NesEmulator.constrainProportion = ((ChoiceGroup)settingForm.get(1)).getSelectedIndex() == 0;
		// parseSetting keeps the current value when the field does not parse, for example when it
		// is left empty.
		NesEmulator.scalePercent = parseSetting((TextField)settingForm.get(2), NesEmulator.scalePercent);
		NesEmulator.rotateScreen = ((ChoiceGroup)settingForm.get(3)).getSelectedIndex() == 0;
		NesEmulator.speedFactor = parseSetting((TextField)settingForm.get(4), NesEmulator.speedFactor);
		// Values below 1 are raised to 1, so entering 0 gives speed 1.
		if (NesEmulator.speedFactor < 1) {
		    NesEmulator.speedFactor = 1;
		}
		NesEmulator.fullFrameRender = ((ChoiceGroup)settingForm.get(5)).getSelectedIndex() == 0;
		NesEmulator.hue = parseSetting((TextField)settingForm.get(6), NesEmulator.hue);
		NesEmulator.saturation = parseSetting((TextField)settingForm.get(7), NesEmulator.saturation);
		showFps = ((ChoiceGroup)settingForm.get(8)).getSelectedIndex() == 0;
		// Rebuilt on every OK, since hue and saturation may have changed.
		NesEmulator.buildPalette();
		setFullScreenMode(fullScreen);
		if (!fullScreen) {
		    addCommand(settingCommand);
		    addCommand(keyMapCommand);
		    addCommand(saveCommand);
		    addCommand(loadCommand);
		    addCommand(resetCommand);
		    addCommand(returnCommand);
		    addCommand(pauseCommand);
		    setCommandListener(this);
		} 
		// Buffers are resized only when scale or rotation changed and the fullscreen mode stayed
		// the same.
		if ((oldScalePercent != NesEmulator.scalePercent || oldRotateScreen != NesEmulator.rotateScreen) &&
		    oldFullScreen == fullScreen) {
		    NesEmulator.resizeBuffers();
		}
		NesEmulator.paused = savedPauseState;
		Display.getDisplay(midlet).setCurrent(this);
		settingForm = null;
	    } else if (d == keyMapList) {
		int selectedIndex = keyMapList.getSelectedIndex();
		// The new IntroCanvas gets no menu and the selected slot index; topText shows the slot
		// label with its current key code.
		IntroCanvas ic = new IntroCanvas(midlet, null, selectedIndex);
		ic.topText = NesEmulator.keyLabels[selectedIndex] + ": " + NesEmulator.keyCodes[selectedIndex];
		ic.bottomText = "Press a new key...";
		ic.optionList = keyMapList;
	    } else if (d == saveSlotList) {
		// Saving is only requested here through flags and the chosen slot index; the emulator then
		// runs with its earlier pause state.
		NesEmulator.saveRequested = true;
		NesEmulator.actionPending = true;
		NesEmulator.saveSlot = saveSlotList.getSelectedIndex();
		NesEmulator.paused = savedPauseState;
		Display.getDisplay(midlet).setCurrent(this);
		saveSlotList = null;
	    } else if (d == loadSlotList) {
		// Unregistered users are returned to the game without a load request.
		if (registered) {
		    NesEmulator.loadStateRequested = true;
		    NesEmulator.actionPending = true;
		    NesEmulator.saveSlot = loadSlotList.getSelectedIndex();
		}
		NesEmulator.paused = savedPauseState;
		Display.getDisplay(midlet).setCurrent(this);
		loadSlotList = null;
	    } else if (d == renameBox) {
		// The rename command removed the entry from romPlayList, so this handler always appends
		// one back at the end; an empty name restores the old one.
		String newName = renameBox.getString();
		renameBox.removeCommand(okCommand);
		if (newName.length() == 0) {
		    romPlayList.append(romName, null);
		} else {
		    romPlayList.append(newName, null);
		    try {
			// Data is copied to the new name before the old record is deleted, and only when the
			// names differ; if any step throws, the appended entry is set back to the old name.
			byte[] saveData = NesEmulator.readSaveRecord(romName);
			NesEmulator.saveRecord(newName, saveData);
			if (!newName.equals(romName)) {
			    NesEmulator.deleteRecordStore(romName);
			}
		    } catch (Exception e) {
			romPlayList.set(romPlayList.size() - 1, romName, null);
		    }
		}
		Display.getDisplay(midlet).setCurrent(romPlayList);
		renameBox = null;
	    } else if (d == urlBox) {
		downloadUrl = urlBox.getString();
		romName = encodeRomName(downloadUrl);
		urlBox = null;
		if (downloadUrl.length() <= 7) {
		    Display.getDisplay(midlet).setCurrent(mainMenu); 
		} else {
		    progressGauge = new Gauge(null, false, 100, 0);
		    downloadForm = new Form("Downloading");
		    downloadForm.append("Downloading " + romName);
		    downloadForm.append(progressGauge);
		    Display.getDisplay(midlet).setCurrent(downloadForm);
		    romName = encodeRomName(romName);
		    // activatingFlag is false on this path, so run() takes the download branch.
		    new Thread(this).start();
		}
	    } else if (d == searchBox) {
		String keyword = searchBox.getString();
		searchBox = null;
		// An empty keyword returns to the letter list without a search.
		if (keyword.length() == 0) {
		    Display.getDisplay(midlet).setCurrent(firstLetterList);
		} else {
		    romDownloadList = new List("Select a Rom to Download", Choice.IMPLICIT, NesEmulator.searchEntries(keyword), null);
		    romDownloadList.addCommand(backCommand);
		    romDownloadList.setCommandListener(this);
		    Display.getDisplay(midlet).setCurrent(romDownloadList);
		}
	    }
	} else if (c == downloadCommand) {
	    // Only the download confirmation form, stored in unregisteredForm, carries this command.
	    if (d == unregisteredForm) {
		progressGauge = new Gauge(null, false, 100, 0);
		downloadForm = new Form("Downloading");
		downloadForm.append("Downloading " + romName);
		downloadForm.append(progressGauge);
		Display.getDisplay(midlet).setCurrent(downloadForm);
		romName = encodeRomName(romName);
		new Thread(this).start();
	    }
	} else if (c == saveRomCommand) {
	    if (d == downloadForm) {
                boolean err = false;
		downloadCount += 1;
		// run() put the name field at item 0 after deleting the label and gauge; it is replaced by
		// plain text while saving.
		romName = ((TextField)downloadForm.get(0)).getString();
		downloadForm.delete(0);
		downloadForm.append(romName);
		downloadForm.append("\nSaving...");
		downloadForm.removeCommand(saveRomCommand);
                try{
                    // Any exception from saving, such as a full record store, shows the
                    // RecordStore error form instead of returning to a list.
                    NesEmulator.saveRecord(romName, romData);
                } catch(Exception e){
                    err = true;
                }
		romData = null;
                if(err){
                    unregisteredForm = new Form("RecordStore Error");
                    unregisteredForm.append("You may have reached the limitation of your Record Store Size. ");
                    unregisteredForm.append("For future playing, you should delete more other application or delete more roms to save space. ");
                    unregisteredForm.append("After you have enough space, please try download again.");
                    unregisteredForm.addCommand(cancelCommand);
                    unregisteredForm.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(unregisteredForm);
                } else if (romDownloadList == null) {
		    Display.getDisplay(midlet).setCurrent(mainMenu);
		} else {
		    Display.getDisplay(midlet).setCurrent(romDownloadList);
		}
		downloadForm = null;
	    }
	} else if (c == deleteCommand) {
	    if (d == romPlayList) {
		int selectedIndex = romPlayList.getSelectedIndex();
		String deletedRom = romPlayList.getString(selectedIndex);
		// The entry leaves the list first; a failure deleting the record store is ignored.
		romPlayList.delete(selectedIndex);
		try{
		    NesEmulator.deleteRecordStore(deletedRom);
		} catch(Exception e){
                }
	    } else if (d == keyMapList) {
		int selectedIndex = keyMapList.getSelectedIndex();
		// Code 0 marks an unassigned slot, shown as "empty" like in the key-map list builder.
		NesEmulator.keyCodes[selectedIndex] = 0;
		keyMapList.set(selectedIndex, NesEmulator.keyLabels[selectedIndex] + "  empty", null);
	    }
	} else if (c == renameCommand) {
	    if (d == romPlayList) {
		int selectedIndex = romPlayList.getSelectedIndex();
		// The text box limit is at least 20 and never shorter than the current name, so the
		// existing name always fits.
		int maxNameLen = 20;
		String selectedRom = romPlayList.getString(selectedIndex);
		// The entry is removed now; the renameBox OK handler, the box's only command, adds it back
		// under the new or old name.
		romPlayList.delete(selectedIndex);
		if (selectedRom.length() > maxNameLen) {
		    maxNameLen = selectedRom.length();
		}
		renameBox = new TextBox("Give a New Name", selectedRom, maxNameLen, TextField.ANY);
		renameBox.addCommand(okCommand);
		renameBox.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(renameBox);
		romName = selectedRom;
	    }
	} else if (c == activateCommand) {
	    if (d == activateForm) {
		// The number is read before both items are deleted, which leaves the form empty for status
		// text.
		String regStr = ((TextField)activateForm.get(1)).getString();
                activateForm.delete(0);
                activateForm.delete(0);
                activateForm.removeCommand(activateCommand);
                if (regStr.length() > 0) {
                    activateForm.removeCommand(backCommand);
                    activateForm.append("Activating...");
                    // Both statics are set before the thread starts because run() reads them as
                    // soon as it begins.
                    activatingFlag = true;
                    activationImei = regStr;
                    new Thread(this).start();
                } else {
                    activateForm.append("Activation failed");
                }
	    }
	} 
	else if (c == backCommand || c == cancelCommand) {
	    if (d == romPlayList) {
		Display.getDisplay(midlet).setCurrent(mainMenu);
		romPlayList = null;
	    } else if (d == firstLetterList) {
		Display.getDisplay(midlet).setCurrent(mainMenu);
	    } else if (d == romDownloadList) {
		Display.getDisplay(midlet).setCurrent(firstLetterList);
		romDownloadList = null;
	    } else if (d == downloadForm) {
		if (romDownloadList == null) {
		    Display.getDisplay(midlet).setCurrent(mainMenu);
		} else {
		    Display.getDisplay(midlet).setCurrent(romDownloadList);
		}
		downloadForm = null;
	    } else if (d == unregisteredForm) {
		if (romDownloadList == null) {
		    Display.getDisplay(midlet).setCurrent(mainMenu);
		} else { 
		    Display.getDisplay(midlet).setCurrent(romDownloadList);
		}
		unregisteredForm = null;
	    } else if (d == helpForm) {
		Display.getDisplay(midlet).setCurrent(mainMenu);
		helpForm = null;
	    } else if (d == activateForm) {
		Display.getDisplay(midlet).setCurrent(mainMenu);
		activateForm = null;
	    } else {
		NesEmulator.paused = savedPauseState;
		Display.getDisplay(midlet).setCurrent(this);
		if (d == settingForm) {
		    settingForm = null;
		} else if (d == keyMapList) {
		    keyMapList = null;
		} else if (d == saveSlotList) {
		    saveSlotList = null;
		} else if (d == loadSlotList) {
		    loadSlotList = null;
		}
	    }	
	} else if (c == keyMapCommand) {
	    // Each entry shows the slot label followed by "empty" for code 0 or the numeric key code.
	    String[] keyStrings = new String[NesEmulator.keyLabels.length];
	    for (int i = 0; i < keyStrings.length; i++) {
		if (NesEmulator.keyCodes[i] == 0) {
		    keyStrings[i] = NesEmulator.keyLabels[i] + "  empty";		    
		} else {
		    keyStrings[i] = NesEmulator.keyLabels[i] + "  code(" + NesEmulator.keyCodes[i] + ")";
		}
	    }
	    // The emulator is paused while the list is open; Back or Delete keep it paused until the
	    // list closes.
	    savedPauseState = NesEmulator.paused;
	    NesEmulator.paused = true;
	    keyMapList = new List("Key Map", Choice.IMPLICIT, keyStrings, null);
	    keyMapList.addCommand(backCommand);
	    keyMapList.addCommand(deleteCommand);
	    keyMapList.setCommandListener(this);
	    Display.getDisplay(midlet).setCurrent(keyMapList);
	} else if (c == saveCommand) {
	    savedPauseState = NesEmulator.paused;
	    NesEmulator.paused = true;
	    saveSlotList = new List("Save to a Slot", Choice.IMPLICIT, NesEmulator.describeSaveSlots(false), null);
	    saveSlotList.addCommand(cancelCommand);
	    saveSlotList.setCommandListener(this);
	    Display.getDisplay(midlet).setCurrent(saveSlotList);
	} else if (c == loadCommand) {
	    savedPauseState = NesEmulator.paused;
	    NesEmulator.paused = true;
	    // Loading passes !registered where saving passes false.
	    loadSlotList = new List("Load from a Slot", Choice.IMPLICIT, NesEmulator.describeSaveSlots(!registered), null);
	    loadSlotList.addCommand(cancelCommand);
	    loadSlotList.setCommandListener(this);
	    Display.getDisplay(midlet).setCurrent(loadSlotList);
	} else if (c == pauseCommand) {
	    // The command that fired (c) is removed and the new instance stored in pauseCommand is
	    // added, so its label always shows the action a press will take.
	    NesEmulator.paused = !NesEmulator.paused;
	    if (NesEmulator.paused) {
		pauseCommand = new Command("Resume", Command.BACK, 1);
	    } else {
		pauseCommand = new Command("Pause", Command.BACK, 1);
	    }
	    removeCommand(c);
	    addCommand(pauseCommand);
	} else if (c == resetCommand) {
	    // Reset is only flagged; actionPending tells the emulator there is a request to handle.
	    NesEmulator.resetPending = true;
	    NesEmulator.actionPending = true;
	} else if (c == returnCommand) {
	    // Emulation is stopped before the menu is shown.
	    NesEmulator.stopEmulation();
	    Display.getDisplay(midlet).setCurrent(mainMenu);
	} else if (c == settingCommand) {
	    // The form's item order must match the positional reads in the settingForm OK handler.
	    savedPauseState = NesEmulator.paused;
	    NesEmulator.paused = true;
	    settingForm = new Form("Setting");
	    ChoiceGroup cg = new ChoiceGroup("Display", ChoiceGroup.POPUP, 
					     new String[] {"Window", "Fullscreen"}, null);
	    if (fullScreen) {
		cg.setSelectedIndex(1, true);
	    } else {
		cg.setSelectedIndex(0, true);
	    }
	    settingForm.append(cg);

	    cg = new ChoiceGroup("Constrain Proportion", ChoiceGroup.POPUP, new String[] {"Yes", "No"}, null);
	    if (NesEmulator.constrainProportion) {
		cg.setSelectedIndex(0, true);
	    } else {
		cg.setSelectedIndex(1, true);
	    }
	    settingForm.append(cg);
	    // Numeric text fields; OK parses them with parseSetting, so bad input keeps the old value.
	    TextField dimensionTf = new TextField("Dimension", "" + NesEmulator.scalePercent, 20, TextField.NUMERIC);
	    settingForm.append(dimensionTf);

	    cg = new ChoiceGroup("Rotate Screen", ChoiceGroup.POPUP, new String[] {"Yes", "No"}, null);
	    if (NesEmulator.rotateScreen) {
		cg.setSelectedIndex(0, true);
	    } else {
		cg.setSelectedIndex(1, true);
	    }
	    settingForm.append(cg);
	    TextField speedFactorTf = new TextField("Speed (1 slowest)", "" + NesEmulator.speedFactor, 20, TextField.NUMERIC);
	    settingForm.append(speedFactorTf);

	    cg = new ChoiceGroup("Optimize Output", ChoiceGroup.POPUP, new String[] {"Yes", "No"}, null);
	    if (NesEmulator.fullFrameRender) {
		cg.setSelectedIndex(0, true);
	    } else {
		cg.setSelectedIndex(1, true);
	    }
	    settingForm.append(cg);

	    TextField hueTf = new TextField("Video Hue Adjustment", NesEmulator.hue + "", 20, TextField.NUMERIC);
	    settingForm.append(hueTf);

	    TextField saturationTf = new TextField("Video Tint Adjustment", NesEmulator.saturation + "", 20, TextField.NUMERIC);
	    settingForm.append(saturationTf);

	    cg = new ChoiceGroup("Show FPS", ChoiceGroup.POPUP, new String[] {"Yes", "No"}, null);
	    if (showFps) {
		cg.setSelectedIndex(0, true);
	    } else {
		cg.setSelectedIndex(1, true);
	    }
	    settingForm.append(cg);

	    settingForm.addCommand(okCommand);
	    settingForm.addCommand(cancelCommand);
	    settingForm.setCommandListener(this);
	    Display.getDisplay(midlet).setCurrent(settingForm);
	}
    }

    /**
     * Every key goes to the emulator first, including the fullscreen key, which is then also
     * handled below.
     */
    protected void
    keyPressed(int keyCode) {
	NesEmulator.onKeyDown(keyCode);
	// Slot 13 of the key map toggles fullscreen mode
	if (keyCode == NesEmulator.keyCodes[13]) {
	    if (!fullScreen) {
		removeCommand(settingCommand);
		removeCommand(keyMapCommand);
		removeCommand(saveCommand);
		removeCommand(loadCommand);
		removeCommand(resetCommand);
		removeCommand(returnCommand);
		removeCommand(pauseCommand);
		setCommandListener(null);
	    } 
	    fullScreen = !fullScreen;
	    setFullScreenMode(fullScreen);
	    if (!fullScreen) {
		addCommand(settingCommand);
		addCommand(keyMapCommand);
		addCommand(saveCommand);
		addCommand(loadCommand);
		addCommand(resetCommand);
		addCommand(returnCommand);
		addCommand(pauseCommand);
		setCommandListener(this);
	    }
	}
    }

    /**
     * Releases are forwarded with no further handling.
     */
    protected void
    keyReleased(int keyCode) {
	NesEmulator.onKeyUp(keyCode);
    }

    /**
     * Clears the background when asked, then draws either the unregistered notice or the centred
     * frame, plus an optional FPS line.
     */
    protected void
    paint(Graphics g)
    {
	int width = getWidth(), height = getHeight();
	if (repaintNeeded) {
	    g.setColor(0x336666);
	    g.fillRect(0, 0, width, height);
	    repaintNeeded = false;
	}
	if (!registered && frameCount > 5000) {
	    // Line spacing is the current font height, so the notice lines sit y, 2y and so on below
	    // the top.
	    int y = g.getFont().getHeight();
	    g.setColor(0);
	    g.fillRect(0, 0, width, height);
	    g.setColor(0x00ffffff);
	    g.drawString("Unregistered!", 0, 0, Graphics.LEFT|Graphics.TOP);
	    g.drawString("You have following limitation:", 0, y, Graphics.LEFT|Graphics.TOP);
	    g.drawString("1. Limited time for playing", 0, y * 2, Graphics.LEFT|Graphics.TOP);
            g.drawString("2. Cannot save/load", 0, y * 3, Graphics.LEFT|Graphics.TOP);
	    g.drawString("3. Limited downloads", 0, y * 4, Graphics.LEFT|Graphics.TOP);
	    g.drawString("Comments to support@emulator-host.example", 0, y * 5, Graphics.LEFT|Graphics.TOP);
	    g.drawString("http://emulator-host.example/emu.htm", 0, y * 6, Graphics.LEFT|Graphics.TOP);
	    // The frame is not drawn while this notice applies.
	    return;
	}
	try {
	    // Centred by half the size difference: a 240-pixel-wide canvas with a 256-pixel frame
	    // gives x = -8, cropping 8 pixels on each side. Exceptions from drawRGB are ignored.
	    g.drawRGB(pixels, 0, frameWidth, 
		      (width - frameWidth) / 2, (height - frameHeight) / 2,
		      frameWidth, frameHeight, false);
	} catch (Exception e) {
	}
	// Each term is checked so neither division below can divide by zero.
	if (showFps && frameCount > 0 && NesEmulator.cpuTime > 0 && NesEmulator.renderTime > 0) {
	    // Both values are in tenths: with 300 frames, cpuTime 6000 and renderTime 4000, fps = 300
	    // and runtime = 15, printed as "FPS:30.0 R:1.5", where R is the ratio of CPU to render
	    // time.
	    long fps = 10000 * frameCount / (NesEmulator.cpuTime + NesEmulator.renderTime);
	    long runtime = 10 * NesEmulator.cpuTime / NesEmulator.renderTime;
	    g.setColor(0x00ffffff);
	    g.drawString("FPS:" + (fps / 10) + "." + (fps % 10) + " R:" + (runtime / 10) + "." + (runtime % 10), 
			 (width - frameWidth) / 2, (height - frameHeight) / 2, 
			 Graphics.LEFT | Graphics.TOP);
	}
    }

    /**
     * Any tap toggles fullscreen with the same command removal and re-adding as the fullscreen
     * key.
     */
    protected void 
    pointerPressed(int x, int y)
    {
	if (!fullScreen) {
	    removeCommand(settingCommand);
	    removeCommand(keyMapCommand);
	    removeCommand(saveCommand);
	    removeCommand(loadCommand);
	    removeCommand(resetCommand);
	    removeCommand(returnCommand);
	    removeCommand(pauseCommand);
	    setCommandListener(null);
	} 
	fullScreen = !fullScreen;
	setFullScreenMode(fullScreen);
	if (!fullScreen) {
	    addCommand(settingCommand);
	    addCommand(keyMapCommand);
	    addCommand(saveCommand);
	    addCommand(loadCommand);
	    addCommand(resetCommand);
	    addCommand(returnCommand);
	    addCommand(pauseCommand);
	    setCommandListener(this);
	} 
    }

    private static final String
    urlEncode(String input) {
	StringBuffer result = new StringBuffer();
	String HEX = "0123456789ABCDEF";

	for (int i = 0; i < input.length(); i++) {
	    char c = input.charAt(i);

	    if ((c >= 'A' && c <= 'Z') || 
		(c >= 'a' && c <= 'z') || 
		(c == '-') || 
		(c >= '0' && c <= '9') || 
		(c == '_') || 
		(c == '.'))
		{
		    result.append(c);
		}
	    else
		{
		    result.append('%'); 
		    result.append(HEX.charAt(c / 16));
		    result.append(HEX.charAt(c % 16));
		}
	}

	return new String(result);
    }

    private static final int
    parseSetting(TextField field, int oldValue) {
	try {
	    // Returns oldValue when the text is not an int, for example empty or out of range.
	    return Integer.parseInt(field.getString());
	} catch (NumberFormatException e) {
	    return oldValue;
	}
    }

    // Keeps safe characters, hex-encodes the rest, and stops once the result exceeds 20 characters
    private static final String
    encodeRomName(String input) {
	StringBuffer result = new StringBuffer();
	String HEX = "0123456789ABCDEF";

	for (int i = 0; i < input.length(); i++) {
	    char c = input.charAt(i);

	    if ((c >= 'A' && c <= 'Z') || 
		(c >= 'a' && c <= 'z') || 
		(c >= '0' && c <= '9') || 
		(c == '_') || 
		(c == '.') || 
		(c == ' ') || 
		(c == ')') || 
		(c == '('))
		{
		    result.append(c);
		}
	    else
		{
		    // No '%' prefix, and the high digit wraps modulo 16; '-' (45) becomes "2D".
		    result.append(HEX.charAt(c / 16 % 16));
		    result.append(HEX.charAt(c % 16));
		}
	    // The length is checked after each char, so the result can reach 22: 20 kept chars
	    // followed by ':' add "3A".
	    if (result.length() > 20) {
		break;
	    }
	}
	return new String(result);
    }

    /**
     * Either sends the activation request or downloads downloadUrl, then updates the form on
     * screen with the result.
     */
    public final void 
    run() 
    {
        HttpConnection hc = null;
        InputStream is = null;
	if (activatingFlag) {
	    // Cleared at once so the next thread started from a download takes the download branch.
	    activatingFlag = false;
	    boolean success = false;
	    try {
		hc = (HttpConnection)Connector.open("http://emulator-host.example/act.php?v=1.2&i=" + activationImei);
		int rc = hc.getResponseCode();
		if (rc == HttpConnection.HTTP_OK) {
		    is = hc.openInputStream();
		    // Success needs HTTP 200 and a body starting with "OK"; any exception leaves it false.
		    success = is.read() == 'O' && is.read() == 'K'; 
		} 
	    } catch (Exception e) {
                } finally {
		    if (is != null) {
			try {
			    is.close();
			} catch (IOException ioe) {
			}
		    }
		    if (hc != null) {
			try {
			    hc.close();
			} catch (IOException ioe) {
			}
		    }
		}
	    // Removes the "Activating..." line added by the Activate handler.
	    activateForm.delete(0);
	    if (success) {
		activateForm.append("Thank you for your registration!\nFeel free to ask questions to support@emulator-host.example");
		registered = true;
		// The entered number replaces imei, menu item 3 becomes Help, and NesEmulator state is
		// written to the "config" record; a failed write is ignored.
		imei = activationImei;
		mainMenu.set(3, "Help", null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
		    NesEmulator.writeState(baos);
		    baos.close();
		    NesEmulator.saveRecord("config", baos.toByteArray());
		} catch (Exception e) {
		}
	    } else {
		activateForm.append("Activation Failed\nPlease check your network settings.\nMail to support@emulator-host.example for help");
	    }
	    // Back is added after either outcome; its handler returns to the main menu.
	    activateForm.addCommand(backCommand);
	} else {
	    try {
		hc = (HttpConnection)Connector.open(downloadUrl);
		int rc = hc.getResponseCode();
		if (rc != HttpConnection.HTTP_OK) {
		    throw new IOException("HTTP response code: " + rc);
		} else {
		    // getLength gives -1 when the server sends no length, which selects the byte-by-byte
		    // branch where the gauge stays at 0.
		    int len = (int)hc.getLength();
		    int got = 0;
		    byte[] data;

		    is = hc.openDataInputStream();
		    if (len <= 0) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int temp;
			while ((temp = is.read()) != -1) {
			    baos.write(temp);
			}
			baos.close();
			data = baos.toByteArray();
		    } else {
			int count = 0;
			progressGauge.setMaxValue(len);
			data = new byte[len];
			// Reads until exactly len bytes arrive; an early end of stream throws and is reported
			// by the failure branch.
			while (got != len) {
			    count = is.read(data, got, len - got);
			    if (count == -1) {
				throw new IOException("Connection closed after " + got + " of " + len + " bytes");
			    }
			    got += count;
			    progressGauge.setValue(got);
			}
		    }

		    // Kept until saveRomCommand writes it; the two deletes remove the progress label and
		    // the gauge, so the name field becomes item 0.
		    romData = data;
		    downloadForm.setTitle("Download Finished");
		    downloadForm.delete(0);
		    downloadForm.delete(0);
		    // Same rule as rename: the limit is at least 20 and never shorter than romName.
		    int maxNameLen = 20;
		    if (romName.length() > maxNameLen) {
			maxNameLen = romName.length();
		    }
		    downloadForm.append(new TextField("Give a Name", romName, maxNameLen, TextField.ANY));
		    downloadForm.addCommand(saveRomCommand);
		    downloadForm.setCommandListener(this);
		    progressGauge = null;
		}
	    } catch (Exception e) {
		// The label and gauge are removed here too, and Back returns to the catalog list or main
		// menu.
		downloadForm.setTitle("Download Failed");
		downloadForm.delete(0);
		downloadForm.delete(0);
		downloadForm.append("ErrorCode: " + e.toString());
		downloadForm.addCommand(backCommand);
		downloadForm.setCommandListener(this);
		progressGauge = null;
	    } finally {
		// Stream and connection are closed whichever branch ran, with close errors ignored.
		if (is != null) {
		    try {
			is.close();
		    } catch (IOException ioe) {
		    }
		}
		if (hc != null) {
		    try {
			hc.close();
		    } catch (IOException ioe) {
		    }
		}
	    }
	}
    }
}
