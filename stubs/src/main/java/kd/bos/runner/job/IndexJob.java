// Stand-in for the host platform's index forms: builds an index (entity=..., measure=a[,b], aggregate=SUM[,..],
// group=f1,f2, optional compare=yoy[,pop] on period=period, formula=... over the aggregates named by their
// measures, name=... of the formula), calculates it, outputs the rows to a collecting output and prints them.
package kd.bos.runner.job;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.exception.KDBizException;
import kd.bos.runner.Runner;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.impl.FAFIndexAlgoxCalculateServiceImpl;

public class IndexJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) {
        String[] measures = args.get("measure").split(",");
        String[] aggregates = args.getOrDefault("aggregate", "SUM").split(",");
        String group = args.getOrDefault("group", "");
        String[] grouper = group.isEmpty() ? new String[0] : group.split(",");
        FAFIndex[] parts = new FAFIndex[measures.length];
        for (int i = 0; i < measures.length; i++) {
            parts[i] = FAFIndex.aggregate(measures[i], args.get("entity"), aggregates[Math.min(i, aggregates.length - 1)], measures[i], grouper);
        }
        FAFIndex index = args.containsKey("formula") ? FAFIndex.formula(args.getOrDefault("name", "formula"), args.get("formula"), parts) : parts[0];
        System.out.println("== index " + args);
        FAFIndexAlgoxCalculateServiceImpl service = new FAFIndexAlgoxCalculateServiceImpl();
        DataSetX result;
        try {
            for (String code : args.getOrDefault("compare", "").split(",")) {
                if (!code.isEmpty()) {
                    index.addComparison(code, args.getOrDefault("period", "period"));
                }
            }
            result = service.removeLinkRow(service.calculate(index));
        } catch (KDBizException e) {
            System.out.println("error: " + e.getMessage());
            return;
        }
        List<String> lines = new ArrayList<>();
        RowMeta meta = result.getRowMeta();
        result.output(new CustomizedOutput() {
            @Override
            public RowMeta getRowMeta() {
                return meta;
            }

            @Override
            public boolean isSingleParallel() {
                return true;
            }

            @Override
            public void open() {
            }

            @Override
            public void write(Object[] row) {
                List<String> values = new ArrayList<>();
                for (Object value : row) {
                    values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
                }
                lines.add(String.join(" | ", values));
            }

            @Override
            public void close() {
            }
        });
        service.getSession().commit();
        lines.sort(null);
        System.out.println(String.join(" | ", meta.getFieldNames()));
        lines.forEach(System.out::println);
    }
}
