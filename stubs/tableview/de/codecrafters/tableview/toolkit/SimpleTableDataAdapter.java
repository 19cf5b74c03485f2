/* Stand-in for the TableView library's rows of plain texts (see de.codecrafters.tableview.TableView). */
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Unlike the library's adapter, it has no text colour, size or padding settings.
 */
public class SimpleTableDataAdapter extends ArrayAdapter<String[]> {

    public SimpleTableDataAdapter(Context context, String[][] data) {
        super(context, 0, data);
    }
}
