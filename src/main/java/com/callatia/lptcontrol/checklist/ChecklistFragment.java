/*
 * Shows a fixed list of eight checkboxes, each paired with a text label, and recolors a label
 * whenever its checkbox toggles: checked gives the primary text color, unchecked the accent color.
 * Everything is wired in onCreateView, and the fragment keeps no fields, so state lives only in
 * the views and the locals the listeners capture.
 */
package com.callatia.lptcontrol.checklist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.callatia.lptcontrol.R;

public class ChecklistFragment extends Fragment {

    // Builds the checklist view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_checklist, container, false);

        // Set the checkbox elements
        CheckBox cb1 = (CheckBox) rootView.findViewById(R.id.checklist_cb1);
        CheckBox cb2 = (CheckBox) rootView.findViewById(R.id.checklist_cb2);
        CheckBox cb3 = (CheckBox) rootView.findViewById(R.id.checklist_cb3);
        CheckBox cb4 = (CheckBox) rootView.findViewById(R.id.checklist_cb4);
        CheckBox cb5 = (CheckBox) rootView.findViewById(R.id.checklist_cb5);
        CheckBox cb6 = (CheckBox) rootView.findViewById(R.id.checklist_cb6);
        CheckBox cb7 = (CheckBox) rootView.findViewById(R.id.checklist_cb7);
        CheckBox cb8 = (CheckBox) rootView.findViewById(R.id.checklist_cb8);

        // Set the text elements
        final TextView t1 = (TextView) rootView.findViewById(R.id.checklist_t1);
        // The labels are final so the anonymous listeners below can capture them; label tN belongs
        // to checkbox cbN by number, and a mismatched id would recolor the wrong row.
        final TextView t2 = (TextView) rootView.findViewById(R.id.checklist_t2);
        final TextView t3 = (TextView) rootView.findViewById(R.id.checklist_t3);
        final TextView t4 = (TextView) rootView.findViewById(R.id.checklist_t4);
        final TextView t5 = (TextView) rootView.findViewById(R.id.checklist_t5);
        final TextView t6 = (TextView) rootView.findViewById(R.id.checklist_t6);
        final TextView t7 = (TextView) rootView.findViewById(R.id.checklist_t7);
        final TextView t8 = (TextView) rootView.findViewById(R.id.checklist_t8);

        // Get the colors
        final int color_primary = getResources().getColor(R.color.textColorPrimary);
        // Both colors are resolved once here and captured by all eight listeners rather than
        // looked up on each toggle.
        final int color_accent = getResources().getColor(R.color.colorAccent);

        // Set the checked-change handlers
        cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Listeners fire only when the state changes, so the colors shown before the first
            // toggle come from the layout, not from this code. For example, ticking cb1 sets t1 to
            // color_primary, and unticking it sets t1 back to color_accent.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { t1.setTextColor(isChecked ? color_primary : color_accent); }
        });
        cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { t2.setTextColor(isChecked ? color_primary : color_accent); }
        });
        cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { t3.setTextColor(isChecked ? color_primary : color_accent); }
        });
        cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { t4.setTextColor(isChecked ? color_primary : color_accent); }
        });
        cb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { t5.setTextColor(isChecked ? color_primary : color_accent); }
        });
        cb6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { t6.setTextColor(isChecked ? color_primary : color_accent); }
        });
        cb7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { t7.setTextColor(isChecked ? color_primary : color_accent); }
        });
        // Adding a ninth row would need its own checkbox, label lookup and listener of this same
        // form.
        cb8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { t8.setTextColor(isChecked ? color_primary : color_accent); }
        });

        // The listeners are set before the framework restores saved view state, so a checkbox
        // restored as checked also runs its listener and recolors its label.
        return rootView;
    }

}
