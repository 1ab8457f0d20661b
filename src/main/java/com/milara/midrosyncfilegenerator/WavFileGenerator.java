/*
 * Generates a mono PCM WAV click track as a JavaFX background Task, reporting progress and results
 * on the given UI controls. call sums the rows' lengths and writes a little-endian RIFF/WAVE
 * header. It then turns the delay into a non-positive starting sample and calls writeTicks once
 * per row in order. writeTicks places short ticks, 24 per beat, with a longer accent tick ending
 * each bar, and pads with silence. Rows hand over through the fractional position
 * startOfNextBpmRow and the written-sample count currentSample. Cancellation deletes the partial
 * file, and every UI change goes through Platform.runLater.
 */
package com.milara.midrosyncfilegenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class WavFileGenerator extends Task<Void>{

	/**
	 * Amplitudes as fractions of full scale: 0.35 for ordinary ticks, 0.95 for the bar accent.
	 */
	private final static double TICK_HEIGHT = 0.35;
	private final static double BAR_TICK_HEIGHT = 0.95;
	
	private final int bitRate;
	/**
	 * Sample count declared in the header and used as the progress total; the tail fill after the
	 * last row stops exactly here.
	 */
	private long totalOfSamples;
	private final List<BpmRow> bpmRows;
	private final int sampleRate;
	private final double negDelayInMs;
	private OutputStream fileStream;
	private long currentSample;
	/**
	 * Fractional sample position where the next row begins; starts at the non-positive delay
	 * offset and grows by each row's bars times samplesPerBar.
	 */
	private double startOfNextBpmRow;
	private final File file;
	private final String fileName;
	private final Label errorLabel;
	private final Button genButton;
	private final Button cancelButton;
	
	public WavFileGenerator(List<BpmRow> bpmRows, int sampleRate, int bitRate, double negDelayInMs, File file, Label errorLabel, Button genButton, Button cancelButton) {
		this.bpmRows = bpmRows;
		this.sampleRate = sampleRate;
		this.bitRate = bitRate;
		this.negDelayInMs = negDelayInMs;
		this.file = file;
		this.errorLabel = errorLabel;
		this.genButton = genButton;
		this.cancelButton = cancelButton;
		// Names longer than 30 characters become the first 13 and last 13 characters around "...",
		// 29 in all.
		String fn = file.getName();
		if (fn.length() <= 30) {
			fileName = fn;
		} else {
			fileName = fn.substring(0, 13)+"..."+fn.substring(fn.length()-13);
		}
	}

	public String getFileName() {
		return fileName;
	}
	
	/**
	 * Task.updateProgress updates the task's progress property, while the label text is posted to
	 * the FX thread; 24000 of 96000 samples shows 25%.
	 */
	protected void updateProgress() {
		super.updateProgress(currentSample, totalOfSamples);
		
		int percent = (int)Math.round(100.0 * currentSample / totalOfSamples);
		String msg = "Generating "+ fileName +"... " + percent + "%";
    	Platform.runLater(() -> errorLabel.setText(msg));
	}
	
	/**
	 * At 48000 Hz and 120 bpm in 4/4 a tick spans 48000*60/2880 = 1000 samples and a bar 96 ticks
	 * = 96000 samples. Each tick sounds for 13 samples (10 flat plus a 3-sample fall), or 26 for a
	 * bar's last tick, then silence runs to the next rounded tick position.
	 */
	private void writeTicks(int rowNum) throws IOException, InterruptedException {
		BpmRow row = bpmRows.get(rowNum);
		int ticksPerBar = 24*row.getBeatsPerBar();
		double tickLengthInSamples = sampleRate*60.0/(row.getBpm()*24.0);
		double samplesPerBar = tickLengthInSamples*ticksPerBar;
	
		double startOfNextTick = startOfNextBpmRow;
		// Only the first row can start before sample 0; ticks before it are skipped one tick
		// length at a time. A tick starting within 13 samples before 0 is not cut: from -5 the
		// grid moves 5 later so it starts at 0, while from -10 (below -7) it moves 4 earlier to
		// -14 and is dropped whole. The shift is then added to startOfNextBpmRow so later rows
		// follow it.
		if (rowNum == 0) {
			long delayShift = 0;
			if (startOfNextTick < 0) {
				while(startOfNextTick < 0) {
					if (startOfNextTick+13 > 0) {
						delayShift = (long)Math.ceil(-startOfNextTick);
						if (startOfNextTick < -7) {
							delayShift -= 14;
						}
						startOfNextTick += delayShift;
					}
					if (startOfNextTick < 0) {
						startOfNextTick += tickLengthInSamples;
					}
				}
				// With a -480 offset and 1000-sample ticks this writes 520 zeros.
				while(currentSample<Math.round(startOfNextTick)) {
					writeSample(0);
				}
			}
			startOfNextBpmRow += delayShift;
		}
		
		double startOfNextBar = startOfNextBpmRow+ samplesPerBar;
		startOfNextBpmRow += samplesPerBar * row.getBars();
		while (currentSample < Math.round(startOfNextBpmRow)) {

			// startOfNextTick is advanced before writing, so during the bar-end test it already
			// points to the following tick.
			while (currentSample < Math.round(startOfNextBar)) {
				
				if (isCancelled()) { 
					throw new InterruptedException();
				}
				
				startOfNextTick += tickLengthInSamples;

				// Write the typical tick that lasts for 11 samples
				for (int i=0; i<10; i++) {
					writeSample(TICK_HEIGHT);
				}
				
				// The current tick is the bar's last when the following one falls less than one
				// sample before the bar boundary or later, absorbing rounding in the fractional
				// positions.
				if (startOfNextTick+1 > startOfNextBar) {
					// Last tick of the bar - make it special: add periods of constant amplitude
					writeSampleSlope(TICK_HEIGHT, BAR_TICK_HEIGHT, 5);
					writeSample(BAR_TICK_HEIGHT);
					writeSample(BAR_TICK_HEIGHT);
					writeSampleSlope(BAR_TICK_HEIGHT, 0, 9);
				} else {
					writeSampleSlope(TICK_HEIGHT, 0, 3);
				}

				// Maintain 0 in between ticks
				while (currentSample < Math.round(startOfNextTick)) {
					writeSample(0);
				}
				
				updateProgress();
			}
			startOfNextBar += samplesPerBar;
		}

		// Samples left before totalOfSamples are filled with plain ticks at the first row's tempo;
		// a tick that would not fit whole is replaced by silence.
		if (rowNum == bpmRows.size()-1 && currentSample < totalOfSamples) {
			// Fill the rest of the file with ticks at the tempo of the first row
			tickLengthInSamples = sampleRate*60.0/(bpmRows.get(0).getBpm()*24.0);
			startOfNextTick = startOfNextBpmRow;
			
			while (currentSample < totalOfSamples) {
				if (isCancelled()) { 
					throw new InterruptedException();
				}

				startOfNextTick += tickLengthInSamples;

				if (currentSample+13 > totalOfSamples) {
					// Fill up with zeros
					while (currentSample < totalOfSamples) {
						writeSample(0);
					}
				} else {

					// Write the typical tick that lasts for 11 samples
					for (int i=0; i<10; i++) {
						writeSample(TICK_HEIGHT);
					}
					writeSampleSlope(TICK_HEIGHT, 0, 3);

					// Maintain 0 in between ticks
					while (currentSample < Math.round(startOfNextTick) && currentSample < totalOfSamples) {
						writeSample(0);
					}
				}

				updateProgress();
			}
		}
	}
	
	@Override
	protected Void call() {
		//Calculate Header info
		int byteRate = sampleRate * bitRate/8;
		int blockAlign = bitRate/8;

    	double totalOfSamplesFloat = 0;
    	for (BpmRow row : bpmRows) {
			totalOfSamplesFloat += row.getRowLengthInSeconds() * sampleRate;
	    }
    	// Row lengths are summed before rounding; the result fixes both header sizes below.
    	totalOfSamples = Math.round(totalOfSamplesFloat);

		String infoMsg = "";
    	
   		try {

   			
    		fileStream = new FileOutputStream(file);

    		//Start Writing the Header
    		fileStream.write("RIFF".getBytes());

    		//Total Length of data chunk + header
    		write32bInt((int) totalOfSamples*blockAlign + 36);

    		fileStream.write("WAVE".getBytes());

    		//Subchunk's Info in header
    		fileStream.write("fmt ".getBytes());

    		write32bInt(16); //Sub Chunk 1 size

    		write16bInt((short)1); //Audio Format

    		write16bInt((short)1); //Number of Channels. 1 if mono, 2 is stereo

    		write32bInt(sampleRate); //Sample Rate

    		write32bInt(byteRate); // ByteRate

    		write16bInt((short)blockAlign); //Block Align

    		write16bInt((short)bitRate); // Bits per sample

    		fileStream.write("data".getBytes());

    		write32bInt((int) totalOfSamples*blockAlign); //Sub Chunk 2 Size

    		currentSample = 0L;
    		
    		
    		// Either sign gives a non-positive start; 10 ms at 48000 Hz gives -480.
    		if (negDelayInMs > 0) {
        		startOfNextBpmRow = Math.round(-negDelayInMs * sampleRate / 1000.0);
    		} else {
        		startOfNextBpmRow = Math.round(negDelayInMs * sampleRate / 1000.0);
    		}
    		String msg = "Generating "+ fileName +"... 0%";
        	Platform.runLater(() -> {
        		errorLabel.setText(msg);
        		// Widens the label to its computed text width rounded up plus 8 pixels; the final
        		// update resets it to computed size with -1.
        		errorLabel.setPrefWidth(Math.ceil(errorLabel.prefWidth(-1)) + 8);
        	});

			// Order matters because each call continues from the position the previous one left.
			for (int i=0; i<bpmRows.size(); i++) {
				writeTicks(i);
			}
    		
    		fileStream.close();
    		
    	} catch (InterruptedException e) {
    		infoMsg = "Wave File Generation cancelled.";
    		System.out.println(infoMsg);
    		try {
				fileStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				infoMsg = "Error: "+e1.getMessage();
			}
    		if (file.delete()) { 
    			System.out.println("Deleted "+file.getName()+" file");
    		} 
    	} catch (IOException e1) {
			e1.printStackTrace();
    		infoMsg = "Error: "+e1.getMessage();
    		try {
    			if (fileStream != null)
    				fileStream.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
    		// Ends the task as cancelled, so onSucceeded does not report the failed file as generated.
    		cancel(false);
		}
		
		// On success infoMsg stays empty, clearing the progress text; the buttons are restored on
		// every path.
		String msg = infoMsg;
		Platform.runLater(() -> {
			genButton.setDisable(false);
			cancelButton.setVisible(false);
			errorLabel.setPrefWidth(-1);
			errorLabel.setText(msg);
		});
		return null;
	}
	
	/**
	 * Little-endian, low byte first, as RIFF header fields and PCM samples require.
	 */
	private void write32bInt(int value) throws IOException {
		byte[] buffer = new byte[4];
		buffer[0] = (byte)(value & 0xFF);
		buffer[1] = (byte)((value >> 8) & 0xFF);
		buffer[2] = (byte)((value >> 16) & 0xFF);
		buffer[3] = (byte)((value >> 24) & 0xFF);
		fileStream.write(buffer);
	}
	
	/**
	 * Bits above 23 are dropped, which leaves a negative value in 24-bit two's complement.
	 */
	private void write24bInt(int value) throws IOException {
		byte[] buffer = new byte[3];
		buffer[0] = (byte)(value & 0xFF);
		buffer[1] = (byte)((value >> 8) & 0xFF);
		buffer[2] = (byte)((value >> 16) & 0xFF);
		fileStream.write(buffer);
	}
	
	private void write16bInt(short value) throws IOException {
		byte[] buffer = new byte[2];
		buffer[0] = (byte)(value & 0xFF);
		buffer[1] = (byte)((value >> 8) & 0xFF);
		fileStream.write(buffer);
	}
	
	/**
	 * Scales by 2^(bits-1)-1, e.g. 32767 at 16 bits, so 0.35 becomes 11468; 24 bits writes three
	 * bytes, any other rate two.
	 */
	private void writeSample(double value) throws IOException {
		double maxAmplitude = (1 << (bitRate - 1)) - 1;
		int val = (int) Math.round(value * maxAmplitude);
		if (bitRate == 24) {
			write24bInt(val);
		} else {
			write16bInt((short) val);
		}
		currentSample++;
	}

	/**
	 * Linear ramp that stops one step short of to: (0.35, 0, 3) writes 0.35, 0.233 and 0.117.
	 */
	private void writeSampleSlope(double from, double to, int samples) throws IOException {
		for (int i = 0; i < samples; i++) {
			writeSample(from + (to-from)*i/samples);
		}
	}

}
