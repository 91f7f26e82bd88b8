/*
 * Lists events in ArrayAdapter's built-in one-line row, whose text is each event's toString, which
 * is its name.
 */
package com.cyvira.notifier;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows each event's name in a row of the list.
 */
public class EventAdapter extends ArrayAdapter<CatalogEvent> {

    public EventAdapter(Context context, ArrayList<CatalogEvent> events) {
        super(context, android.R.layout.simple_list_item_1, events);
    }
}
