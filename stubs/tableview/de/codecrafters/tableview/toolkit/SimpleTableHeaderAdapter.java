/* Stand-in for the TableView library's header of plain texts (see de.codecrafters.tableview.TableView). */
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.widget.ArrayAdapter;

public class SimpleTableHeaderAdapter extends ArrayAdapter<String> {

    public SimpleTableHeaderAdapter(Context context, String... headers) {
        super(context, 0, headers);
    }
}
