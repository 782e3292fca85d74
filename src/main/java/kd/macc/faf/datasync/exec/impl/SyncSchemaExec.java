/*
 * Base executor that pulls input batches from a schema once, in the constructor, then hands them
 * out in chunks. Each exec(session) call takes up to batchSize batches from pos, flattens them
 * into one Input array and passes it to the subclass's exec. outDB stamps rows with a creation
 * time and writes them to the fias database using the schema's output SQL.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.exec.Exec;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;

public abstract class SyncSchemaExec<T extends DataSyncSchema<? extends DataSource>> implements Exec<JobSession, DataSetX> {
    /**
     * Counts batches (inner lists), not individual inputs.
     */
    protected static final int batchSize = 1000;
    protected final T schema;
    protected final DataSyncParams params;
    protected List<List<Input>> inputs;
    /**
     * Index of the next batch to take; it only grows.
     */
    protected int pos = 0;

    public SyncSchemaExec(T schema, DataSyncParams params) {
        this.schema = schema;
        this.params = params;
        this.inputs = schema.getInputs(params);
    }

    public T getSchema() {
        return schema;
    }


    @Override
    public boolean hasNext() {
        return inputs != null && pos < inputs.size();
    }

    @Override
    public DataSetX exec(JobSession session) {

        if (inputs == null || inputs.isEmpty()) {
            return null;
        }
        // With 2500 batches, successive calls take batches 0–999, 1000–1999 and 2000–2499. pos
        // then reaches 3000 and hasNext turns false.
        Input[] collect = inputs.stream().skip(pos).limit(batchSize).flatMap(Collection::stream).toArray(Input[]::new);
        pos = pos + batchSize;
        // Batches that exist but are all empty also yield null.
        if (collect.length == 0) {
            return null;
        }

        return exec(session, collect);
    }

    protected abstract DataSetX exec(JobSession session, Input[] inputs);

    protected void outDB(DataSetX dsxOut) {
        Date date = new Date();
        // Every row in one write gets the same time value, and createstamp holds its milliseconds.
        DataSetX out = dsxOut.addFields(new Field[]{
                        new Field("createtime", DataType.TimestampType),
                        new Field("createstamp", DataType.LongType)
                }
                , new Object[]{
                        date,
                        date.getTime()
                });
        // The SQL is built from the stamped row meta, so it includes createtime and createstamp.
        String sql = getSchema().buildOutSQL(out.getRowMeta());
        out.output(new XDbOutput("fias", sql, out.getRowMeta()));
    }
}
