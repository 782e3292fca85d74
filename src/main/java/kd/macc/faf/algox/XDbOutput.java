/*
 * Buffers rows from an AlgoX output as parameter arrays for one SQL statement and runs them in
 * batches on the given database route. open must run before write. write executes each full batch,
 * and close flushes the remainder and leaves the buffer empty.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class XDbOutput implements CustomizedOutput {
	private static final long serialVersionUID = 1553432677433L;
	private RowMeta rowMeta;

	private String sql;
	private String routeKey;

	private ArrayList<Object[]> batchData = null;

	private int batchSize = 5000;

	private int count;

	public XDbOutput(final String routeKey, final String sql, final RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		this.sql = sql;
		this.routeKey = routeKey;
	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

	@Override
	public boolean isSingleParallel() {
		return false;
	}

	@Override
	public void open() {
		this.batchData = new ArrayList<>();
	}

	@Override
	public void write(final Object[] row) {
		this.count++;
		this.batchData.add(row);

		// With 12000 rows, a batch of 5000 runs here twice and close writes the last 2000.
		if (count == batchSize) {
			DB.executeBatch(DBRoute.of(this.routeKey), sql, batchData);
			count = 0;
			batchData.clear();
		}
	}

	@Override
	public void close() {
		if(this.count > 0) {
			DB.executeBatch(DBRoute.of(this.routeKey), sql, batchData);
			count = 0;
			batchData.clear();
		}
	}
}
