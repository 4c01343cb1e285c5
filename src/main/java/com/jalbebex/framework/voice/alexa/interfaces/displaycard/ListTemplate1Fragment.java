/*
 * Fragment for a list card. onCreateView inflates body_list_template1, sets the title from the
 * main_title argument, reads the rows from the parcelable list_items argument, and hands them to a
 * ListTemplate1Adapter attached to the list view. The rows must be DisplayCard.CardListItem
 * objects because the adapter reads their text fields, and with a raw ArrayList the compiler does
 * not check this.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalbebex.framework.voice.R;

import java.util.ArrayList;

public class ListTemplate1Fragment extends Fragment {
    private ListView cardList;
    private ListTemplate1Adapter listTemplate1Adapter;
    private TextView listTemplateSubTitle;
    private TextView listTemplateTitle;
    private final String TAG = ListTemplate1Fragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(5894);
        View view = inflater.inflate(R.layout.body_list_template1, container, false);
        this.listTemplateTitle = (TextView) view.findViewById(R.id.list_template1_mainTitle);
        this.listTemplateSubTitle = (TextView) view.findViewById(R.id.list_template1_subTitle);
        this.cardList = (ListView) view.findViewById(R.id.renderListItem);
        this.listTemplateTitle.setText(getArguments().getString("main_title"));
        ArrayList cardItems = getArguments().getParcelableArrayList("list_items");
        // The activity is the adapter's context, which it uses to inflate row views, so the
        // fragment must be attached at this point.
        this.listTemplate1Adapter = new ListTemplate1Adapter(getActivity(), cardItems);
        this.cardList.setAdapter(this.listTemplate1Adapter);
        return view;
    }
}
