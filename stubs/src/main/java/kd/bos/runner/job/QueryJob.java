// Stand-in for the host platform's data query report form (faf_data_query): fills the report's filter from
// the arguments (modelId, type=summary|detail, orgs=id,..., periods=<period id> or start= end=yyyy-MM-dd,
// ids=detail id,...), queries through FAFDataQueryModelDTO and shapes the rows with the report functions.
package kd.bos.runner.job;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dataquery.dto.FAFDataQueryModelDTO;
import kd.macc.faf.dataquery.dto.ModelDynamicVO;
import kd.macc.faf.dataquery.func.FAFQingAnalysisEnumDimensionMapFunction;
import kd.macc.faf.dataquery.func.FAFReportDateTimeFormatFunction;
import kd.macc.faf.dataquery.func.FAFReportQueryDetailCalMeasureMapFunction;
import kd.macc.faf.enums.DataQueryTypeEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;

public class QueryJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) throws Exception {
        try {
            DataSet rows = query(args);
            System.out.println(String.join(" | ", rows.getRowMeta().getFieldNames()));
            for (Row row : rows) {
                System.out.println(Arrays.stream(((AbstractRow) row).values())
                    .map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v))
                    .collect(Collectors.joining(" | ")));
            }
        } catch (KDException e) {
            System.out.println("error: " + e.getMessage());
        }
    }

    public static DataSet query(Map<String, String> args) throws Exception {
        Long modelId = Long.valueOf(args.get("modelId"));
        new ModelDynamicVO(modelId);
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        DataQueryTypeEnum type = DataQueryTypeEnum.valueOf(args.getOrDefault("type", "summary").toUpperCase());
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = param.getFilter();
        filter.addFilterItem("anasystem", model.getDynamicObject("analysis_system"));
        filter.addFilterItem("anamodel", model);
        filter.addFilterItem("datatype", type.getCode());
        if (args.containsKey("periods")) {
            filter.addFilterItem("bdperiod", BusinessDataServiceHelper.loadSingleFromCache(args.get("periods"), "bd_period"));
            filter.addFilterItem("paperiod", BusinessDataServiceHelper.loadSingleFromCache(args.get("periods"), "pa_analysisperiod"));
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        filter.addFilterItem("startdate", args.containsKey("start") ? day.parse(args.get("start")) : null);
        filter.addFilterItem("enddate", args.containsKey("end") ? day.parse(args.get("end")) : null);
        DynamicObjectCollection orgs = new DynamicObjectCollection(OrmStore.type("bos_org"));
        if (args.containsKey("orgs")) {
            orgs.addAll(BusinessDataServiceHelper.loadFromCache(args.get("orgs").split(","), "bos_org").values());
        }
        filter.addFilterItem("org", orgs);
        filter.addFilterItem("detailids", args.containsKey("ids") ? "[" + args.get("ids") + "]" : null);

        FAFDataQueryModelDTO dto = FAFDataQueryModelDTO.buildOf(param);
        String entity = dto.getQueryTableEntityNumber();
        String fields = dto.getQueryFieldsInfo();
        QFilter[] filters = dto.getQueryFilter();
        System.out.println("entity: " + entity + "\nfields: " + fields + "\nfilters: " + Arrays.toString(filters));
        DataSet rows = QueryServiceHelper.queryDataSet("faf_data_query", entity, fields, filters, "id");
        rows = rows.map(new FAFReportDateTimeFormatFunction(rows.getRowMeta()));
        List<String> calculated = model.getDynamicObjectCollection("measure_entry").stream().map(e -> e.getDynamicObject("measure"))
            .filter(m -> MeasureTypeEnum.CALCULATION.getCode().equals(m.getString("measuretype"))).map(m -> m.getString("number")).collect(Collectors.toList());
        if (type == DataQueryTypeEnum.DETAIL && !calculated.isEmpty()) {
            rows = rows.map(new FAFReportQueryDetailCalMeasureMapFunction(rows.getRowMeta(), calculated));
        }
        Map<String, Map<Object, String>> enums = new HashMap<>();
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (DimensionTypeEnum.ENUM.getCode().equals(dimension.getString("dimensiontype"))) {
                enums.put(dimension.getString("number"), dimension.getDynamicObjectCollection("entryentityenums").stream()
                    .collect(Collectors.toMap(e -> e.getString("value"), e -> e.getString("title"))));
            }
        }
        return enums.isEmpty() ? rows : rows.map(new FAFQingAnalysisEnumDimensionMapFunction(rows.getRowMeta(), enums));
    }
}
