/*
 * Replacement for com.satsuware.usefulviews.LabelledSpinner (com.satsuware.lib:usefulviews is not
 * served here): a small working view, a label above a Spinner, with the members this app calls.
 */
package com.satsuware.usefulviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Stacks a text label above a Spinner in a vertical layout, listens to the Spinner's selections
 * itself, and passes each selection, or the loss of one, to the single OnItemChosenListener set,
 * with this view as first argument.
 */
public class LabelledSpinner extends LinearLayout implements AdapterView.OnItemSelectedListener {

    public interface OnItemChosenListener {

        void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id);

        void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView);
    }

    private final TextView label;
    private final Spinner spinner;
    private OnItemChosenListener onItemChosenListener;

    public LabelledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        spinner = new Spinner(context);
        spinner.setOnItemSelectedListener(this);
        addView(label);
        addView(spinner);
    }

    public void setItemsArray(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public void setLabelText(CharSequence text) {
        label.setText(text);
    }

    /** Colours the label with a colour resource. */
    public void setColor(int colorRes) {
        label.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setOnItemChosenListener(OnItemChosenListener onItemChosenListener) {
        this.onItemChosenListener = onItemChosenListener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (onItemChosenListener != null) {
            onItemChosenListener.onItemChosen(this, parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (onItemChosenListener != null) {
            onItemChosenListener.onNothingChosen(this, parent);
        }
    }
}
