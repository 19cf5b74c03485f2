/* Stand-in for the TableView library's column widths in dp (see de.codecrafters.tableview.TableView). */
package de.codecrafters.tableview.model;

import android.content.Context;

import java.util.Arrays;

public class TableColumnDpWidthModel {

    private final float density;
    private final int[] widthsDp;

    public TableColumnDpWidthModel(Context context, int columnCount, int defaultColumnWidthDp) {
        density = context.getResources().getDisplayMetrics().density;
        widthsDp = new int[columnCount];
        Arrays.fill(widthsDp, defaultColumnWidthDp);
    }

    public void setColumnWidth(int columnIndex, int widthDp) {
        widthsDp[columnIndex] = widthDp;
    }

    /** Width in pixels. */
    public int getColumnWidth(int columnIndex) {
        return Math.round(widthsDp[columnIndex] * density);
    }
}
