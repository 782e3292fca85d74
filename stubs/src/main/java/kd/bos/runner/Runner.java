// Stand-in for the host platform's scheduler, services and forms: runs a seed SQL file, then starts one job
// by name (class kd.bos.runner.job.<Name>Job, "legacy-sync" -> LegacySyncJob) with key=value arguments
// through the module's own classes, and prints what it did.
// Usage: Runner <seed.sql> <job> [word ...] [key=value ...]
// In the seed, a line "--! maketables <modelId>" creates the model's tables (FAFTableUtil, create type).
package kd.bos.runner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.OrmStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.util.FAFTableUtil;

public class Runner {
    /** One job of the runner. */
    public interface Job {
        void run(Map<String, String> args, List<String> words) throws Exception;
    }

    public static void main(String[] argv) throws Exception {
        if (argv.length < 2) {
            System.err.println("usage: <seed.sql> <job> [word ...] [key=value ...]");
            System.exit(2);
        }
        seed(argv[0]);
        Map<String, String> args = new LinkedHashMap<>();
        List<String> words = new ArrayList<>();
        for (String arg : Arrays.asList(argv).subList(2, argv.length)) {
            int eq = arg.indexOf('=');
            if (eq > 0 && !arg.startsWith("{")) {
                args.put(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                words.add(arg);
            }
        }
        StringBuilder name = new StringBuilder();
        for (String part : argv[1].split("-")) {
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        Job job = (Job) Class.forName("kd.bos.runner.job." + name + "Job").getDeclaredConstructor().newInstance();
        job.run(args, words);
        System.exit(0);
    }

    /** Runs a seed SQL file: statements end with ';' at a line end. */
    public static void seed(String file) throws Exception {
        OrmStore.ensureAllTables();
        StringBuilder statement = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("--! maketables ")) {
                makeTables(Long.valueOf(trimmed.substring("--! maketables ".length()).trim()));
            } else if (!trimmed.startsWith("--")) {
                statement.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    String sql = statement.toString().trim();
                    DB.execute(DBRoute.of("seed"), sql.substring(0, sql.length() - 1), new Object[0]);
                    statement.setLength(0);
                }
            }
        }
    }

    private static void makeTables(Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        System.out.println("maketables " + modelId + ": " + FAFTableUtil.createOrDropTable(modelId, FAFWorkTaskTypeEnum.Create_Table_Task,
                model.getString("tablenumber"), model.getString("tablename"), Boolean.FALSE, false).getKey());
    }

    /** Prints the rows of a query under a title. */
    public static void print(String title, String sql, Object... params) {
        System.out.println("== " + title);
        try (DataSet rows = DB.queryDataSet("runner", DBRoute.of("runner"), sql, params)) {
            System.out.println(String.join(" | ", rows.getRowMeta().getFieldNames()));
            for (Row row : rows) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < rows.getRowMeta().getFieldCount(); i++) {
                    values.add(String.valueOf(row.get(i)));
                }
                System.out.println(String.join(" | ", values));
            }
        }
    }

    /** Comma-separated ids or ranges, e.g. "101,102" or "1-120". */
    public static java.util.Set<Long> ids(String csv) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        if (csv != null && !csv.trim().isEmpty()) {
            for (String id : csv.split(",")) {
                String[] range = id.trim().split("-");
                for (long i = Long.parseLong(range[0]); i <= Long.parseLong(range[range.length - 1]); i++) {
                    ids.add(i);
                }
            }
        }
        return ids;
    }
}
