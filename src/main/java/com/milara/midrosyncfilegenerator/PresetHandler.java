/*
 * Keeps the sync-file settings (bit rate, sample rate, single or multiple files, delay) and
 * converts them to and from a line-based preset text file. savePreset writes a commented header,
 * one "key = value" line per setting and one line per BpmRow through the shared fileWriter field.
 * loadPreset reads a file line by line. It updates the settings fields directly and collects
 * validated BPM rows as string arrays in newRows. Its parse helpers pass data through the fields
 * line, lineCounter, currentValueStr, currentValue and errorMsg, so they only work in the order
 * loadPreset calls them. Both public methods return null on success and an error message
 * otherwise.
 */
package com.milara.midrosyncfilegenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class PresetHandler {

	// PARAMS
	private int bitRate;
	private int sampleRate;
	private boolean singleFile;
	private int negDelayInMs;

	/**
	 * Stays null with the four-argument constructor; savePreset iterates it, so saving needs the
	 * rows passed to the five-argument constructor.
	 */
	private List<BpmRow> gridPaneRows = null;
	/**
	 * Filled only by loadPreset, which clears it first; each entry holds tempo, "N/4" signature
	 * and bar count as normalized strings, plus any extra ';' fields from the line.
	 */
	private final List<String[]> newRows = new ArrayList<>();

	/**
	 * Shared with saveBpmRowToFile so each row goes to the stream opened by savePreset; reset to
	 * null after a successful close.
	 */
	private FileWriter fileWriter = null;

	public PresetHandler(int bitRate, int sampleRate, boolean singleFile, int negDelayInMs, List<BpmRow> gridPaneRows) {
		this(bitRate, sampleRate, singleFile, negDelayInMs);
		this.gridPaneRows = gridPaneRows;
	}

	public PresetHandler(int bitRate, int sampleRate, boolean singleFile, int negDelayInMs) {
		this.bitRate = bitRate;
		this.sampleRate = sampleRate;
		this.singleFile = singleFile;
		this.negDelayInMs = negDelayInMs;
	}

	public int getBitRate() {
		return bitRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public boolean isSingleFile() {
		return singleFile;
	}

	public int getNegDelayInMs() {
		return negDelayInMs;
	}

	public List<String[]> getNewRows() {
		return newRows;
	}

	/**
	 * Writes "tempo bpm ; beats/4 ; bars bars"; a tempo below 100 and a beat count below 10 each
	 * get one extra space so the semicolons line up across rows.
	 */
	private void saveBpmRowToFile(BpmRow r) throws IOException {

		// Generate text
		String tmpStr = r.getBpm() + " bpm ";
		if (r.getBpm() < 100)
			tmpStr += " ";
		tmpStr += "; " + r.getBeatsPerBar() + "/4 ";
		if (r.getBeatsPerBar() < 10)
			tmpStr += " ";
		fileWriter.write(tmpStr + "; " + r.getBars() + " bars\r\n");
	}

	/**
	 * On IOException the writer is closed if it was opened, and the partly written file is left in
	 * place.
	 */
	public String savePreset(File file) {
		try {

			fileWriter = new FileWriter(file);

			fileWriter.write("#######################################################################\r\n");
			fileWriter.write("#             Milara Sync File Generator - Preset File             #\r\n");
			fileWriter.write("#######################################################################\r\n\r\n\r\n");

			fileWriter.write("# ----- FORMAT INFO ----\r\n");
			fileWriter.write("#\r\n");
			fileWriter.write("# Lines starting with # are ignored\r\n");
			fileWriter.write("#\r\n");
			fileWriter.write("# For each BPM row:\r\n");
			fileWriter.write("#     <X>bpm ; <Y> ; <Z>bars\r\n");
			fileWriter.write("#     (with <X> = tempo, <Y> = time signature and <Z> = amount of bars)\r\n");
			fileWriter.write("#\r\n");
			fileWriter.write("# optional (setting unchanged when not found in preset file):\r\n");
			fileWriter.write("#     bitrate    = x (sets the bitrate, 16 or 24)\r\n");
			fileWriter.write("#     samplerate = x (sets the sample rate, 44100 or 48000)\r\n");
			fileWriter.write("#     multiple   = 0 (sets the \"Single File\" option)\r\n");
			fileWriter.write("#     multiple   = 1 (sets the \"Multiple Files\" option)\r\n");
			fileWriter.write("#     delay      = x (sets the delay to x ms, from -140 to 0)\r\n\r\n\r\n");

			// These keys are the same ones loadPreset matches through isLineAParam.
			fileWriter.write("bitrate    = " + bitRate + "\r\n");
			fileWriter.write("samplerate = " + sampleRate + "\r\n");
			if (singleFile)
				fileWriter.write("multiple   = 0\r\n");
			else
				fileWriter.write("multiple   = 1\r\n");
			fileWriter.write("delay      = " + negDelayInMs + "\r\n\r\n");

			// Save data rows to file
			for (BpmRow r : gridPaneRows) {
				saveBpmRowToFile(r);
			}

			fileWriter.close();
			fileWriter = null;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (fileWriter != null)
					fileWriter.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return "Error saving preset: " + e.getMessage();
		}
		return null;
	}

	/**
	 * Accepts "X bpm ; Y/Z ; W bars" with the "bpm" and "bars" suffixes optional; tempo and bar
	 * count must be 0 to 99999 and the numerator 1 to 16. Only the part before '/' is read, so
	 * "120 bpm ; 7/8 ; 4 bars" is stored as {"120", "7/4", "4"}. Any bad field returns false
	 * without touching newRows.
	 */
	private boolean readBpmRowFromLine(String line) {
		String[] list = line.split(";");
		if (list.length < 3) {
			return false;
		}

		String valStr = list[0].trim();
		if (valStr.endsWith("bpm"))
			valStr = valStr.substring(0, valStr.length() - 3).trim();
		int val;
		try {
			val = Integer.parseInt(valStr);
		} catch (NumberFormatException exc) {
			return false;
		}
		if (val < 0 || val >= 100000) {
			return false;
		}
		list[0] = Integer.toString(val);

		valStr = list[1].trim().split("/")[0];
		try {
			val = Integer.parseInt(valStr);
		} catch (NumberFormatException exc) {
			return false;
		}
		if (val < 1 || val > 16) {
			return false;
		}
		list[1] = val + "/4";

		valStr = list[2].trim();
		if (valStr.endsWith("bars"))
			valStr = valStr.substring(0, valStr.length() - 4).trim();
		try {
			val = Integer.parseInt(valStr);
		} catch (NumberFormatException exc) {
			return false;
		}
		if (val < 0 || val >= 100000) {
			return false;
		}
		list[2] = Integer.toString(val);

		newRows.add(list);
		return true;
	}

	private int currentValue = 0;
	private String currentValueStr = "";
	private int lineCounter = 0;
	private String line = "";
	private String errorMsg = "";

	/**
	 * Splits the current line at '=' and matches the trimmed key exactly; on a match the trimmed
	 * text after the first '=' goes to currentValueStr. A line without '=' never matches and falls
	 * through to the BPM-row parser.
	 */
	private boolean isLineAParam(String paramName) {
		String[] splitLine = line.split("=");
		if (splitLine.length < 2)
			return false;
		if (!splitLine[0].trim().equals(paramName))
			return false;
		currentValueStr = splitLine[1].trim();
		return true;
	}

	/**
	 * On failure errorMsg gets "lineNumber: invalid name ('text')", which loadPreset reports after
	 * leaving its loop.
	 */
	private boolean getValueFromParam(String paramName) {
		try {
			currentValue = Integer.parseInt(currentValueStr);
		} catch (NumberFormatException exc) {
			errorMsg = lineCounter + ": invalid " + paramName + " ('" + currentValueStr + "')";
			return false;
		}
		return true;
	}

	/**
	 * Also rejects anything but the two allowed values; bitrate 20 on the fifth line gives "5:
	 * bitrate can only be 16 or 24".
	 */
	private boolean getValueFromParamCheckValues(String paramName, int val1, int val2) {
		if (!getValueFromParam(paramName))
			return false;
		if (currentValue != val1 && currentValue != val2) {
			errorMsg = lineCounter + ": " + paramName + " can only be " + val1 + " or " + val2;
			return false;
		}
		return true;
	}

	/**
	 * The first error stops reading, but settings parsed before it stay applied to the fields and
	 * newRows may hold a partial list.
	 */
	public String loadPreset(File file) {
		newRows.clear();
		try {
			Scanner scanner = new Scanner(file);

			// Blank and '#' lines are counted too, so reported numbers match the file's own lines.
			lineCounter = 0;
			while (scanner.hasNextLine()) {
				lineCounter++;
				line = scanner.nextLine().trim();
				if (line.isEmpty())
					continue;
				if (line.charAt(0) == '#')
					continue;


				// Keys are tried in this order; an unknown "key = value" line matches none and
				// fails as a BPM row.
				if (isLineAParam("delay")) {
					if (getValueFromParam("delay")) {
						// Sign is ignored: "delay = 30" and "delay = -30" both store -30, and
						// magnitudes above 140 are rejected.
						if (currentValue > 0)
							currentValue = -currentValue;
						if (currentValue < -140) {
							errorMsg = lineCounter + ": delay must be between -140 and 0";
							break;
						}
						negDelayInMs = currentValue;
					} else break;
				} else if (isLineAParam("bitrate")) {
					if (getValueFromParamCheckValues("bitrate", 16, 24)) {
						bitRate = currentValue;
					} else break;
				} else if (isLineAParam("samplerate")) {
					if (getValueFromParamCheckValues("samplerate", 44100, 48000)) {
						sampleRate = currentValue;
					} else break;
				} else if (isLineAParam("multiple")) {
					if (getValueFromParamCheckValues("multiple", 0, 1)) {
						singleFile = currentValue == 0;
					} else break;
				} else if (!readBpmRowFromLine(line)) {
					errorMsg = lineCounter + ", invalid line: " + line;
					break;
				}
			}
			scanner.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "Error while reading preset file: " + e.getMessage();
		}
		if (!errorMsg.isEmpty())
			return "Error in preset file @line " + errorMsg;

		if (newRows.isEmpty())
			return "Error in preset file: no BPM rows found";

		// With exactly one row, the multiple-files option is overridden to single file.
		if (!singleFile && newRows.size()==1)
			singleFile = true;

		return null;
	}
}
