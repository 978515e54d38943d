package welderio;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Shows element index of a row array. A row shorter than the columns shows an empty cell.
 */
public class ArrayValueFactory<T> implements Callback<TableColumn.CellDataFeatures<T, Object>, ObservableValue<Object>> {

    private final int index;

    public ArrayValueFactory(int index) {
        this.index = index;
    }

    @Override
    public ObservableValue<Object> call(TableColumn.CellDataFeatures<T, Object> features) {
        Object[] row = (Object[]) features.getValue();
        return new ReadOnlyObjectWrapper<>(index < row.length ? row[index] : null);
    }
}
