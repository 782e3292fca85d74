// Stand-in for the host platform's ORM input: an entity's field paths and filters, read through the ORM stand-in.
package kd.bos.algo.input;

import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {
    private final String entity;
    private final String fields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entity, String fields, QFilter[] filters) {
        this.entity = entity;
        this.fields = fields;
        this.filters = filters;
    }

    @Override
    public RowMeta getRowMeta() {
        return OrmStore.rowMeta(entity, fields);
    }

    @Override
    public List<Object[]> read() {
        return OrmStore.query(entity, fields, filters, null, 0).rows;
    }
}
