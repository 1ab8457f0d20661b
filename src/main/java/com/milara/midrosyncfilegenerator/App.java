/*
 * A JavaFX window collects rows of tempo (BPM), time signature and bar count in a grid, and writes
 * WAV files from them with `WavFileGenerator` tasks run on background threads. `gridPaneRows`
 * holds the rows in display order. Adding a row, removing a row or loading a preset first strips
 * every row's controls from `gridPane`, then changes the list, then lets `updateGridPane` place
 * them again, so grid row i+1 always shows list index i. `checkAllFields` must pass before a
 * preset is saved or generation starts. In single-file mode one task receives all rows. In
 * multiple-file mode `generateNextWavFile` chains one task per row through the succeeded handler.
 */
package com.milara.midrosyncfilegenerator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * `initialize` runs after the FXML fields are injected and seeds the grid with one default row.
 */
public class App extends Application implements Initializable {

    @FXML
    public Slider delaySlider;

    @FXML
    public MenuBar menuBar;

    @FXML
    private Label errorLabel;
    @FXML
    private TextField delayField;
    @FXML
    private Button genButton;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Button cancelButton;
    @FXML
    private GridPane gridPane;

    @FXML
    private RadioButton multipleFilesButton;
    @FXML
    private RadioButton singleFileButton;
    private int sampleRate = 48000;
    private int bitRate = 24;
    /**
     * Starts at 0. The text listener and `checkAllFields` only ever store values from -140 to 0
     * here.
     */
    private int negDelayInMs;
    /**
     * Holds only the most recent task. In multiple-file mode it is replaced for each file, so
     * cancelling reaches only the file currently being written.
     */
    private Task<Void> generateWavTask;
    /**
     * Set by the two radio handlers and forced back to true by `removeRow` when one row is left,
     * because multiple files need more than one row.
     */
    private boolean singleFile = true;
    /**
     * Kept non-empty: the only row's remove button is disabled whenever the list has a single
     * entry.
     */
    private final List<BpmRow> gridPaneRows = new ArrayList<>();
    /**
     * Pre-fills the next save dialog. It stays empty until the first successful save choice.
     */
    private String lastPresetFileNameUsed = "";

    public static void main(String[] args) {
        Application.launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // The FXML is resolved relative to this class's package.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("view.fxml"));
        Parent root = loader.load();

        stage.setTitle("Milara MidroSync File Generator - v1.0");
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setResizable(false);
        stage.show();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        BpmRow row = new BpmRow(this);
        // Disabling removal on the sole row keeps `gridPaneRows.get(0)` valid everywhere else.
        row.removeButtonSetDisable(true);
        gridPaneRows.add(row);
        updateGridPane();

        // The slider writes to the text field, which in turn fires the text listener below; that
        // listener stores the value and sets the slider to the value it already has. Example:
        // dragging to -12.7 gives `intValue` -12, the text "-12" and `negDelayInMs` -12.
        delaySlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                int delayVal = newValue.intValue();
                delayField.setText(Integer.toString(delayVal));
            }
        });

        // Text that is not numeric or lies outside -140..0 is ignored here, leaving `negDelayInMs`
        // at its last valid value. `checkAllFields` parses the field again and reports the error
        // then.
        delayField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                try {
                    int delayVal = Integer.parseInt(newValue);
                    if (delayVal < -140 || delayVal > 0) return;
                    delaySlider.setValue(delayVal);
                    negDelayInMs = delayVal;
                } catch (NumberFormatException ignored) {
                }
            }
        });
    }

    @FXML
    public void savePreset(Event e) {
        // Validation runs first, so a preset is written only from rows that pass the checks.
        if (!checkAllFields()) return;
        // The owner window is reached through the menu item's popup, so this handler expects a
        // `MenuItem` as the event source.
        Stage primaryStage = (Stage) ((MenuItem) e.getSource()).getParentPopup().getOwnerWindow();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Preset");
        if (lastPresetFileNameUsed.isEmpty()) {
            fileChooser.setInitialFileName("preset.txt");
        } else {
            fileChooser.setInitialFileName(lastPresetFileNameUsed);
        }
        File file = fileChooser.showSaveDialog(primaryStage);
        if (file == null) return;
        lastPresetFileNameUsed = file.getName();
        errorLabel.setText("Saving preset...");
        // The handler returns an error message or null. On null the preset was written.
        PresetHandler handler = new PresetHandler(bitRate, sampleRate, singleFile, negDelayInMs, gridPaneRows);
        String err = handler.savePreset(file);
        if (err != null) {
            errorLabel.setText(err);
            return;
        }
        errorLabel.setText("Preset saved successfully to " + file.getName());
    }

    @FXML
    public void loadPreset(Event e) {
        Stage primaryStage = (Stage) ((MenuItem) e.getSource()).getParentPopup().getOwnerWindow();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Preset");
        File file = fileChooser.showOpenDialog(primaryStage);
        if (file == null) return;
        errorLabel.setText("Loading preset...");
        // No rows are passed in; the loaded settings and rows are read back through the handler's
        // getters.
        PresetHandler handler = new PresetHandler(bitRate, sampleRate, singleFile, negDelayInMs);
        String err = handler.loadPreset(file);
        if (err != null) {
            errorLabel.setText(err);
            return;
        }

        // The menu item's radio selection is updated by hand, because `selectBitRate` only runs on
        // menu events. Item 0 of menu 1 stands for 16 bit and any other value selects item 1.
        if (handler.getBitRate() != bitRate) {
            bitRate = handler.getBitRate();
            List<MenuItem> l = menuBar.getMenus().get(1).getItems();
            if (bitRate == 16) {
                ((RadioMenuItem) l.get(0)).setSelected(true);
            } else {
                ((RadioMenuItem) l.get(1)).setSelected(true);
            }
        }
        // Same pattern for menu 2: item 0 stands for 44100 and any other rate selects item 1.
        if (handler.getSampleRate() != sampleRate) {
            sampleRate = handler.getSampleRate();
            List<MenuItem> l = menuBar.getMenus().get(2).getItems();
            if (sampleRate == 44100) {
                ((RadioMenuItem) l.get(0)).setSelected(true);
            } else {
                ((RadioMenuItem) l.get(1)).setSelected(true);
            }
        }
        if (handler.isSingleFile() != singleFile) {
            singleFile = handler.isSingleFile();
            if (singleFile) {
                singleFileButton.setSelected(true);
            } else {
                multipleFilesButton.setSelected(true);
            }
        }
        // Multiple-file output is offered only when the preset holds more than one row.
        if (handler.getNewRows().size() <= 1) {
            multipleFilesButton.setDisable(true);
        } else {
            multipleFilesButton.setDisable(false);
        }
        if (handler.getNegDelayInMs() != negDelayInMs) {
            negDelayInMs = handler.getNegDelayInMs();
            // Setting the text also fires the text listener. The explicit slider update follows as
            // well.
            delayField.setText(Integer.toString(negDelayInMs));
            delaySlider.setValue(negDelayInMs);
        }
        // The old controls must leave the grid before the list is cleared, or they would stay on
        // screen with no row object left to remove them.
        for (BpmRow r : gridPaneRows) {
            gridPane.getChildren().removeAll(r.getNodeArray());
        }
        gridPaneRows.clear();
        for (String[] rowValues : handler.getNewRows()) {
            gridPaneRows.add(new BpmRow(this, rowValues[0], rowValues[1], rowValues[2]));
        }
        // New rows have their remove button enabled, so only the first row needs adjusting, and
        // only when it is the sole row.
        gridPaneRows.get(0).removeButtonSetDisable(gridPaneRows.size() == 1);
        updateGridPane();
        errorLabel.setText("Preset " + file.getName() + " loaded successfully");
    }

    @FXML
    public void selectBitRate(Event e) {
        // The event source is the menu itself. Its first item means 16 bit and every other choice
        // means 24.
        RadioMenuItem item16bit = ((RadioMenuItem) ((Menu) e.getSource()).getItems().get(0));
        if (item16bit.isSelected()) {
            bitRate = 16;
        } else {
            bitRate = 24;
        }
    }

    @FXML
    public void selectSampleRate(Event e) {
        // As with bit rate: the first item means 44100 Hz and any other choice means 48000.
        RadioMenuItem item441kHz = ((RadioMenuItem) ((Menu) e.getSource()).getItems().get(0));
        if (item441kHz.isSelected()) {
            sampleRate = 44100;
        } else {
            sampleRate = 48000;
        }
    }

    @FXML
    public void closeApp(Event e) {
        ((Stage) ((MenuItem) e.getSource()).getParentPopup().getOwnerWindow()).close();
    }

    /**
     * Receives both button actions and key presses from `BpmRow`; key presses other than Enter are
     * ignored. The new row copies the clicked row's values and is inserted right after it.
     * Example: with rows A, B, pressing + on A gives A, A', B.
     */
    public void addRow(Event e) {
        if (e instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent) e;
            if (ke.getCode() != KeyCode.ENTER) return;
            // Except on macOS, a focused button also fires on Enter's release: one row per press.
            ((Button) e.getSource()).disarm();
        }
        for (BpmRow r : gridPaneRows) {
            gridPane.getChildren().removeAll(r.getNodeArray());
        }

        // Leaving the single-row state re-enables the first row's remove button and the
        // multiple-files option.
        if (gridPaneRows.size() == 1) {
            gridPaneRows.get(0).removeButtonSetDisable(false);
            multipleFilesButton.setDisable(false);
        }
        int rowClickedIdx = BpmRow.findRowIndex(gridPaneRows, e);
        BpmRow newRow = new BpmRow(gridPaneRows.get(rowClickedIdx));
        gridPaneRows.add(rowClickedIdx + 1, newRow);
        updateGridPane();
    }

    /**
     * Removes the row whose button fired, then falls back to single-file mode once only one row
     * remains.
     */
    public void removeRow(Event e) {
        if (e instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent) e;
            if (ke.getCode() != KeyCode.ENTER) return;
        }
        for (BpmRow r : gridPaneRows) {
            gridPane.getChildren().removeAll(r.getNodeArray());
        }
        int rowClickedIdx = BpmRow.findRowIndex(gridPaneRows, e);
        gridPaneRows.remove(rowClickedIdx);
        if (gridPaneRows.size() == 1) {
            gridPaneRows.get(0).removeButtonSetDisable(true);
            singleFile = true;
            singleFileButton.setSelected(true);
            multipleFilesButton.setDisable(true);
        }
        updateGridPane();
    }

    /**
     * Rows are placed from grid row 1 on, so row 0 is left untouched. It only appends, so callers
     * must remove the existing row controls first or they would be added twice.
     */
    private void updateGridPane() {
        for (int i = 0; i < gridPaneRows.size(); i++) {
            BpmRow r = gridPaneRows.get(i);
            gridPane.addRow(i + 1, r.getNodeArray());
        }
    }

    @FXML
    public void handleGenerateButtonClick(Event e) {
        if (e instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent) e;
            if (ke.getCode() != KeyCode.ENTER) return;
        }
        // Validation also refreshes `negDelayInMs` from the text field before generation reads it.
        if (!checkAllFields()) return;
        errorLabel.setText("");
        generateWav();
    }

    /**
     * Accepts Enter or Escape from the keyboard. The UI is reset even when no task is running.
     */
    @FXML
    public void cancelGeneration(Event e) {
        if (e instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent) e;
            if (ke.getCode() != KeyCode.ENTER && ke.getCode() != KeyCode.ESCAPE) return;
        }
        if (generateWavTask != null && generateWavTask.isRunning()) {
            // A cancelled task never fires its succeeded handler, so a multiple-file chain stops
            // here as well.
            generateWavTask.cancel();
        }

        // A bound progress property cannot be set directly, so it is unbound before being reset to
        // 0.
        progressBar.progressProperty().unbind();
        progressBar.setProgress(0);
        cancelButton.setVisible(false);
        genButton.setDisable(false);
    }

    /**
     * Returns false after writing the first error found to `errorLabel`. The length limit is 7200
     * s: in single-file mode the rows' lengths are summed, and otherwise the longest row counts.
     * Example: 120 BPM, 4/4, 8 bars is 16 s.
     */
    private boolean checkAllFields() {
        double totalLength = 0;
        for (BpmRow r : gridPaneRows) {
            String error = r.checkFieldsAndReturnError();
            if (error != null) {
                errorLabel.setText(error);
                return false;
            }
            double curRowLen = r.getRowLengthInSeconds();
            if (singleFile) {
                totalLength += curRowLen;
            } else {
                totalLength = Math.max(totalLength, curRowLen);
            }
        }
        if (totalLength > 2 * 60 * 60) {
            if (singleFile) {
                errorLabel.setText("The file has too many bars, please stay under 2 hours");
            } else {
                errorLabel.setText("Some rows have too many bars, max 2 hours per row");
            }
            return false;
        }

        try {
            negDelayInMs = Integer.parseInt(delayField.getText());
        } catch (NumberFormatException e) {
            errorLabel.setText("Please enter a valid negative delay");
            return false;
        }
        if (negDelayInMs < -140) {
            errorLabel.setText("Minimum negative delay is -140 ms");
            return false;
        }
        if (negDelayInMs > 0) {
            errorLabel.setText("Maximum negative delay is 0 ms");
            return false;
        }

        // Duplicates matter only for separate files, since equal rows would produce the same file
        // name.
        if (!singleFile) {
            Object[] duplicateRows = checkDuplicateRows().toArray();
            if (duplicateRows.length != 0) {
                String errorMessage = "Duplicate values found in rows ";
                // Joins the 1-based row numbers in the set's iteration order with commas and a
                // final "and". Example: three numbers 2, 5, 7 become "2, 5 and 7", and two become
                // "2 and 5".
                for (int i = 0; i < duplicateRows.length; i++) {
                    errorMessage += duplicateRows[i].toString();
                    if (i < duplicateRows.length - 2) {
                        errorMessage += ", ";
                    } else if (i == duplicateRows.length - 2) {
                        errorMessage += " and ";
                    }
                }
                errorLabel.setText(errorMessage);
                return false;
            }
        }
        return true;
    }

    private String generateFileName(BpmRow row) {
        // Example: 120 BPM, 4/4, 8 bars gives "120bpm_4-4_8bars.wav".
        return row.getBpm() + "bpm_" + row.getBeatsPerBar() + "-4_" + row.getBars() + "bars.wav";
    }

    private void generateWav() {
        Stage primaryStage = (Stage) errorLabel.getScene().getWindow();
        // In single-file mode the dialog is pre-filled with the first row's name, but the task
        // receives every row.
        if (singleFile) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Sync file");
            fileChooser.setInitialFileName(generateFileName(gridPaneRows.get(0)));
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("WAV Files", "*.wav");
            fileChooser.getExtensionFilters().add(extFilter);
            fileChooser.setSelectedExtensionFilter(extFilter);
            File file = fileChooser.showSaveDialog(primaryStage);
            if (file == null) return;

            genButton.setDisable(true);
            cancelButton.setVisible(true);
            generateWavTask = new WavFileGenerator(
                    gridPaneRows, sampleRate, bitRate, negDelayInMs, file, errorLabel, genButton, cancelButton
            );

            progressBar.progressProperty().bind(generateWavTask.progressProperty());
            // The window's close request cancels a running task.
            primaryStage.setOnCloseRequest(event -> {
                if (generateWavTask.isRunning()) {
                    generateWavTask.cancel();
                }
            });
            // Succeeded handlers run on the JavaFX thread, so the label can be updated directly.
            generateWavTask.setOnSucceeded(event -> errorLabel.setText(
                    "File " + ((WavFileGenerator) generateWavTask).getFileName() + " generated successfully"
            ));
            new Thread(generateWavTask).start();
        } else {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("Select directory");
            File directory = dirChooser.showDialog(primaryStage);
            if (directory == null) return;
            generateNextWavFile(0, directory);
        }
    }

    /**
     * Writes row `currentIndex` into `directory` under its generated name, then recurses from the
     * succeeded handler. Once the index reaches the list size it reports the count, e.g. 3 after
     * rows 0 to 2.
     */
    private void generateNextWavFile(int currentIndex, File directory) {
        if (currentIndex >= gridPaneRows.size()) {
            errorLabel.setText(currentIndex + " files generated successfully");
            return;
        }
        BpmRow curRow = gridPaneRows.get(currentIndex);
        File file = new File(directory, generateFileName(curRow));

        genButton.setDisable(true);
        cancelButton.setVisible(true);
        generateWavTask = new WavFileGenerator(
                Collections.singletonList(curRow), sampleRate, bitRate, negDelayInMs, file, errorLabel, genButton, cancelButton
        );

        progressBar.progressProperty().bind(generateWavTask.progressProperty());
        Stage primaryStage = (Stage) errorLabel.getScene().getWindow();
        primaryStage.setOnCloseRequest(event -> {
            if (generateWavTask.isRunning()) {
                generateWavTask.cancel();
            }
        });
        // The next file starts only after this one succeeds, so a failure or a cancel ends the
        // chain.
        generateWavTask.setOnSucceeded(event -> generateNextWavFile(currentIndex + 1, directory));
        new Thread(generateWavTask).start();
    }

    public void handleSingleFileButtonClick(ActionEvent actionEvent) {
        singleFile = true;
        errorLabel.setText("");
    }

    public void handleMultFileButtonClick(ActionEvent actionEvent) {
        singleFile = false;
        // Files are written straight to generated names inside the chosen directory.
        errorLabel.setText("Please note that files will be overwritten without warning");
    }

    /**
     * Compares every pair once. The set keeps each 1-based row number only once even when a row
     * matches several others. Example: rows 1, 3 and 4 equal gives {1, 3, 4}.
     */
    private Set<Integer> checkDuplicateRows() {
        Set<Integer> duplicateRows = new HashSet<>();
        for (int i = 0; i < gridPaneRows.size(); i++) {
            BpmRow row1 = gridPaneRows.get(i);
            for (int j = i + 1; j < gridPaneRows.size(); j++) {
                BpmRow row2 = gridPaneRows.get(j);
                if (areRowsEqual(row1, row2)) {
                    duplicateRows.add(i + 1); // Row numbering starts from 1
                    duplicateRows.add(j + 1);
                }
            }
        }
        return duplicateRows;
    }

    /**
     * Compares parsed values, not text, so "120" and "0120" count as equal.
     */
    private boolean areRowsEqual(BpmRow row1, BpmRow row2) {
        return row1.getBpm() == row2.getBpm() &&
                row1.getBeatsPerBar() == row2.getBeatsPerBar() &&
                row1.getBars() == row2.getBars();
    }
}
