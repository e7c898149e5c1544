// Stand-in for the Oracle SQL dialect: rewrites the few Oracle forms that H2 (Oracle mode) lacks into H2 SQL.
package stubs.oracle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites, by their form, the Oracle constructs H2 does not understand; everything else is left unchanged.
 * <ul>
 * <li>{@code x IS [NOT] NAN}, {@code x IS [NOT] INFINITE} (x an identifier): comparisons with NaN / +-Infinity
 * (H2 orders NaN like a value, so {@code NaN = NaN} is true there);</li>
 * <li>{@code NUMTODSINTERVAL(x, 'SECOND'|'MINUTE'|'HOUR'|'DAY')}: {@code (CAST(x AS DOUBLE PRECISION) * INTERVAL '1' unit)};</li>
 * <li>{@code EXTRACT(SECOND FROM x)}: adds the fraction of the second, which H2's integer EXTRACT drops;</li>
 * <li>a WITH element {@code name AS (SELECT cols FROM src [WHERE w] START WITH cond CONNECT BY a = PRIOR b)}:
 * a recursive CTE {@code name(col names) AS (SELECT cols FROM src WHERE cond UNION ALL
 * SELECT cols FROM src, name WHERE a = name.<column of b>)}.</li>
 * </ul>
 */
public final class OracleSql {

    private static final String DOUBLE_INFINITIES = "(CAST('Infinity' AS DOUBLE), CAST('-Infinity' AS DOUBLE))";
    /**
     * Only a plain, qualified or quoted name is matched before IS NAN or IS INFINITE. Oracle also
     * accepts other expressions there.
     */
    private static final Pattern IS_NAN = Pattern.compile(
            "(?i)([\\w$#.\"]+)\\s+IS\\s+(NOT\\s+)?(NAN|INFINITE)\\b");
    private static final Pattern NUMTODSINTERVAL = Pattern.compile(
            "(?i)\\bNUMTODSINTERVAL\\s*\\(\\s*([^,()]+?)\\s*,\\s*'(DAY|HOUR|MINUTE|SECOND)'\\s*\\)");
    private static final Pattern EXTRACT_SECOND = Pattern.compile(
            "(?i)\\bEXTRACT\\s*\\(\\s*SECOND\\s+FROM\\s+([^()]+?)\\s*\\)");
    private static final Pattern START_WITH = Pattern.compile("(?i)\\bSTART\\s+WITH\\b");
    private static final Pattern CTE_NAME = Pattern.compile("(?i)([\\w$#]+)\\s+AS\\s*$");
    private static final Pattern ALIASED = Pattern.compile("(?is)^(.*[\\w)\"'])\\s+(?:AS\\s+)?([\\w$#]+|\"[^\"]+\")$");
    private static final Pattern COLUMN = Pattern.compile("(?s)^(?:[\\w$#\"]+\\.)*([\\w$#]+|\"[^\"]+\")$");
    private static final Pattern CURRENT_EQ_PRIOR = Pattern.compile("(?is)^(.+?)\\s*=\\s*PRIOR\\s+(.+)$");
    private static final Pattern PRIOR_EQ_CURRENT = Pattern.compile("(?is)^PRIOR\\s+(.+?)\\s*=\\s*(.+)$");
    private static final String PRIOR_COLUMN = "connect_by_prior_";

    private OracleSql() {
    }

    public static String rewrite(String sql) {
        if (sql == null) {
            return null;
        }
        String s = IS_NAN.matcher(sql).replaceAll(m -> Matcher.quoteReplacement(isNan(m)));
        s = NUMTODSINTERVAL.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                "(CAST(" + m.group(1) + " AS DOUBLE PRECISION) * INTERVAL '1' " + m.group(2).toUpperCase() + ")"));
        s = EXTRACT_SECOND.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                "(EXTRACT(SECOND FROM (" + m.group(1) + ")) + EXTRACT(NANOSECOND FROM (" + m.group(1) + ")) / 1e9)"));
        return connectBy(s);
    }

    private static String isNan(MatchResult m) {
        String x = m.group(1);
        boolean not = m.group(2) != null;
        if (m.group(3).equalsIgnoreCase("NAN")) {
            return "(" + x + (not ? " <> " : " = ") + "CAST('NaN' AS DOUBLE))";
        }
        return "(" + x + (not ? " NOT IN " : " IN ") + DOUBLE_INFINITIES + ")";
    }

    /** Turns the first CTE with START WITH ... CONNECT BY into a recursive CTE, then looks for the next one. */
    private static String connectBy(String sql) {
        Matcher start = START_WITH.matcher(sql);
        while (start.find()) {
            int open = start.start();
            for (int depth = 0; open >= 0 && !(sql.charAt(open) == '(' && depth == 0); open--) {
                depth += sql.charAt(open) == ')' ? 1 : sql.charAt(open) == '(' ? -1 : 0;
            }
            Matcher name = CTE_NAME.matcher(sql.substring(0, Math.max(open, 0)));
            int close = open < 0 ? -1 : closingParen(sql, open);
            String cte = close < 0 || !name.find() ? null : recursiveCte(name.group(1), sql.substring(open + 1, close));
            if (cte != null) {
                return connectBy(sql.substring(0, name.start()) + cte + sql.substring(close + 1));
            }
        }
        return sql;
    }

    private static String recursiveCte(String name, String body) {
        Matcher from = topLevel(body, "\\bFROM\\b", 0);
        Matcher startWith = topLevel(body, "\\bSTART\\s+WITH\\b", 0);
        // NOCYCLE is ignored here. Oracle then skips rows that would repeat an ancestor, but this
        // recursive CTE has no such check.
        Matcher connectBy = topLevel(body, "\\bCONNECT\\s+BY(\\s+NOCYCLE)?\\b", 0);
        Matcher select = Pattern.compile("(?is)^\\s*SELECT\\s+(DISTINCT\\s+|UNIQUE\\s+)?").matcher(body);
        // The query is left unrewritten when CONNECT BY comes before START WITH, an order Oracle
        // also accepts.
        if (from == null || startWith == null || connectBy == null || !select.find()
                || from.start() > startWith.start() || startWith.start() > connectBy.start()) {
            return null;
        }
        Matcher where = topLevel(body, "\\bWHERE\\b", from.end());
        String source = body.substring(from.start(), where != null ? where.start() : startWith.start()).trim();
        String filter = where == null ? null : body.substring(where.end(), startWith.start()).trim();
        String startCond = body.substring(startWith.end(), connectBy.start()).trim();
        String connect = body.substring(connectBy.end()).trim();
        String current;
        String prior;
        Matcher m = PRIOR_EQ_CURRENT.matcher(connect);
        if (m.find()) {
            prior = m.group(1).trim();
            current = m.group(2).trim();
        } else if ((m = CURRENT_EQ_PRIOR.matcher(connect)).find()) {
            current = m.group(1).trim();
            prior = m.group(2).trim();
        } else {
            return null;
        }
        List<String> items = splitTopLevel(body.substring(select.end(), from.start()));
        List<String> columns = new ArrayList<>();
        String priorColumn = null;
        for (String item : items) {
            Matcher alias = ALIASED.matcher(item);
            String expr = item;
            String column;
            if (alias.find() && !alias.group(2).equalsIgnoreCase("END")) {
                expr = alias.group(1).replaceAll("(?i)\\s+AS$", "");
                column = alias.group(2);
            } else {
                Matcher col = COLUMN.matcher(item);
                column = col.find() ? col.group(1) : "column_" + (columns.size() + 1);
            }
            columns.add(column);
            if (priorColumn == null && normalize(expr).equals(normalize(prior))) {
                priorColumn = column;
            }
        }
        String head = body.substring(0, from.start()).trim();
        if (priorColumn == null) {
            priorColumn = PRIOR_COLUMN;
            columns.add(priorColumn);
            head = head + ", " + prior;
        }
        // The filter prunes both branches, so children of excluded rows are lost. Oracle applies
        // WHERE after building the hierarchy and keeps them.
        String andFilter = filter == null ? "" : " AND (" + filter + ")";
        return name + "(" + String.join(", ", columns) + ") AS (" + head + " " + source + " WHERE (" + startCond + ")"
                + andFilter + " UNION ALL " + head + " " + source + ", " + name + " WHERE " + current + " = " + name
                + "." + priorColumn + andFilter + ")";
    }

    private static String normalize(String expr) {
        return expr.replaceAll("\\s+", "").toLowerCase();
    }

    /** The first match of regex from the given index that is not inside parentheses or quotes, or null. */
    private static Matcher topLevel(String s, String regex, int from) {
        Matcher m = Pattern.compile("(?i)" + regex).matcher(s);
        int searched = 0;
        int depth = 0;
        boolean quoted = false;
        while (m.find(from)) {
            for (; searched < m.start(); searched++) {
                char c = s.charAt(searched);
                quoted ^= c == '\'';
                depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            }
            if (depth == 0 && !quoted) {
                return m;
            }
            from = m.end();
        }
        return null;
    }

    private static int closingParen(String s, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> splitTopLevel(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int begin = 0;
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0 && !quoted) {
                items.add(list.substring(begin, i).trim());
                begin = i + 1;
            }
        }
        items.add(list.substring(begin).trim());
        return items;
    }
}
