// Stand-in for the MapLibre Android renderer API (org.maplibre.android) under Robolectric; not the real library.
package org.maplibre.android.style.expressions;

/** An expression kept as its operator and arguments; toString gives its JSON array form. */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) { return new Expression("get", key); }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("[\"").append(operator).append('"');
        for (Object argument : arguments)
            out.append(", ").append(argument instanceof String ? "\"" + argument + "\"" : argument);
        return out.append(']').toString();
    }
}
