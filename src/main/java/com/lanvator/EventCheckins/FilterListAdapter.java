/*
 * Spinner adapter for a list of filter names. It inflates a new row for both the closed spinner
 * and its dropdown, shows the localized All label in place of the literal All, and highlights the
 * selected position. setSelectedPosition stores the choice and triggers a redraw so the highlight
 * moves.
 */
package com.lanvator.EventCheckins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

class FilterListAdapter extends ArrayAdapter
{
    private Context context;
    private String[] items;
    /**
     * Starts at 0, so the first item is highlighted until a selection is set.
     */
    private int selectedPosition = 0;

    FilterListAdapter(Context context, int rowLayout, String[] data)
    {
        super(context, rowLayout, data);
        this.context = context;
        this.items = data;
    }

    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * convertView is never reused, so each call inflates a new row; if no inflater is available,
     * the result is null.
     */
    private View createView(int position, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;

        if (inflater != null)
        {
            view = inflater.inflate(R.layout.item_ticket_check_in_filter_dropdown, parent, false);
            TextView vText = view.findViewById(R.id.txtTitle);
            String item = items[position];

            // Only the exact string All is replaced; every other item is shown as given.
            item = item.equals("All") ? context.getResources().getString(R.string.filter_all) : item;
            vText.setText(item);
            if (position == selectedPosition)
            {
                int selectedColor = ContextCompat.getColor(context, R.color.selected_background);
                view.setBackgroundColor(selectedColor);
            }
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return createView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return createView(position, parent);
    }
}
