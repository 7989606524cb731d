/*
 * Builds record-style hash codes and bracketed text from a type plus an ordered array of field
 * values.
 */
package br.com.pelnero;

import java.util.Arrays;

final class RecordSupport {
    static int hash(Class<?> type, Object[] values) { return Arrays.hashCode(values) * 31 + type.hashCode(); }
    static String describe(Object[] values, Class<?> type, String names) {
        // Names are split on ";" and paired with values by index, so values needs at least as many
        // entries; empty names give "Type[]".
        String[] keys = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder text = new StringBuilder(type.getSimpleName()).append("[");
        for (int i = 0; i < keys.length; i++) { text.append(keys[i]).append("=").append(values[i]); if (i != keys.length - 1) text.append(", "); }
        return text.append("]").toString();
    }
}
