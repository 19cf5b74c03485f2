/*
 * Stand-in for the TableView library (de.codecrafters.tableview), which no registry serves here.
 * Only what the app calls: a header row and one row per data row, each column as wide as the
 * column model says in dp; a tap on a row hands its index and data to the click listeners.
 */
package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.codecrafters.tableview.listeners.TableDataClickListener;
import de.codecrafters.tableview.model.TableColumnDpWidthModel;
import de.codecrafters.tableview.toolkit.SimpleTableDataAdapter;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import java.util.ArrayList;
import java.util.List;

public class TableView<T> extends LinearLayout {

    private final LinearLayout header;
    private final ListView rows;
    private final List<TableDataClickListener<T>> listeners = new ArrayList<>();
    private int columnCount;
    private TableColumnDpWidthModel columnModel;
    private SimpleTableDataAdapter data;

    public TableView(Context context, AttributeSet attributes) {
        super(context, attributes);
        // Reads no XML attributes, unlike the library's TableView, which can take its column count
        // and header colour from the layout; here setColumnCount must be called in code before
        // setHeaderAdapter and setDataAdapter, since a count of 0 builds no cells.
        setOrientation(VERTICAL);
        header = new LinearLayout(context);
        rows = new ListView(context);
        addView(header);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rows.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (TableDataClickListener<T> listener : listeners) {
                    listener.onDataClicked(position, (T) data.getItem(position));
                }
            }
        });
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setHeaderBackgroundColor(int color) {
        header.setBackgroundColor(color);
    }

    public void setColumnModel(TableColumnDpWidthModel columnModel) {
        this.columnModel = columnModel;
    }

    public void setHeaderAdapter(SimpleTableHeaderAdapter adapter) {
        header.removeAllViews();
        for (int column = 0; column < columnCount; column++) {
            header.addView(cell(adapter.getItem(column), column));
        }
    }

    public void setDataAdapter(SimpleTableDataAdapter adapter) {
        data = adapter;
        rows.setAdapter(new BaseAdapter() {
            public int getCount() { return data.getCount(); }
            public Object getItem(int position) { return data.getItem(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(getContext());
                for (int column = 0; column < columnCount; column++) {
                    row.addView(cell(data.getItem(position)[column], column));
                }
                return row;
            }
        });
    }

    public void addDataClickListener(TableDataClickListener<T> listener) {
        listeners.add(listener);
    }

    private TextView cell(String text, int column) {
        TextView cell = new TextView(getContext());
        cell.setText(text == null ? "" : text);
        cell.setPadding(8, 8, 8, 8);
        cell.setLayoutParams(new LayoutParams(columnModel == null ? LayoutParams.WRAP_CONTENT : columnModel.getColumnWidth(column), LayoutParams.WRAP_CONTENT));
        return cell;
    }
}
