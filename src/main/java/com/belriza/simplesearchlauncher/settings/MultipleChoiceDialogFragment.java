/*
 * Shows a single-choice list dialog of string-resource items with radio buttons and reports the
 * chosen item's id back to its parent fragment. newInstance flattens the items into parallel
 * integer lists in the argument Bundle. onCreateDialog rebuilds them and fills a ListView through
 * an inner adapter. On a tap it dismisses the dialog and calls the parent fragment's
 * onActivityResult with the target request code and an Intent carrying the id, so the dialog has
 * to be shown as a child of the fragment that handles the result.
 */
package com.belriza.simplesearchlauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

public class MultipleChoiceDialogFragment extends DialogFragment {

    /**
     * The items are split into three index-aligned lists because a Bundle holds integer lists but
     * not ListItem objects; selectedIndex is a list position, not an item id, and it decides which
     * radio button starts checked.
     */
    public static MultipleChoiceDialogFragment newInstance(int titleResId,
                                                           int selectedIndex,
                                                           List<ListItem> listItems){

        MultipleChoiceDialogFragment fragment = new MultipleChoiceDialogFragment();
        Bundle bundle = new Bundle();
        ArrayList<Integer> ids = new ArrayList<>(listItems.size());
        ArrayList<Integer> labelResIds = new ArrayList<>(listItems.size());
        ArrayList<Integer> subLabelResIds = new ArrayList<>(listItems.size());
        for (ListItem listItem : listItems) {
            ids.add(listItem.id);
            labelResIds.add(listItem.labelResId);
            subLabelResIds.add(listItem.subLabelResId);
        }

        bundle.putInt("TITLE", titleResId);
        bundle.putInt("SELECTED",selectedIndex);
        bundle.putIntegerArrayList("IDS", ids);
        bundle.putIntegerArrayList("LABELS", labelResIds);
        bundle.putIntegerArrayList("SUB_LABELS", subLabelResIds);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Position of the pre-checked row, or -1 when the argument is missing.
     */
    private int mSelectedIndex;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, null);

        mSelectedIndex = getArguments().getInt("SELECTED", -1);


        ArrayList<Integer> ids = getArguments().getIntegerArrayList("IDS");
        ArrayList<Integer> labelResIds = getArguments().getIntegerArrayList("LABELS");
        ArrayList<Integer> subLabelResIds = getArguments().getIntegerArrayList("SUB_LABELS");

        ArrayList<ListItem> values = new ArrayList<>();

        // Items are rebuilt by index, and positions past the end of the label list are skipped, so
        // only as many items appear as both lists cover.
        if (ids != null && labelResIds != null) {
            for (int i = 0; i < ids.size() ; i++) {
                if (i < labelResIds.size()) {
                    values.add(new ListItem(ids.get(i), labelResIds.get(i), subLabelResIds.get(i)));
                }
            }
        }

        ListAdapter adapter = new ListAdapter(getActivity(), values);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The id argument comes from ListAdapter.getItemId, so it is the ListItem id, sent
                // as a long extra.
                intent.putExtra("ID", id);
                MultipleChoiceDialogFragment.this.dismiss();
                // getTargetRequestCode returns the code given to setTargetFragment, or 0 when none
                // was set.
                Fragment f = MultipleChoiceDialogFragment.this.getParentFragment();
                f.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
        });
        // Cancel and back only close the dialog, and the parent gets no callback in that case.
        builder.setTitle(getArguments().getInt("TITLE")).setView(view).setCancelable(true)
                .setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();

    }

    /**
     * Layout resource 0 goes to the superclass because getView inflates its own row layout.
     */
    private class ListAdapter extends ArrayAdapter<ListItem> {

        ListAdapter(Context context, List<ListItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A recycled row is reused when one is offered; a new row is inflated only when it is
            // not.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                rowView = inflater.inflate(R.layout.dialog_radiobutton_item, parent, false);
            }

            ListItem listItem = getItem(position);
            int labelResId = listItem.labelResId;
            TextView labelView = (TextView) rowView.findViewById(com.alronia.jigsaw.R.id.line1);
            labelView.setText(labelResId);

            //show sublabel only if it is set
            if (listItem.subLabelResId != 0) {
                TextView subLabelView = (TextView) rowView.findViewById(R.id.line2);
                subLabelView.setText(listItem.subLabelResId);
                subLabelView.setVisibility(View.VISIBLE);
            } else {
                // The sub label is hidden explicitly because a recycled row may still show the
                // previous item's sub label.
                rowView.findViewById(R.id.line2).setVisibility(View.GONE);
            }

            RadioButton radioButton = (RadioButton) rowView.findViewById(R.id.radio_button);
            // The checked state is set again on every bind, so a recycled row never keeps an old
            // state; it does not follow taps, since a tap closes the dialog at once.
            radioButton.setChecked(position == mSelectedIndex);

            return rowView;
        }

        /**
         * Returning the item's own id makes onItemClick receive it as its id argument.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }
    }

    /**
     * Holds one row; a subLabelResId of 0 means the row has no sub label. The fields and
     * constructor are package-private, so items are built inside this package.
     */
    public static class ListItem {
        int id;
        int labelResId;
        int subLabelResId;

        ListItem(int id, int labelResId, int subLabelResId) {
            this.id = id;
            this.labelResId = labelResId;
            this.subLabelResId = subLabelResId;
        }
    }
}
