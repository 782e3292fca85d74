// Stand-in for the host platform's formula engine, also used for the data-set filter and select expressions:
// the text is evaluated with Apache Commons JEXL after SQL/Excel-style operators are turned into JEXL ones
// ("=" -> "==", "<>" -> "!=", and/or, "is [not] null"). Values compare loosely ('1' equals 1).
package kd.bos.formula;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

public class FormulaEngine {
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).arithmetic(new JexlArithmetic(false)).create();
    private static final Map<String, JexlExpression> COMPILED = new ConcurrentHashMap<>();
    private static final Pattern PART = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|[^'\"]+");

    public static Object execExcelFormula(String formula, Map<String, Object> context) {
        return eval(formula, context);
    }

    public static Object eval(String expression, Map<String, Object> variables) {
        JexlExpression compiled = COMPILED.computeIfAbsent(expression, text -> JEXL.createExpression(toJexl(text)));
        return compiled.evaluate(new MapContext(variables));
    }

    static String toJexl(String text) {
        StringBuilder out = new StringBuilder();
        Matcher matcher = PART.matcher(text);
        while (matcher.find()) {
            String part = matcher.group();
            if (part.startsWith("'") || part.startsWith("\"")) {
                out.append(part);
                continue;
            }
            part = part.replaceAll("(?i)\\bis\\s+not\\s+null\\b", "!= null").replaceAll("(?i)\\bis\\s+null\\b", "== null")
                .replace("<>", "!=").replaceAll("(?<![<>!=])=(?!=)", "==")
                .replaceAll("(?i)\\band\\b", "&&").replaceAll("(?i)\\bor\\b", "||");
            out.append(part);
        }
        return out.toString();
    }
}
