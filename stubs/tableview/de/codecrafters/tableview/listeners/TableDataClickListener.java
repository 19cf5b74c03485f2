/* Stand-in for the TableView library's click listener (see de.codecrafters.tableview.TableView). */
package de.codecrafters.tableview.listeners;

public interface TableDataClickListener<T> {
    void onDataClicked(int rowIndex, T clickedData);
}
