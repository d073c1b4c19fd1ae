/*
 * Keeps the application's settings in RMS record 1 of the store that load() opens. load() decodes
 * that record into static fields here, in Globals and in AppState. save() encodes the same fields
 * in the same order, writes record 1 and closes the store. The store handle is shared state:
 * save() does nothing unless load() opened it, and after a save() another load() is needed before
 * the next save.
 */
package Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppState;

/**
 * Persists global application settings in the RMS record store.
 * load() opens the store and reads the settings, save() writes them
 * and closes the store.
 */
public final class SettingsStore {
	/**
	 * The web album's login and password (UploadForm). Empty until load() reads a stored record;
	 * save() writes them back as UTF strings.
	 */
	public static String login = ""; 
	public static String password = ""; 
	/**
	 * Open between load() and save(); null when opening failed or after save() closed it.
	 */
	private static RecordStore recordStore; 
	public static boolean enabled = true;
	public static String language = "en"; 
	
	public static void save() {
		if (SettingsStore.recordStore == null)
			return;  
		/* try to save settings */
		byte[] record = null;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);
			
			// Field order here must match the reads in load() exactly, since the record holds no
			// names or tags.
			output.writeBoolean(SettingsStore.enabled);
			output.writeUTF(Globals.lastDirectory);
			output.writeInt(Globals.canvasWidth);
			output.writeInt(Globals.canvasHeight);
			output.writeBoolean(Globals.gridVisible); 
			// A constant filler slot; load() reads and discards it so that later fields keep their
			// offsets.
			output.writeBoolean(true);
			output.writeBoolean(AppState.dirty);
			output.writeInt(Globals.penSize);
			output.writeInt(Globals.zoomLevel);
			output.writeBoolean(Globals.smoothEdges);
			output.writeBoolean(Globals.showTooltips);
			output.writeUTF(SettingsStore.language);
			output.writeBoolean(Globals.fullScreen);
			output.writeInt(Globals.undoLimit);
			output.writeBoolean(Globals.autoSave);
			output.writeInt(Globals.quality);
			output.writeUTF(SettingsStore.login);
			output.writeUTF(SettingsStore.password);
			output.writeInt(Globals.penSize);
			
			output.flush();
			record = byteStream.toByteArray(); 
			output.close();
			
			// Overwrites record 1. A store that has never been written has no such record, so the
			// handler below adds it instead, and the first record added to an RMS store gets ID 1.
			SettingsStore.recordStore.setRecord(1, record, 0, record.length);
		} catch (InvalidRecordIDException ex) {
			try {
				SettingsStore.recordStore.addRecord(record, 0, record.length);
			} catch (RecordStoreException ignored) {
			}
		} catch (Exception ignored) {
		}
		
		/* close record store if it's open */
		if (SettingsStore.recordStore != null) {
			try {
				SettingsStore.recordStore.closeRecordStore();
				SettingsStore.recordStore = null;
			} catch (RecordStoreException ignored) {
			}
		}
	}
	
	public static void load() {
		try {
			SettingsStore.recordStore = RecordStore.openRecordStore("ProPaintMobile_2", true);
		} catch (RecordStoreException ex) {
			SettingsStore.recordStore = null; 
		}
		
		if (SettingsStore.recordStore != null) {
			/* try to load settings */
			try {
				// A record shorter than expected ends in an EOFException that is swallowed: fields
				// read before it keep their new values and the rest keep their old ones.
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(SettingsStore.recordStore.getRecord(1)));
				
				SettingsStore.enabled = input.readBoolean();
				Globals.lastDirectory = input.readUTF();
				Globals.canvasWidth = input.readInt();
				Globals.canvasHeight = input.readInt();
				Globals.gridVisible = input.readBoolean();
				input.readBoolean();
				AppState.dirty = input.readBoolean();
				Globals.penSize = AppState.toolSize = input.readInt();
				Globals.zoomLevel = input.readInt();
				Globals.smoothEdges = input.readBoolean();
				Globals.showTooltips = input.readBoolean();
				SettingsStore.language = input.readUTF();
				Globals.fullScreen = input.readBoolean();
				Globals.undoLimit = input.readInt();
				Globals.autoSave = input.readBoolean();
				Globals.quality = input.readInt();
				SettingsStore.login = input.readUTF();
				SettingsStore.password = input.readUTF();
				Globals.penSize = input.readInt();
				
				input.close();
			} catch (Exception ignored) {
			}
		}
		/* the record store stays open until save() */
	}
}
