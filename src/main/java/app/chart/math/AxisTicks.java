/*
 * Computes evenly spaced, rounded tick values for a chart axis between two bounds. generateTicks
 * asks computeAxisRange for a start, an end and a step. niceStep picks that step by rounding the
 * raw step (span divided by the wanted tick count) to 1, 2, 5 or 10 times a power of ten.
 * generateTicks then walks from start to end and rounds each value through one shared static
 * NumberFormat, which is why it is synchronized.
 */
package app.chart.math;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class AxisTicks {
    private static final NumberFormat formatter = NumberFormat.getNumberInstance();

    /**
     * Each element is unboxed, so a null entry throws NullPointerException.
     */
    public static float[] toFloatArray(List<Float> list) {
        int size = list.size();

        float[] result = new float[size];
        for (int i = 0; i < size; i++) {
            result[i] = list.get(i);
        }

        return result;
    }

    public static synchronized List<Double> generateTicks(double min, double max, int axisMaxTicks) {
        formatter.setMaximumFractionDigits(5);

        List<Double> ticks = new ArrayList<Double>();
        double[] ys = computeAxisRange(min, max, axisMaxTicks);
        // Example: min 0, max 10 and 4 ticks give a step of 5 and bounds {0, 10}, so nTicks is 2
        // and the ticks are 0, 5 and 10. With equal bounds the step is 0, 0/0 is NaN and
        // Math.round gives 0, so a single tick is produced.
        int nTicks = (int) Math.round((ys[1] - ys[0]) / ys[2]);
        for (int i = 0; i < 1 + nTicks; i++) {
            double w = ys[0] + (i * ys[2]);
            try {
                // The format and parse round trip cuts floating error such as 0.30000000000000004
                // to five fraction digits. If parsing fails, the unrounded value is kept.
                w = formatter.parse(formatter.format(w)).doubleValue();
            } catch (ParseException pe) {
            }
            ticks.add(w);
        }
        return ticks;
    }

    private static double[] computeAxisRange(double aIn, double bIn, int desiredNumber) {
        double[] ret;
        double a, b;
        if (Math.abs(aIn - bIn) < 0.0000001f) {
            ret = new double[]{aIn, aIn, 0};
        } else {
            boolean reverse = false;
            if (aIn > bIn) { // inverted range
                reverse = true;
            }
            if (reverse) {
                a = bIn;
                b = aIn;
            } else {
                a = aIn;
                b = bIn;
            }
            double span = Math.abs(a - b);
            double scale = span / desiredNumber;
            double step = niceStep(scale);
            double m, n;
            // The 1e-9 nudges keep a bound that already sits on a multiple of the step from being
            // pushed outward. The first tick lies at or above the lower bound and the last at or
            // below the upper.
            m = Math.ceil(a / step - 1e-9) * step;
            n = Math.floor(b / step + 1e-9) * step;

            if (reverse) { // inverted range
                // An inverted range is returned from high to low with a negative step, so the
                // ticks follow the caller's order.
                ret = new double[]{n, m, -1 * step};
            } else {
                ret = new double[]{m, n, step};
            }
        }
        return ret;
    }

    private static double niceStep(final double scale) {
        // Example: scale 0.034 gives n = -2 and m = 3.4, which rounds up to 5, so the step is
        // 0.05.
        int n = (int) Math.floor(Math.log10(scale));
        double m = scale * Math.pow(10, -n);
        double i;
        if (m > 5) {
            i = 10;
        } else if (m > 2) {
            i = 5;
        } else if (m > 1) {
            i = 2;
        } else {
            i = m;
        }
        return (i * Math.pow(10, n));
    }

}
