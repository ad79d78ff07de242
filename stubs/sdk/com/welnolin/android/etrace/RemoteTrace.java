// Stand-in for the capture core's trace facility (the native core can't be had): keeps the trace
// lines whose type is enabled and that match the selector set for that type.
package com.welnolin.android.etrace;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class RemoteTrace {

    public enum TracePointType { Text }

    private static final int MAX_LINES = 500;
    private static final Map<TracePointType, Integer> levels = new EnumMap<>(TracePointType.class);
    private static final Map<TracePointType, Pattern> selectors = new EnumMap<>(TracePointType.class);
    private static final List<String> lines = new ArrayList<>();

    public void setTraceLevel(TracePointType type, int level) {
        synchronized (lines) {
            levels.put(type, level);
        }
    }

    public void setTraceSelector(TracePointType type, String regex) {
        synchronized (lines) {
            selectors.put(type, Pattern.compile(regex));
        }
    }

    /** Records a text trace line when text tracing is enabled and the line passes the selector. */
    public static void trace(String line) {
        synchronized (lines) {
            Integer level = levels.get(TracePointType.Text);
            Pattern selector = selectors.get(TracePointType.Text);
            if (level == null || level <= 0 || (selector != null && !selector.matcher(line).matches())) {
                return;
            }
            if (lines.size() == MAX_LINES) {
                lines.remove(0);
            }
            lines.add(line);
        }
    }

    /** The recorded lines, oldest first. */
    public static List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }
}
