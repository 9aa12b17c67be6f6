/*
 * Spinner adapter for check-in status filters that shows a label, a coloured flag and a ticket
 * count in each row. Row text comes from two resource string arrays read at the same position, so
 * both arrays must line up with the adapter's data. The first array's entry picks the flag colour
 * and count. setCounts stores the four counts and setSelectedPosition the highlighted row, each
 * followed by a redraw. The dropdown shows full rows, while getView trims the same row for the
 * closed spinner.
 */
package com.lanvator.EventCheckins;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

class StatusFilterAdapter extends ArrayAdapter
{
    private Context context;
    private int selectedPosition = 0;
    /**
     * Counts for the green, red, amber and blue-grey rows, in that order; the All tickets row
     * shows their sum.
     */
    private int firstCount;
    private int secondCount;
    private int thirdCount;
    private int fourthCount;

    StatusFilterAdapter(Context context, int rowLayout, String[] data)
    {
        super(context, rowLayout, data);
        this.context = context;
    }

    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    void setCounts(int first, int second, int third, int fourth)
    {
        firstCount = first;
        secondCount = second;
        thirdCount = third;
        fourthCount = fourth;

        notifyDataSetChanged();
    }

    private View createView(int position, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;

        if (inflater != null)
        {
            view = inflater.inflate(R.layout.item_ticket_status_filter, parent, false);

            ImageView vImage = view.findViewById(R.id.imgFlag);
            TextView vStatusText = view.findViewById(R.id.txtStatus);
            TextView vCountText = view.findViewById(R.id.txtCount);

            // item, from the keys array, chooses the branch below, while key, from the values
            // array, is the text shown.
            String item = context.getResources().getStringArray(R.array.filter_checkin_status_keys)[position];
            String key = context.getResources().getStringArray(R.array.filter_checkin_status_values)[position];
            vStatusText.setText(key);

            // Only this row hides its flag, and it uses INVISIBLE so the slot keeps its space in
            // the dropdown. With counts 5, 3, 1 and 2, the row shows (11).
            if (item.equals("All tickets"))
            {
                key = context.getResources().getString(R.string.filter_all_tickets);
                vStatusText.setText(key);

                vImage.setVisibility(View.INVISIBLE);
                vCountText.setText("(" + (firstCount + secondCount + thirdCount + fourthCount) + ")");
            }
            else if (item.equals(context.getResources().getString(R.string.filter_checked_in)))
            {
                vImage.setVisibility(View.VISIBLE);
                vImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green)));
                vCountText.setText("(" + firstCount + ")");
            }
            else if (item.equals(context.getResources().getString(R.string.filter_not_checked_in)))
            {
                vImage.setVisibility(View.VISIBLE);
                vImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red)));
                vCountText.setText("(" + secondCount + ")");
            }
            else if (item.equals(context.getResources().getString(R.string.filter_hidden)))
            {
                vImage.setVisibility(View.VISIBLE);
                vImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.amber)));
                vCountText.setText("(" + thirdCount + ")");
            }
            else if (item.equals(context.getResources().getString(R.string.filter_refunded)))
            {
                vImage.setVisibility(View.VISIBLE);
                vImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue_grey)));
                vCountText.setText("(" + fourthCount + ")");
            }

            // A row that matches none of the branches keeps its flag and count as inflated; the
            // highlight is applied either way.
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

    /**
     * The chosen label, in the spinner's narrow half of the screen. With a 4 dp side padding in
     * place of the row's 12 dp, and without the empty flag slot and the count, its words fit whole.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = createView(position, parent);

        if (view != null)
        {
            // Converts 4 dp to pixels, so at a density of 2.0 the padding is 8 px; the end padding
            // is set to 0.
            int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
            view.setPaddingRelative(padding, view.getPaddingTop(), 0, view.getPaddingBottom());
            View vImage = view.findViewById(R.id.imgFlag);
            // Only the All tickets row has an INVISIBLE flag, so only that row collapses it to
            // GONE; the other rows keep their coloured flag.
            if (vImage.getVisibility() == View.INVISIBLE)
            {
                vImage.setVisibility(View.GONE);
            }
            view.findViewById(R.id.txtCount).setVisibility(View.GONE);
        }

        return view;
    }
}
