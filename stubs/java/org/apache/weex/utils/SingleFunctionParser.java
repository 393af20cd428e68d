// Stand-in for the Weex engine's parser of function-call text such as
// "translate(10, 20) cubic-bezier(0.25, 0.1, 0.25, 1)": returns the mapped arguments of one function.
package org.apache.weex.utils;

import java.util.ArrayList;
import java.util.List;

public class SingleFunctionParser<V> {
    private final String source;
    private final FlatMapper<V> mapper;

    public SingleFunctionParser(String source, FlatMapper<V> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    /**
     * The arguments of the first call to functionName, each mapped; empty when there is no such
     * call or it is not closed. Arguments are split on commas and blanks.
     */
    public List<V> parse(String functionName) {
        List<V> result = new ArrayList<>();
        if (source == null || functionName == null) {
            return result;
        }
        int from = 0;
        while (true) {
            int at = source.indexOf(functionName, from);
            if (at < 0) {
                return result;
            }
            from = at + functionName.length();
            boolean startsName = at == 0 || !isNameChar(source.charAt(at - 1));
            int open = from;
            while (open < source.length() && Character.isWhitespace(source.charAt(open))) {
                open++;
            }
            if (startsName && open < source.length() && source.charAt(open) == '(') {
                int close = source.indexOf(')', open);
                if (close < 0) {
                    return result;
                }
                for (String raw : source.substring(open + 1, close).trim().split("[,\\s]+")) {
                    if (!raw.isEmpty()) {
                        result.add(mapper.map(raw));
                    }
                }
                return result;
            }
        }
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_';
    }

    public interface FlatMapper<V> {
        V map(String raw);
    }
}
