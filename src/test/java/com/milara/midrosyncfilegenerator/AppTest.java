/*
 * Tests the JavaFX view from view.fxml and its App controller end to end, plus WavFileGenerator
 * and PresetHandler on their own. A single FX toolkit is started once, and every read or change of
 * a control goes through fx(), which runs it on the FX thread and waits for the result. Background
 * generation is awaited by polling the error label with until(). WAV output is checked by reading
 * header fields and samples at fixed byte offsets. Grid cells are found by row and column, with
 * row 1 as the first editable row.
 */
package com.milara.midrosyncfilegenerator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job through the view and App as the program joins them; needs a display (Xvfb).
 */
class AppTest {

    /**
     * JUnit gives each test a fresh temporary directory, so generated WAV and preset files never
     * carry over between tests.
     */
    @TempDir
    Path dir;
    /**
     * Set by open(); node(), label() and generateRows() read its namespace and controller, so a
     * test must call open() before using them.
     */
    private FXMLLoader loader;

    @BeforeAll
    static void startFx() throws Exception {
        // Platform.startup may only run once per JVM, hence the static @BeforeAll. Turning off
        // implicit exit keeps the toolkit alive after a test closes its last window, so later
        // runLater calls still execute.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    /**
     * Blocks the test thread until the callable finishes on the FX thread. An exception or failed
     * assertion inside it comes back as an ExecutionException, and a hang fails after 20 s with a
     * TimeoutException.
     */
    private static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<>(c);
        Platform.runLater(t);
        return t.get(20, TimeUnit.SECONDS);
    }

    private static void fx(Runnable r) throws Exception {
        // Wraps the Runnable so it returns null and reuses the Callable path.
        fx(Executors.callable(r));
    }

    private static void until(Callable<Boolean> c) throws Exception {
        // Checks up to 400 times, 50 ms apart, so about 20 s plus the FX round trips; the final
        // assertion fails the test if the condition never held.
        for (int i = 0; i < 400 && !fx(c); i++) Thread.sleep(50);
        assertTrue(fx(c));
    }

    private Stage open() throws Exception {
        return fx(() -> {
            loader = new FXMLLoader(App.class.getResource("view.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.show();
            return stage;
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T node(String id) {
        // Looks up an fx:id in the loader's namespace; the unchecked cast means a wrong type only
        // fails where the caller uses the result.
        return (T) loader.getNamespace().get(id);
    }

    private static Node cell(GridPane grid, int row, int col) {
        for (Node n : grid.getChildren()) {
            // Integer.valueOf(...).equals tolerates a null constraint, so a child with no row or
            // column index never matches, not even at 0. A null result lets tests assert that a
            // row is gone.
            if (Integer.valueOf(row).equals(GridPane.getRowIndex(n)) && Integer.valueOf(col).equals(GridPane.getColumnIndex(n))) return n;
        }
        return null;
    }

    private static String text(GridPane grid, int row, int col) {
        return ((TextField) cell(grid, row, col)).getText();
    }

    /** A keystroke on the focused target; the release goes, a pulse later, to what then has the focus. */
    private static void key(Node target, KeyCode code) throws Exception {
        // The scene is read on the FX thread, and it is needed after focus may have moved.
        Scene scene = fx(target::getScene);
        CountDownLatch pulse = new CountDownLatch(1);
        Runnable listener = pulse::countDown;
        fx(() -> {
            target.requestFocus();
            // The press goes straight to the target; its handler may add or remove rows, which
            // moves focus elsewhere.
            Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
            // The latch opens after the next layout pulse, so the release below sees the focus
            // owner the press left behind.
            scene.addPostLayoutPulseListener(listener);
            Platform.requestNextPulse();
        });
        // Fails the test if no pulse arrives within 20 s.
        assertTrue(pulse.await(20, TimeUnit.SECONDS));
        fx(() -> {
            // The listener is removed so it does not stay registered on the scene for later
            // keystrokes.
            scene.removePostLayoutPulseListener(listener);
            Event.fireEvent(scene.getFocusOwner(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
        });
    }

    private String label() {
        return this.<Label>node("errorLabel").getText();
    }

    private void generateRows(File directory) throws Exception {
        // generateNextWavFile is private, so it is reached by reflection. It is invoked on the
        // loaded App controller with 0 and the output directory. The call returns once the method
        // returns, and tests then poll the label for the outcome.
        Method m = App.class.getDeclaredMethod("generateNextWavFile", int.class, File.class);
        m.setAccessible(true);
        fx(() -> m.invoke(loader.getController(), 0, directory));
    }

    private static ByteBuffer wav(Path file) throws Exception {
        // WAV header fields are little-endian, but ByteBuffer defaults to big-endian. Sample rate
        // sits at 24, bits per sample at 34 and data size at 40, with samples starting at 44.
        return ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    void startShowsTitleAndOneDefaultRow() throws Exception {
        // Runs the real App.start on a new stage instead of open(), so loader stays unset and
        // controls are found with scene.lookup.
        Stage stage = fx(() -> {
            Stage s = new Stage();
            new App().start(s);
            return s;
        });
        Scene scene = stage.getScene();
        GridPane grid = (GridPane) scene.lookup("#gridPane");
        assertFalse(stage.getTitle().isEmpty());
        // Columns 0 to 2 of the first row hold the BPM, signature and bar defaults.
        assertEquals(List.of("120", "4/4", "8"), List.of(text(grid, 1, 0), ((ComboBox<?>) cell(grid, 1, 1)).getValue(), text(grid, 1, 2)));
        assertNull(cell(grid, 2, 0));
        // The column 4 button stays disabled while only one row exists.
        assertTrue(cell(grid, 1, 4).isDisabled());
        assertTrue(((RadioButton) scene.lookup("#singleFileButton")).isSelected());
        assertTrue(scene.lookup("#multipleFilesButton").isDisabled());
    }

    @Test
    void plusCopiesRowBelowAndMinusBackToOneRowForcesSingleFile() throws Exception {
        open();
        GridPane grid = node("gridPane");
        RadioButton multiple = node("multipleFilesButton");
        fx(() -> ((TextField) cell(grid, 1, 0)).setText("90"));
        // Only ENTER on the column 3 button adds a row; the A press must add nothing, which the
        // null check on row 3 confirms.
        key(cell(grid, 1, 3), KeyCode.A);
        key(cell(grid, 1, 3), KeyCode.ENTER);
        // The new row copies the edited value 90, not the default.
        assertEquals("90", text(grid, 2, 0));
        assertNull(cell(grid, 3, 0));
        assertFalse(cell(grid, 1, 4).isDisabled());
        fx(multiple::fire);
        // Multiple files can be chosen once two rows exist, and choosing it shows the overwrite
        // warning.
        assertEquals("Please note that files will be overwritten without warning", fx(this::label));
        // Removing the second row brings the grid back to one row, which disables multiple files
        // again and reselects single file.
        key(cell(grid, 2, 4), KeyCode.ENTER);
        assertNull(cell(grid, 2, 0));
        assertTrue(cell(grid, 1, 4).isDisabled());
        assertTrue(multiple.isDisabled());
        assertTrue(this.<RadioButton>node("singleFileButton").isSelected());
    }

    @Test
    void delaySliderAndFieldMirrorWithinRange() throws Exception {
        open();
        Slider slider = node("delaySlider");
        TextField field = node("delayField");
        fx(() -> {
            slider.setValue(-30);
            // The field follows the slider while still inside the same FX call.
            assertEquals("-30", field.getText());
            field.setText("-200");
            // -200 is out of range, so the slider keeps -30.
            assertEquals(-30, slider.getValue());
            field.setText("-70");
        });
        assertEquals(-70, slider.getValue());
    }

    @Test
    void checksShowErrorsBeforeGenerating() throws Exception {
        open();
        GridPane grid = node("gridPane");
        Button gen = node("genButton");
        TextField delay = node("delayField");
        // Each case holds the BPM and bars for both rows, the delay and the expected label. State
        // carries over from case to case: "multiple" keeps the previous values, so two identical
        // rows give the duplicate error. In the first case, a 4/4 bar at 60 bpm lasts 4 s, so two
        // rows of 1250 bars add up to 10000 s in one file.
        String[][] cases = {
                {"60", "1250", "0", "The file has too many bars, please stay under 2 hours"},
                {"multiple", "", "", "Duplicate values found in rows 1 and 2"},
                {"60", "1250", "x", "Please enter a valid negative delay"},
                {"60", "1250", "-141", "Minimum negative delay is -140 ms"},
                {"60", "1250", "5", "Maximum negative delay is 0 ms"},
                {"abc", "8", "0", "Please enter valid BPMs"},
                {"401", "8", "0", "All BPMs should be between 30 and 400"},
                {"120", "x", "0", "Please enter valid amounts of bars"},
        };
        fx(() -> {
            ((Button) cell(grid, 1, 3)).fire();
        });
        for (String[] c : cases) {
            String shown = fx(() -> {
                if (c[0].equals("multiple")) {
                    this.<RadioButton>node("multipleFilesButton").fire();
                } else {
                    ((TextField) cell(grid, 1, 0)).setText(c[0]);
                    ((TextField) cell(grid, 2, 0)).setText(c[0]);
                    ((TextField) cell(grid, 1, 2)).setText(c[1]);
                    ((TextField) cell(grid, 2, 2)).setText(c[1]);
                    delay.setText(c[2]);
                }
                // The checks run inside fire(), so the label is read in the same FX call.
                gen.fire();
                return label();
            });
            assertEquals(c[3], shown);
        }
    }

    @Test
    void rateMenusSetTheFilesWrittenOneFileARow() throws Exception {
        open();
        GridPane grid = node("gridPane");
        fx(() -> {
            MenuBar bar = node("menuBar");
            for (int menu = 1; menu <= 2; menu++) {
                // As a click does: the skin selects the item, then fires it.
                RadioMenuItem first = (RadioMenuItem) bar.getMenus().get(menu).getItems().get(0);
                first.setSelected(true);
                first.fire();
            }
            ((Button) cell(grid, 1, 3)).fire();
            ((TextField) cell(grid, 2, 2)).setText("4");
        });
        generateRows(dir.toFile());
        // Generation runs in the background, so the success message is polled for.
        until(() -> label().equals("2 files generated successfully"));
        for (int bars : new int[] {8, 4}) {
            ByteBuffer b = wav(dir.resolve("120bpm_4-4_" + bars + "bars.wav"));
            assertEquals(44100, b.getInt(24));
            assertEquals(16, b.getShort(34));
            // 4 beats a bar at 120 bpm is 2 s a bar, 2 bytes a sample.
            assertEquals(bars * 2 * 44100 * 2, b.getInt(40));
            // The file length must be exactly the 44-byte header plus the data.
            assertEquals(44 + b.getInt(40), b.capacity());
        }

        // A write that fails (a full disk) is shown as an error and ends the chain.
        Path first = dir.resolve("120bpm_4-4_8bars.wav");
        Files.delete(first);
        // On Linux, writes to /dev/full fail with "no space left on device", and the symlink makes
        // the first file point there.
        Files.createSymbolicLink(first, Path.of("/dev/full"));
        generateRows(dir.toFile());
        // The task is read by reflection so the test waits until it has really finished, not only
        // until the label changes.
        Field field = App.class.getDeclaredField("generateWavTask");
        field.setAccessible(true);
        Task<?> task = (Task<?>) field.get(loader.getController());
        until(() -> task.isDone() && label().startsWith("Error: "));
        assertTrue(fx(this::label).startsWith("Error: "));
    }

    @Test
    void generatorWritesTicksShiftedByTheDelay() throws Exception {
        Path file = dir.resolve("one.wav");
        // One default row, written at 48000 Hz, 24 bits and -50 ms. The label and buttons are
        // controls that nothing else uses. run() is called directly on the test thread, so the
        // file is complete when it returns.
        WavFileGenerator task = fx(() -> new WavFileGenerator(List.of(new BpmRow(new App())), 48000, 24, -50, file.toFile(), new Label(), new Button(), new Button()));
        task.run();
        ByteBuffer b = wav(file);
        assertEquals(48000, b.getInt(24));
        assertEquals(24, b.getShort(34));
        // 8 default bars at 2 s each is 16 s, at 3 bytes a sample.
        assertEquals(16 * 48000 * 3, b.getInt(40));
        assertEquals(44 + 16 * 48000 * 3, b.capacity());
        // 50 ms before the start is -2400 samples; ticks are 1000 samples apart, so the first one
        // in the file is at sample 600.
        assertEquals(0, b.getShort(44 + 599 * 3));
        // The tick is 0.35 of 24-bit full scale, 8388607. getInt reads 4 bytes, so the mask drops
        // the next sample's first byte.
        assertEquals(Math.round(0.35 * 8388607), b.getInt(44 + 600 * 3) & 0xFFFFFF);
    }

    @Test
    void cancelAndWindowCloseStopGenerationAndDeleteThePartialFile() throws Exception {
        Stage stage = open();
        GridPane grid = node("gridPane");
        Button cancel = node("cancelButton");
        // 3000 bars at 2 s each is 6000 s of audio, long enough to still be running when
        // cancelled.
        fx(() -> ((TextField) cell(grid, 1, 2)).setText("3000"));
        File file = dir.resolve("120bpm_4-4_3000bars.wav").toFile();
        generateRows(dir.toFile());
        until(() -> label().startsWith("Generating") && cancel.isVisible());
        // Escape on the shown cancel button must stop the running task.
        key(cancel, KeyCode.ESCAPE);
        until(() -> label().equals("Wave File Generation cancelled."));
        // After a cancel, the partial file is gone and the progress, cancel button and generate
        // button are reset.
        assertFalse(file.exists());
        assertEquals(0, this.<ProgressBar>node("progressBar").getProgress());
        assertFalse(cancel.isVisible());
        assertFalse(this.<Button>node("genButton").isDisabled());

        generateRows(dir.toFile());
        until(() -> label().startsWith("Generating"));
        fx(() -> {
            // A window close request must cancel a running generation just as the button does.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        });
        until(() -> label().equals("Wave File Generation cancelled."));
        assertFalse(file.exists());
    }

    @Test
    void closeMenuClosesTheWindow() throws Exception {
        Stage stage = open();
        fx(() -> {
            Menu file = this.<MenuBar>node("menuBar").getMenus().get(0);
            file.show();
            // Item 2 of the first menu closes the stage; implicit exit is off, so the toolkit
            // survives for later tests.
            file.getItems().get(2).fire();
        });
        assertFalse(stage.isShowing());
    }

    @Test
    void presetRoundTripsSettingsAndRows() throws Exception {
        File file = dir.resolve("preset.txt").toFile();
        // Each row is built with BPM, signature and bars strings.
        List<BpmRow> rows = fx(() -> List.of(new BpmRow(new App(), "90", "3/4", "16"), new BpmRow(new App(), "120", "12/4", "8")));
        // savePreset and loadPreset return null on success and an error message otherwise.
        assertNull(new PresetHandler(16, 44100, false, -30, rows).savePreset(file));
        // The loader starts from different values, so each assertion proves the value came from
        // the file.
        PresetHandler loaded = new PresetHandler(24, 48000, true, 0);
        assertNull(loaded.loadPreset(file));
        assertEquals(List.of(16, 44100, false, -30), List.of(loaded.getBitRate(), loaded.getSampleRate(), loaded.isSingleFile(), loaded.getNegDelayInMs()));
        assertArrayEquals(new String[] {"90", "3/4", "16"}, loaded.getNewRows().get(0));
        assertArrayEquals(new String[] {"120", "12/4", "8"}, loaded.getNewRows().get(1));
    }

    @Test
    void presetLoadReportsTheBadLineAndAppliesTheRules() throws Exception {
        Path file = dir.resolve("bad.txt");
        // Each case pairs the file text with the expected message. Lines are counted from 1,
        // comment lines included, with CRLF endings.
        String[][] cases = {
                {"bitrate = 16\r\nfoo\r\n", "Error in preset file @line 2, invalid line: foo"},
                {"# comment\r\nsamplerate = 22050\r\n", "Error in preset file @line 2: samplerate can only be 44100 or 48000"},
                {"delay = -141\r\n", "Error in preset file @line 1: delay must be between -140 and 0"},
                {"delay = x\r\n", "Error in preset file @line 1: invalid delay ('x')"},
                {"100 bpm ; 17/4 ; 8 bars\r\n", "Error in preset file @line 1, invalid line: 100 bpm ; 17/4 ; 8 bars"},
                {"bitrate = 16\r\n", "Error in preset file: no BPM rows found"},
        };
        for (String[] c : cases) {
            Files.writeString(file, c[0]);
            PresetHandler h = new PresetHandler(24, 48000, true, 0);
            assertEquals(c[1], h.loadPreset(file.toFile()));
        }
        // Spaces and the "bars" suffix are optional, and a bare "5" reads as 5/4. A delay of 50 is
        // stored as -50, and single file stays set despite "multiple = 1".
        Files.writeString(file, "multiple = 1\r\ndelay = 50\r\n100bpm;5;2bars\r\n");
        PresetHandler h = new PresetHandler(24, 48000, true, 0);
        assertNull(h.loadPreset(file.toFile()));
        assertTrue(h.isSingleFile());
        assertEquals(-50, h.getNegDelayInMs());
        assertArrayEquals(new String[] {"100", "5/4", "2"}, h.getNewRows().get(0));
    }
}
