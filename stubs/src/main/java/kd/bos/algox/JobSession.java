// Stand-in for the host platform's AlgoX job: data sets built from its inputs form a plan that runs in memory
// when the job commits; each registered output is then opened, given the rows of its data set, and closed.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.Input;
import kd.bos.algo.Output;

public class JobSession {
    private final String name;
    private static final long SCHEDULING_MILLIS = 200;
    private final List<Object[]> outputs = new ArrayList<>();

    JobSession(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataSetX fromInput(Input... inputs) {
        return new DataSetX(this, inputs[0].getRowMeta(), memo -> {
            List<Object[]> rows = new ArrayList<>();
            for (Input input : inputs) {
                rows.addAll(input.read());
            }
            return rows;
        });
    }

    void addOutput(DataSetX dataSet, Output output) {
        outputs.add(new Object[] {dataSet, output});
    }

    /** Runs the plan: every output gets the rows of its data set. */
    public void commit() {
        Map<DataSetX, List<Object[]>> memo = new IdentityHashMap<>();
        for (Object[] entry : outputs) {
            List<Object[]> rows = ((DataSetX) entry[0]).rows(memo);
            CustomizedOutput output = (CustomizedOutput) entry[1];
            output.open();
            for (Object[] row : rows) {
                output.write(row.clone());
            }
            output.close();
        }
    }

    /**
     * Runs the plan on its own thread, then calls back. Like a scheduled job, it starts a moment after it is
     * submitted (SCHEDULING_MILLIS), once the submitter has gone on.
     */
    public String asyncCommit(int timeout, TimeUnit unit, AlgoXCallBack callBack) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(SCHEDULING_MILLIS);
                commit();
            } catch (Exception e) {
                callBack.onFailed(e);
                return;
            }
            callBack.onFinished();
        }, "algox-" + name);
        thread.start();
        return name + "-" + thread.getId();
    }
}
