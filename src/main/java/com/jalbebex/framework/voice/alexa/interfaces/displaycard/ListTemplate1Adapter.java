/*
 * ArrayAdapter that turns list-card rows into two-column row views. Each row's left text is shown
 * as given, while its right text is lowercased, trimmed and capitalised. Row views are recycled
 * through a ViewHolderItem tag, so findViewById runs only when a new view is inflated.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.data.DisplayCard;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ListTemplate1Adapter extends ArrayAdapter {
    private ArrayList<DisplayCard.CardListItem> cardListItems = null;
    private Context context;

    public ListTemplate1Adapter(Context context, ArrayList<DisplayCard.CardListItem> cardListItems) {
        super(context, R.layout.display_card_list_item, cardListItems);
        this.context = context;
        this.cardListItems = cardListItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        View view = convertView;
        // A recycled view carries the holder attached below, so the two view lookups are skipped.
        if (view != null) {
            viewHolder = (ViewHolderItem) view.getTag();
        } else {
            // The string is the value of Context.LAYOUT_INFLATER_SERVICE.
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
            view = inflater.inflate(R.layout.display_card_list_item, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.leftTextField = (TextView) view.findViewById(R.id.leftTextField);
            viewHolder.rightTextField = (TextView) view.findViewById(R.id.rightTextField);
            view.setTag(viewHolder);
        }
        viewHolder.leftTextField.setText(this.cardListItems.get(position).getLeftTextField());
        // For example, "  SUNNY DAY " becomes "Sunny day": toLowerCase gives "  sunny day ", trim
        // drops the outer spaces, and capitalize upper-cases only the first letter.
        viewHolder.rightTextField.setText(StringUtils.capitalize(this.cardListItems.get(position).getRightTextField().toLowerCase().trim()));
        return view;
    }

    /**
     * Caches the two text views of one row, so rebinding a recycled row avoids repeated view
     * lookups.
     */
    static class ViewHolderItem {
        TextView leftTextField;
        TextView rightTextField;

        ViewHolderItem() {
        }
    }
}
