/*
 * Holds the settings that decide whether a Bluetooth device name counts as a known remote: a vid,
 * a pid, a name-limit flag and a list of accepted names. The constructor fills in defaults,
 * readFunctionConfig then overrides them from the first JSON config file found, and addName or
 * removeName edit the list at run time. isKwBLEDevice matches against whatever list these calls
 * have left.
 */
package com.obvabex.gattsdk.gatt.utils;

import android.util.JsonReader;
import android.util.JsonToken;

import com.obvabex.gattsdk.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class KwBleUtil {
	private boolean isLimitDeviceName;
	private int vid;
	private int pid;
	private ArrayList<String> deviceNames;

	/**
	 * Searched in this order; only the first path that exists is read, so an earlier file hides
	 * all later ones.
	 */
	private final String[] PATH = {
			"/system/etc/ObvabexBLE.conf",
			"/data/ObvabexBLE.conf",
			"/data/local/tmp/ObvabexBLE.conf",
			"/sdcard/ObvabexBLE.conf",
	};

	public KwBleUtil() {
		this.isLimitDeviceName = false;
		this.vid = 0x5D;
		this.pid = 0x01;
		this.deviceNames = new ArrayList<String>();
		this.deviceNames.add("RC-100");
		this.deviceNames.add("联通BLE语音遥控器");
	}

	public boolean isLimitDeviceName() {
		return isLimitDeviceName;
	}

	public int getVid() {
		return vid;
	}

	public int getPid() {
		return pid;
	}

	/**
	 * Removes only the first equal entry and returns true for any non-null name, even one not in
	 * the list.
	 */
	public boolean removeName(String name) {
		if (name != null) {
			deviceNames.remove(name);
			return true;
		}else{
			return false;
		}
		
	}

	/**
	 * Duplicates are kept, since the list is not checked first.
	 */
	public boolean addName(String name) {
		if (name != null) {
			deviceNames.add(name);
			return true;
		}else{
			return false;
		}
	}

	public boolean isKwBLEDevice(String deviceName) {
		if (deviceName == null) {
			return false;
		}
		if (deviceName.equalsIgnoreCase("")) {
			return false;
		}
		for (int i = 0; i < this.deviceNames.size(); i++) {
			if(deviceNames.get(i) == null)
				continue;
			// Both sides are trimmed and compared without case, so " rc-100 " matches the default
			// "RC-100".
			if (deviceName.trim().equalsIgnoreCase(deviceNames.get(i).trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查文件是否存在
	 * 
	 * @return the first existing config file, or null if none exists
	 */
	private File configFileExist() {
		File configFile = null;
		for (int i = 0; i < PATH.length; i++) {
			configFile = new File(PATH[i]);
			if (configFile.exists()) {
				return configFile;
			} else {
				LogUtils.v("FunctionConfig is not exists," + PATH[i]);
			}
		}
		return null;
	}

	public void readFunctionConfig() {
		File configFile = configFileExist();
		if (configFile == null) {
			LogUtils.v("can not load ObvabexBLE.conf");
			return;
		}
		JsonReader reader = null;
		try {
			reader = new JsonReader(new InputStreamReader(
					new FileInputStream(configFile), "UTF-8"));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("vid")) {
					try {
						// Read as hex text, so "1A" sets 26; text that isn't hex is logged and the
						// earlier vid stays.
						this.vid = Integer.parseInt(reader.nextString(), 16);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if (name.equals("pid")) {
					try {
						this.pid = Integer.parseInt(reader.nextString(), 16);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if (name.equals("deviceName")) {
					reader.beginArray();
					while (reader.hasNext()) {
						// Config names are appended to the defaults, not put in their place.
						this.deviceNames.add(reader.nextString());
					}
					reader.endArray();
				} else if (name.equals("limit name")) {
					this.isLimitDeviceName = nextBoolean(reader);
				} else if (name.equals("debug")) {
					LogUtils.setDebugMode(nextBoolean(reader));
				} else {
					// Unknown keys are skipped so the loop can reach the next name.
					reader.skipValue();
				}				
			}
			reader.endObject();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Malformed JSON also lands here, ending the read with the keys already handled kept.
			e.printStackTrace();
		} finally {
			// The file is released here, also after a read that fails part way.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** A boolean value, bare or quoted: a quoted "true" or "false" reads like a bare one. */
	private static boolean nextBoolean(JsonReader reader) throws IOException {
		return reader.peek() == JsonToken.STRING ? Boolean.parseBoolean(reader.nextString()) : reader.nextBoolean();
	}

}
