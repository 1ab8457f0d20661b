/*
 * Represents one editable grid row: a BPM text field, a signature combo box from 1/4 to 16/4, a
 * bars field, and "+" and "-" buttons that send both clicks and key presses to the owning `App`'s
 * `addRow` and `removeRow`. `App` places the controls from `getNodeArray` and finds the clicked
 * row with `findRowIndex`. Values are parsed from the controls on every call, and unparsable
 * numbers read as 0, which `checkFieldsAndReturnError` rejects.
 */
package com.milara.midrosyncfilegenerator;

import java.util.List;

import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class BpmRow {
    private final TextField bpmField;
    private final ComboBox<String> signatureField;
    private final TextField barsField;
    private final Button addButton;
    private final Button removeButton;
    private final App appInstance;

    /**
     * Builds new controls that start from the source row's current text and signature, tied to the
     * same `App`.
     */
    public BpmRow(BpmRow copy) {
        this(copy.appInstance, copy.bpmField.getText(), copy.signatureField.getValue(), copy.barsField.getText());
    }

    public BpmRow(App appInstance) {
        this(appInstance, "120", "4/4", "8");
    }

    public BpmRow(App appInstance, String bpmVal, String signatureVal, String barsVal) {
        this.appInstance = appInstance;

        bpmField = new TextField(bpmVal);
        bpmField.setAlignment(Pos.CENTER_RIGHT);

        signatureField = new ComboBox<>();
        signatureField.getItems().addAll("1/4", "2/4", "3/4", "4/4", "5/4", "6/4", "7/4", "8/4", "9/4", "10/4", "11/4", "12/4", "13/4", "14/4", "15/4", "16/4");
        signatureField.setValue(signatureVal);
        signatureField.setVisibleRowCount(6);

        barsField = new TextField(barsVal);
        barsField.setAlignment(Pos.CENTER_RIGHT);

        addButton = new Button("+");
        // Clicks and key presses share one handler, and `App` filters out keys other than Enter.
        addButton.setOnAction(appInstance::addRow);
        addButton.setOnKeyPressed(appInstance::addRow);

        removeButton = new Button("-");
        removeButton.setOnAction(appInstance::removeRow);
        removeButton.setOnKeyPressed(appInstance::removeRow);
    }

    public void removeButtonSetDisable(boolean dis) {
        removeButton.setDisable(dis);
    }

    /**
     * Matches the event source by identity against each row's buttons. Returns -1 when no row owns
     * it.
     */
    public static int findRowIndex(List<BpmRow> rows, Event e) {
        Object o = e.getSource();
        for (int i = 0; i < rows.size(); i++) {
            BpmRow r = rows.get(i);
            if (r.addButton == o || r.removeButton == o) return i;
        }
        return -1;
    }

    /**
     * The order matches grid columns 0 to 4. The array is new on each call but holds the same
     * nodes, so `removeAll` on the grid finds them.
     */
    public Node[] getNodeArray() {
        Node[] ret = new Node[5];
        ret[0] = bpmField;
        ret[1] = signatureField;
        ret[2] = barsField;
        ret[3] = addButton;
        ret[4] = removeButton;
        return ret;
    }

    public int getBpm() {
        int bpm;
        try {
            bpm = Integer.parseInt(bpmField.getText());
        } catch (NumberFormatException e) {
            bpm = 0;
        }
        return bpm;
    }

    public int getBeatsPerBar() {
        String sig = signatureField.getValue();
        // Takes the number before the slash, e.g. "12/4" gives 12.
        return Integer.parseInt(sig.substring(0, sig.indexOf('/')));
    }

    public int getBars() {
        int bars;
        try {
            bars = Integer.parseInt(barsField.getText());
        } catch (NumberFormatException e) {
            bars = 0;
        }
        return bars;
    }

    /**
     * A BPM of 0 also covers text that does not parse. The BPM must lie within 30 to 400 and the
     * bar count must be positive; the first failure is returned.
     */
    public String checkFieldsAndReturnError() {
        int bpm = getBpm();
        if (bpm == 0) {
            return "Please enter valid BPMs";
        } else if (bpm < 30 || bpm > 400) {
            return "All BPMs should be between 30 and 400";
        }
        if (getBars() <= 0) {
            return "Please enter valid amounts of bars";
        }
        return null;
    }

    public double getRowLengthInSeconds() {
        // Computes beats times bars times 60 divided by BPM. Example: 4 × 8 × 60 / 120 = 16.0 s. A
        // BPM of 0 would give infinity, so `App` calls this only after the row's checks pass.
        return getBeatsPerBar() * getBars() * 60.0 / getBpm();
    }
}
