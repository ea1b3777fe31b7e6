package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Fast formatting and parsing of double values with configurable precision,
 * prefixes, suffixes, group separators and fractional (32nds, 64ths, 128ths) notation.
 */
public class DoubleFormat
{
    /** Quote formats indexed by minimal precision. */
    private static final DoubleFormat QUOTE_FMTS[] = new DoubleFormat[5];
    public static final DoubleFormat QUOTE;
    public static final DoubleFormat NET_CHANGE;
    public static final DoubleFormat DOUBLE3;
    public static final DoubleFormat DOUBLE4;
    public static final DoubleFormat VOLATILITY;
    public static final DoubleFormat PERCENT;
    public static final DoubleFormat PERCENT_INTEGER;
    public static final DoubleFormat PERCENT_CHANGE;
    public static final DoubleFormat PERCENT_ADJUSTMENT;
    public static final DoubleFormat QUANTITY_WITH_SEPARATOR;
    public static final DoubleFormat QUANTITY;
    public static final DoubleFormat INTEGER_QUANTITY;
    public static final DoubleFormat PRICE;
    /** like "+23.75" or "-23.75". */
    public static final DoubleFormat PRICE_ADJUSTMENT;
    public static final DoubleFormat STRIKE;
    public static final DoubleFormat SPC;
    public static final DoubleFormat DV;
    public static final DoubleFormat GREEKS;
    public static final DoubleFormat MONEY;
    public static final DoubleFormat MONEY6;
    public static final DoubleFormat MARKET_CAP;
    public static final DoubleFormat MONEY_SPECIAL;
    public static final DoubleFormat INTEGER_PLAIN;
    public static final DoubleFormat INTEGER_PLAIN_EMPTY_ZERO;
    public static final DoubleFormat INTEGER_SEPARATORS;
    public static final DoubleFormat INTEGER_SHARES;
    static final DoubleFormat AXIS_LABEL;
    // fractional notation formats (32nds, 64ths, 128ths)
    static final DoubleFormat QUOTE_32ND;
    static final DoubleFormat QUOTE_64ND;
    static final DoubleFormat QUOTE_128ND;
    static final DoubleFormat PRICE_ADJUSTMENT_32ND;
    static final DoubleFormat PRICE_ADJUSTMENT_64ND;
    static final DoubleFormat PRICE_ADJUSTMENT_128ND;
    static final DoubleFormat PRICE_32ND;
    static final DoubleFormat PRICE_64ND;
    static final DoubleFormat PRICE_128ND;
    static final DoubleFormat NET_CHANGE_32ND;
    static final DoubleFormat NET_CHANGE_64ND;
    static final DoubleFormat NET_CHANGE_128ND;
    static final DoubleFormat STRIKE_32ND;
    static final DoubleFormat STRIKE_64ND;
    static final DoubleFormat STRIKE_128ND;
    static final DoubleFormat AXIS_LABEL_32ND;
    static final DoubleFormat AXIS_LABEL_64ND;
    static final DoubleFormat AXIS_LABEL_128ND;
    /** Maximum supported precision. */
    private static final int PRECISION_LIMIT = 7;
    /**
     * POW10[i] = 10^i for i = 0..PRECISION_LIMIT.
     */
    private static final double POW10[];
    /**
     * Separates the integer part from 32nds, as in "12'16". It is written twice for 64ths, as in
     * "12''330".
     */
    private static final char X32_RADIX_POINT = '\'';

    private static int[] X128_WEIGHTS;
    private static int[] X64_WEIGHTS;

    /**
     * Minimal and maximal number of digits after the decimal point.
     */
    private final int min_precision, max_precision;
    /** Whether the zero before the decimal point is omitted (.35 instead of 0.35). */
    private final boolean optional_zero;
    /** Whether the number of significant digits is limited by max_precision. */
    private final boolean limit_significant;
    /** Applied to the value before formatting (and reverted after parsing). */
    private final double multiplier;
    /** Prefixes, suffixes and special value representations. */
    private final String positive_prefix, negative_prefix, positive_suffix, negative_suffix, zero_string, nan_string,
        positive_inf_string, negative_inf_string, group_separator;

    /**
     * 10 means plain decimal output. 32, 64 and 128 select apostrophe notation.
     */
    private final int fractional_notation;
    /**
     * When true, values are rounded to the nearest 128th. When false, fractional notation is used
     * only for exact 128ths, and other values print as decimals.
     */
    private final boolean round_to_fraction;

    /** True when both positive prefix and suffix are empty. */
    private final boolean simple_positive;
    /** True when a group separator is set. */
    private final boolean has_separator;

    /**
     * Returns quote format with the given minimal precision, clamped to the available range.
     */
    public static DoubleFormat getQuoteFormat(final int precision)
    {
        if (precision < 0)
            return QUOTE_FMTS[0];
        if (precision >= QUOTE_FMTS.length)
            return QUOTE_FMTS[QUOTE_FMTS.length - 1];
        return QUOTE_FMTS[precision];
    }

    static
    {
        // QUOTE_FMTS[i] has minimal precision i and maximal precision 7. getQuoteFormat clamps
        // out-of-range requests to indexes 0 and 4.
        for (int i = 0; i < QUOTE_FMTS.length; i++)
            QUOTE_FMTS[i] = new DoubleFormat(
                i, 7,  // precisions
                true,  // optional zero: 0.35 or .35
                false, // limit significant digits
                1.,    // multiplier
                "", "-", "", "", "0", "N/A", "inf", "-inf",
                "",     // separator
                10,     // fraction
                false);
        // Index 2 means at least two decimals.
        QUOTE = QUOTE_FMTS[2];
        NET_CHANGE = new DoubleFormat(
            2, 7, // precisions
            true,    // optional zero: 0.35 or .35
            false,   // limit significant digits
            1.,      // multiplier
            "+", "-", "", "", "0", "N/A", "+inf", "-inf", "",
            10,      // fraction
            false);
        DOUBLE3 = new DoubleFormat(
            0, 3,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0", "N/A", "inf", "-inf",
            "",     // separator
            10,     // fraction
            false);
        DOUBLE4 = new DoubleFormat(
            0, 4,  // precisions
            true,  // optional zero: 0.35 or .35
            true,  // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0", "N/A", "++", "--",
            "",     // separator
            10,     // fraction
            false);
        VOLATILITY = new DoubleFormat(
            2, 2,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            100.,  // multiplier
            "", "-", "%", "%", "0.00%", "N/A", "++", "--",
            "",     // separator
            10,     // fraction
            false);
        // The multiplier 100 makes 0.2534 print as "25.34%". parse divides by it again.
        PERCENT = new DoubleFormat(
            2, 2,  // precisions
            false, // optional zero: 0.35% or .35%
            false, // limit significant digits
            100.,  // multiplier
            "", "-", "%", "%", "0.00%", "N/A", "++", "--",
            "",     // separator
            10,     // fraction
            false);
        PERCENT_INTEGER = new DoubleFormat(
            0, 2,  // precisions
            false, // optional zero: 0.35% or .35%
            false, // limit significant digits
            100.,  // multiplier
            "", "-", "%", "%", "0%", "N/A", "++", "--",
            "",     // separator
            10,     // fraction
            false);
        PERCENT_CHANGE = new DoubleFormat(
            2, 2,   // precisions
            false, // optional zero: 0.35% or .35%
            false,  // limit significant digits
            100.,   // multiplier
            "+", "-", "%", "%", "0.00%", "N/A", "++", "--",
            "",     // separator
            10,     // fraction
            false);
        PERCENT_ADJUSTMENT = new DoubleFormat(
            2, 2,  // precisions
            false, // optional zero: 0.35% or .35%
            false, // limit significant digits
            100.,  // multiplier
            "+", "-", "%", "%", "+0.00%", "N/A", "++", "--",
            "",     // separator
            10,     // fraction
            false);
        QUANTITY_WITH_SEPARATOR = new DoubleFormat(
            0, 3,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "+", "-", "", "", "0", "N/A", "+inf", "-inf",
            ",",   // separator
            10,    // fraction
            false);
        QUANTITY = new DoubleFormat(
            0, 3,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "+", "-", "", "", "0", "N/A", "+inf", "-inf",
            "",    // separator
            10,    // fraction
            false);
        INTEGER_QUANTITY = new DoubleFormat(
            0, 0,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "+", "-", "", "", "0", "N/A", "+inf", "-inf",
            "",    // separator
            10,    // fraction
            false);
        PRICE = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "", "-", "", "", ".00", "N/A", "+inf", "-inf", "",
            10,     // fraction
            false);
        PRICE_ADJUSTMENT = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "+", "-", "", "", "+.00", "N/A", "+inf", "-inf", "",
            10,     // fraction
            false);
        STRIKE = new DoubleFormat(
            0, 7,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0", "N/A", "inf", "-inf",
            "",    // separator
            10,    // fraction
            false);
        SPC = new DoubleFormat(
            0, 7,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0", "N/A", "inf", "-inf",
            "",    // separator
            10,    // fraction
            false);
        DV = new DoubleFormat(
            0, 7,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0", "N/A", "inf", "-inf",
            "",    // separator
            10,    // fraction
            false);
        GREEKS = new DoubleFormat(
            2, 2,  // precisions
            true,  // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", ".00", "N/A", "inf", "-inf",
            "",    // separator
            10,    // fraction
            false);
        // Negatives use accounting parentheses: -1234.5 prints as "($1,234.50)".
        MONEY = new DoubleFormat(
            2, 2, // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "$", "($", "", ")", "$0.00", "N/A", "Infinity", "(Infinity)",
            ",",   // separator
            10,    // fraction
            false);
        MONEY6 = new DoubleFormat(
            2, 6, // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "$", "($", "", ")", "$0.00", "N/A", "Infinity", "(Infinity)",
            ",",   // separator
            10,    // fraction
            false);
        // Scales to millions, with significant-digit limiting. 1234567890 becomes 1234.56789,
        // which rounds to 1235 and prints "1,235 M".
        MARKET_CAP = new DoubleFormat(
            0, 2, // precisions
            false, // optional zero: 0.35 or .35
            true, // limit significant digits
            1E-6, // multiplier
            "", "-", " M", " M", "0", "N/A", "inf", "-inf",
            ",",   // separator
            10,    // fraction
            false);
        MONEY_SPECIAL = new DoubleFormat(
            2, 2, // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0.00", "N/A", "Infinity", "-Infinity",
            ",",    // separator
            10,     // fraction
            false);
        INTEGER_PLAIN = new DoubleFormat(
            0, 0,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0", "N/A", "inf", "-inf",
            "",    // separator
            10,    // fraction
            false);
        INTEGER_PLAIN_EMPTY_ZERO = new DoubleFormat(
            0, 0,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "", "N/A", "inf", "-inf",
            "",    // separator
            10,    // fraction
            false);
        INTEGER_SEPARATORS = new DoubleFormat(
            0, 0,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0", "N/A", "inf", "-inf",
            ",",   // separator
            10,    // fraction
            false);
        INTEGER_SHARES = new DoubleFormat(
            0, 0,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1000., // multiplier
            "", "-", "", "", "0", "N/A", "inf", "-inf",
            ",",   // separator
            10,    // fraction
            false);
        AXIS_LABEL = new DoubleFormat(
            0, 7, // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0", "N/A", "+inf", "-inf",
            "",    // separator
            10,    // fraction
            false);
        // fractional notation formats
        QUOTE_32ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "", "-", "", "", "0'00", "N/A", "inf", "-inf", "",
            32,     // fraction
            true);
        QUOTE_64ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "", "-", "", "", "0''000", "N/A", "inf", "-inf", "",
            64,     // fraction
            true);
        QUOTE_128ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "", "-", "", "", "0'000", "N/A", "inf", "-inf", "",
            128,     // fraction
            true);
        PRICE_ADJUSTMENT_32ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "+", "-", "", "", "+0'00", "N/A", "+inf", "-inf", "",
            32,     // fraction
            false);
        PRICE_ADJUSTMENT_64ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "+", "-", "", "", "+0''000", "N/A", "+inf", "-inf", "",
            64,     // fraction
            false);
        PRICE_ADJUSTMENT_128ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "+", "-", "", "", "+0'000", "N/A", "+inf", "-inf", "",
            128,     // fraction
            false);
        PRICE_32ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "", "-", "", "", "0'00", "N/A", "+inf", "-inf", "",
            32,     // fraction
            false);
        PRICE_64ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "", "-", "", "", "0''000", "N/A", "+inf", "-inf", "",
            64,     // fraction
            false);
        PRICE_128ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "", "-", "", "", "0'000", "N/A", "+inf", "-inf", "",
            128,     // fraction
            false);
        NET_CHANGE_32ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "+", "-", "", "", "0", "N/A", "+inf", "-inf", "",
            32,     // fraction
            true);
        NET_CHANGE_64ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "+", "-", "", "", "0", "N/A", "+inf", "-inf", "",
            64,     // fraction
            true);
        NET_CHANGE_128ND = new DoubleFormat(
            2, 7,   // precisions
            true,   // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "+", "-", "", "", "0", "N/A", "+inf", "-inf", "",
            128,     // fraction
            true);
        STRIKE_32ND = new DoubleFormat(
            0, 7,   // precisions
            false,  // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "", "-", "", "", "0", "N/A", "inf", "-inf", "",
            32,     // fraction
            false);
        STRIKE_64ND = new DoubleFormat(
            0, 7,   // precisions
            false,  // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "", "-", "", "", "0", "N/A", "inf", "-inf", "",
            64,     // fraction
            false);
        STRIKE_128ND = new DoubleFormat(
            0, 7,   // precisions
            false,  // optional zero: 0.35 or .35
            false,  // limit significant digits
            1.,     // multiplier
            "", "-", "", "", "0", "N/A", "inf", "-inf", "",
            128,     // fraction
            false);
        AXIS_LABEL_32ND = new DoubleFormat(
            0, 7,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0", "N/A", "+inf", "-inf",
            "",    // separator
            32,    // fraction
            true);
        AXIS_LABEL_64ND = new DoubleFormat(
            0, 7,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0", "N/A", "+inf", "-inf",
            "",    // separator
            64,    // fraction
            true);
        AXIS_LABEL_128ND = new DoubleFormat(
            0, 7,  // precisions
            false, // optional zero: 0.35 or .35
            false, // limit significant digits
            1.,    // multiplier
            "", "-", "", "", "0", "N/A", "+inf", "-inf",
            "",    // separator
            128,    // fraction
            true);

        // Constructors use neither POW10 nor the weight tables, so the formats can be built first.
        // Formatting or parsing earlier in this block would reach a null array.
        POW10 = new double[PRECISION_LIMIT + 1];
        POW10[0] = 1;
        for (int i = 1; i < POW10.length; i++)
        {
            POW10[i] = 10 * POW10[i - 1];
        }
        // Parsing weights for the digits after one apostrophe, scaled by 1E8. The first two digits
        // count 32nds (10/32 = 0.3125 and 1/32). The third digit is halved and counted in 128ths
        // (1/128 = 0.0078125). So "12'165" parses as 12 + 16/32 + 2/128 = 12.515625.
        X128_WEIGHTS = new int[] {31250000, 3125000, 781250};
        // Weights for the double-apostrophe 64ths notation, scaled the same way: 10/64, 1/64, and
        // 1/256 per halved third digit. So "12''330" parses as 12 + 33/64 = 12.515625.
        X64_WEIGHTS = new int[] {15625000, 1562500, 390625};
    }

    /** Validates parameters. */
    private DoubleFormat(final int min_precision,
                         final int max_precision,
                         final boolean optional_zero,
                         final boolean limit_significant,
                         final double multiplier,
                         final String positive_prefix,
                         final String negative_prefix,
                         final String positive_suffix,
                         final String negative_suffix,
                         final String zero_string,
                         final String nan_string,
                         final String positive_inf_string,
                         final String negative_inf_string,
                         final String group_separator,
                         final int fractional_notation,
                         final boolean round_to_fraction)
    {
        // Precisions are bounded by PRECISION_LIMIT because they index POW10. The multiplier must
        // be positive because format multiplies by it and parse divides by it.
        if (min_precision > PRECISION_LIMIT || min_precision < 0)
            throw new IllegalArgumentException("min_precision");
        if (max_precision > PRECISION_LIMIT || max_precision < 0)
            throw new IllegalArgumentException("max_precision");
        if (max_precision < min_precision)
            throw new IllegalArgumentException("max_precision < min_precision");
        if (multiplier <= 0.)
            throw new IllegalArgumentException("multiplier <= 0");
        this.min_precision = min_precision;
        this.max_precision = max_precision;
        this.optional_zero = optional_zero;
        this.limit_significant = limit_significant;
        this.multiplier = multiplier;
        this.positive_prefix = positive_prefix;
        this.negative_prefix = negative_prefix;
        this.positive_suffix = positive_suffix;
        this.negative_suffix = negative_suffix;
        this.zero_string = zero_string;
        this.nan_string = nan_string;
        this.positive_inf_string = positive_inf_string;
        this.negative_inf_string = negative_inf_string;
        this.group_separator = group_separator;
        this.fractional_notation = fractional_notation;
        this.round_to_fraction = round_to_fraction;
        // Lets createResult skip the prefix and suffix insertion for plain positive output.
        this.simple_positive = "".equals(positive_prefix) && "".equals(positive_suffix);
        this.has_separator = !"".equals(group_separator);
    }

    /**
     * Parses given string representation of the number.
     *
     * @throws NumberFormatException - when the given string is negated twice
     * or is not a number.
     */

    public double parse(String s)
    {
        // s must not be null. The special strings are compared case-insensitively before any
        // prefix is stripped, so "+inf" or "(Infinity)" match as whole strings.
        s = s.trim();
        if (s.equalsIgnoreCase(zero_string))
            return 0.;
        if (s.equalsIgnoreCase(nan_string))
            return Double.NaN;
        if (s.equalsIgnoreCase(positive_inf_string))
            return Double.POSITIVE_INFINITY;
        if (s.equalsIgnoreCase(negative_inf_string))
            return Double.NEGATIVE_INFINITY;

        // DoubleFormat accepts both formats negative numbers:
        // with negative suffix/prefix or the one with prefix "-".
        // Double negation is not allowed.
        boolean negative =
            s.startsWith(negative_prefix) && s.endsWith(negative_suffix);
        if (negative)
        {
            s = s.substring(0, s.length() - negative_suffix.length()).
                substring(negative_prefix.length()).trim();
        }
        else
        {
            // With no negative match, the positive prefix and suffix are each optional.
            if (s.startsWith(positive_prefix))
                s = s.substring(positive_prefix.length()).trim();
            if (s.endsWith(positive_suffix))
                s = s.substring(0, s.length() - positive_suffix.length()).trim();
        }
        s = s.replace(group_separator, "");
        // handles both decimal and fractional (') notation
        double value = parseDouble(s);
        // A "-" left inside the number also means negative. Combined with a stripped negative
        // prefix it throws: for example "--5" when the prefix is "-".
        if (value < 0)
        {
            if (negative)
                throw new NumberFormatException("Double negation is not permitted");
            negative = true;
            value = -value;
        }
        // apply the limitations
        value = limit_significant ? truncSignificant(value) : round(value, max_precision);
        if (negative)
            value = -value;
        return value / multiplier;
    }

    /** Returns the multiplier which could be applied to the value during formatting. */
    public double getMultiplier()
    {
        return multiplier;
    }

    /** Returns true if this format is for integers. */
    public boolean isInteger()
    {
        return 0 == max_precision;
    }

    /** Appends the formatted value to the buffer. */
    public StringBuffer append(final StringBuffer buf, final double value)
    {
        buf.append(format(value));
        return buf;
    }

    /** Full formatting method. */
    public String format(double d)
    {
        // NaN must be caught here. It fails every comparison below and would otherwise come out as
        // positive_inf_string.
        if (Double.isNaN(d))
            return nan_string;
        // The sign is removed before scaling, so rounding and truncation always work on a
        // non-negative value. -0.0 is not treated as negative.
        final boolean negative = (d < 0);
        if (negative)
            d = -d;
        d *= multiplier;
        // apply the significant digits limitation
        if (limit_significant)
            d = truncSignificant(d);
        // Starts at max_precision and drops one decimal whenever the scaled value exceeds the long
        // range. For example, 1E15 at 7 decimals is 1E22, so it is printed with 3 decimals.
        // Infinities never fit and fall through to the infinity strings.
        int prec = max_precision;
        do
        {

            final double conv_d = d * POW10[prec] + 0.5;
            // the scaled value must fit into long
            if (conv_d <= 9223372036854775807L)
            {
                final long lv = (long) conv_d;
                // A value that rounds to zero at this precision returns zero_string with no sign,
                // negative input included. In fractional formats this check also comes first.
                if (lv == 0)
                    return zero_string;
                // fractional notation: 1/32, 1/64, 1/128
                if (isX128FractionalNotation())
                {
                    final String x32string = createX128Result(d, negative);
                    if (x32string != null)
                        return x32string;
                }
                return createResult(lv, prec, negative);
            }
        }
        while (--prec >= 0);
        // value is too large to fit into long even without fraction digits
        return negative ? negative_inf_string : positive_inf_string;
    }

    /** Full formatting method for integers. */
    public String format(final int i)
    {

        // Zero returns zero_string before the multiplier is applied.
        if (i == 0)
            return zero_string;
        // A non-integral multiplier such as MARKET_CAP's 1E-6 cannot be applied in integer
        // arithmetic, so the double path handles it.
        if ((int) multiplier != multiplier)
            return format((double) i); // Use double based method.
        // use long to avoid integer overflow
        long lv = (long) i * (long) multiplier;
        final boolean negative = lv < 0;
        if (negative)
            lv = -lv;

        if (isX128FractionalNotation())
        {
            final String x32string = createX128Result(lv, negative);
            if (x32string != null)
                return x32string;
        }

        // No rounding or significant-digit limit applies on this path. The value gets zero
        // decimals plus min_precision padding, so INTEGER_SHARES turns 5 into "5,000".
        return createResult(lv, 0, negative);
    }

    /**
     * Rounds the fractional part of a value so that it keeps about max_precision
     * significant digits; values below 1 are left unchanged.
     */
    private double truncSignificant(double v)
    {
        // Finds the highest power of ten not above v and rounds so that about max_precision digits
        // remain in total. With max_precision 4, 12.3456 becomes 12.35 and 1234.56 becomes 1235.
        // With max_precision 0 the loop does not run and v is unchanged.
        int i = max_precision;
        while (--i >= 0)
        {
            if (v >= POW10[i])
            {
                v = round(v, max_precision - i - 1);
                break;
            }
        }
        return v;
    }

    /**
     * A helper for the full formatting method.
     * It handles the formatting of a long value already multiplied
     * with multiplier and its scale which is the number of digits
     * after decimal point.
     */
    private String createResult(long lv, int prec, final boolean negative)
    {
        // eliminate trailing zeroes from the mantissa
        while (prec > 0 && lv % 10 == 0)
        {
            lv /= 10;
            --prec;
        }
        // get an instance of the StringBufferLite for the number representation 
        final StringBufferLite buf = createLong(lv);
        // initial position for the decimal point is in the very end
        // of the mantissa, that's exactly where pos_dp is equal
        // to buf.length() 
        int pos_dp = buf.length();
        // Example with min_precision 2: lv = 123400 with prec 4 is trimmed to 1234 with prec 2 and
        // printed "12.34". lv = 12 with prec 3 becomes ".012", or "0.012" when optional_zero is
        // off. When both prec and min_precision are 0, no decimal point is written.
        if (prec != 0 || min_precision > 0)
        {
            // just insert some zeroes on the right to meet the minimal
            // length fraction requirement if any, and buf will look like:
            // 12300
            for (; prec < min_precision; ++prec)
                buf.append('0');
            // insert some zeroes on the left if it is too short
            // ( 12 -> 012 for example)
            while (buf.length() < prec)
                buf.insert(0, '0');
            // after all those insertions we set pos_dp to be at the position
            // from the left, which is "buf.length() - prec" because prec is
            // the number of digits after the decimal point, and buf will look
            // like:
            // 123.00
            // or like:
            // .012
            pos_dp = buf.length() - prec;
            // insert decimal point
            buf.insert(pos_dp, '.');
            // insert a zero before the point (as in .123),
            // increment pos_dp if insertion actually occured
            if (pos_dp == 0 && !optional_zero)
            {
                buf.insert(0, '0');
                pos_dp = 1;
            }
        }
        // insert separators
        if (has_separator)
            insertSeparators(buf, pos_dp, group_separator);
        // append appropriate prefix and suffix
        if (negative)
        {
            // Prefixes and suffixes are added only after separators are inserted, so pos_dp counts
            // digits alone.
            buf.insert(0, negative_prefix);
            buf.append(negative_suffix);
            return buf.toString();
        }
        if (simple_positive)
            return buf.toString();
        buf.insert(0, positive_prefix);
        buf.append(positive_suffix);
        return buf.toString();
    }

    /**
     * Returns non-negative long value converted to string.
     * The returned string buffer is created via getLocalInstance().
     */
    private static StringBufferLite createLong(long lv)
    {
        final StringBufferLite buf = StringBufferLite.getLocalInstance();
        do
        {
            buf.append((char) ('0' + lv % 10));
            lv /= 10;
        }
        while (lv != 0);
        // digits were appended in reverse order
        buf.reverse();
        return buf;
    }

    /**
     * Inserts group separators into the integer part.
     */
    private static void insertSeparators(final StringBufferLite sb,
                                         final int pos_dp,
                                         final String separator)
    {
        // Works leftwards from the decimal point, so each insertion leaves the positions still to
        // be processed unchanged. "1234567.89" with pos_dp 7 gets separators at 4 and then at 1,
        // giving "1,234,567.89".
        int pos = pos_dp;
        while ((pos -= 3) > 0)
            sb.insert(pos, separator);
    }

    /** Rounds the value half up to the given number of decimal digits. */
    private static double round(final double value,
                                final int precision)
    {
        // precision must be 0..PRECISION_LIMIT to index POW10. Math.floor makes this half-up only
        // for non-negative input, and every caller passes a non-negative value or NaN.
        final double pow10 = POW10[precision];
        return Math.floor(value * pow10 + .5) / pow10;
    }

    //--- 128 fraction implementation -------------------------------------------------------------

    /** Format fractional notation 0'000 or 0' */
    private String createX128Result(final double d, final boolean isNegative)
    {
        // integer part
        long integer = (long) d;
        // fraction part
        double x128double = (d - integer) * 128;
        long x128;
        if (round_to_fraction)
        {
            // Rounds half up to the nearest 128th. A fraction that rounds to 128/128 carries into
            // the integer part, so 1.999 prints as "2" and the fraction never gets a 32nds value
            // of 32.
            x128 = (long) (x128double + 0.5);
            if (x128 == 128)
            {
                integer += 1;
                x128 = 0;
            }
        }
        else
        {
            // Without rounding, only exact multiples of 1/128 are shown in fractional notation.
            // Returning null makes format print the decimal digits instead.
            x128 = (long) x128double;
            if (x128double != x128)
            {
                return null;
            }
        }

        StringBufferLite buf = StringBufferLite.getLocalInstance();
        do
        {
            buf.append((char) ('0' + integer % 10));
            integer /= 10;
        }
        while (integer != 0);
        // digits were appended in reverse order
        buf.reverse();

        // Omit the fraction part when it is zero unless optional_zero is set
        if (optional_zero || x128 != 0)
        {
            switch (fractional_notation)
            {
                case 32:
                case 128: // 4 128ths = 1 32nd
                    buf.append(X32_RADIX_POINT);
                    // Example: 12.515625 gives x128 = 66 and x32 = 16. It prints "12'16" in 32nds,
                    // or "12'165" in 128ths, where the remainder 2 adds the '5'.
                    final long x32 = x128 / 4; // effective_fraction_value;
                    buf.append((char) ('0' + x32 / 10));
                    buf.append((char) ('0' + x32 % 10));
                    if (fractional_notation == 128)
                    {
                        x128 = x128 % 4; // fraction_value;
                        // The 128ths remainder 0..3 is written as one digit by truncating
                        // remainder * 2.5, which gives '0', '2', '5' or '7'. parseDouble halves
                        // that digit to recover 0..3.
                        buf.append((char) ('0' + x128 * 2.5));
                    }
                    break;
                case 64:
                    buf.append(X32_RADIX_POINT);
                    buf.append(X32_RADIX_POINT);
                    // convert to 64ths
                    final long x64 = x128 / 2; // effective_fraction_value;
                    buf.append((char) ('0' + x64 / 10));
                    buf.append((char) ('0' + x64 % 10));
                    // An odd 128th prints '5' and an even one '0'. For 12.515625, x64 = 33 and the
                    // output is "12''330".
                    buf.append((char) ('0' + (x128 % 2) * 5));
                    break;
            }
        }
        if (isNegative)
        {
            buf.insert(0, negative_prefix);
            buf.append(negative_suffix);
        }
        else
        {
            buf.insert(0, positive_prefix);
            buf.append(positive_suffix);
        }
        return buf.toString();
    }

    /**
     * Parses a number in decimal or fractional (') notation.
     */
    private static double parseDouble(final String s)
    {
        // Text with no apostrophe goes to Double.parseDouble, which throws NumberFormatException
        // when malformed. Malformed fractional text returns NaN instead.
        if (isDecimalNotation(s))
            return Double.parseDouble(s);
        // parse fractional notation

        int sign = 0;
        double mantissa = 0, exp = 0;
        int xIndex = 0;
        int[] xWeights = null;

        final int n = s.length();
        for (int i = 0; i < n; ++i)
        {
            char c = s.charAt(i);
            // skip leading, trailing and repeated spaces
            if (c == ' ' && (i == 0 || i == n - 1 || s.charAt(i - 1) == ' '))
                continue;
            // There can be only one sign and it must be the first character
            // or follow a space.
            if (c == '-' || c == '+')
            {
                // A sign is accepted at most once, and only at the start or right after a space;
                // otherwise the result is NaN.
                if (i > 0 && s.charAt(i - 1) != ' ')
                    return Double.NaN;
                // double sign
                if (sign != 0)
                    return Double.NaN;
                sign = c == '-' ? -1 : 1;
                continue;
            }

            // The first apostrophe scales the integer part by 1E8 and selects the 32nds/128ths
            // weights. A second apostrophe switches to the 64ths weights. A third one is not a
            // digit and yields NaN.
            if (c == X32_RADIX_POINT)
            {
                if (exp == 0)
                {
                    exp = 100000000; // fraction weights are scaled by 1E8
                    mantissa *= exp;
                }
                if (xWeights == null)
                {
                    xWeights = X128_WEIGHTS;
                    continue;
                }
                else
                {
                    if (xWeights == X128_WEIGHTS)
                    {
                        xWeights = X64_WEIGHTS;
                        continue;
                    }
                }
            }
            if (c < '0' || c > '9')
            {
                return Double.NaN;
            }
            int digit = c - '0';
            if (exp == 0)
            {
                mantissa = 10. * mantissa + digit;
                continue;
            }
            // xIndex counts the digits after the apostrophes. Digits past the third match no case
            // and add nothing.
            switch (xIndex)
            {
                case 0:
                case 1:
                    mantissa += (double) (digit * xWeights[xIndex]);
                    break;
                case 2:
                    // Halving truncates, so '2' and '3' each add one 128th. This undoes the '0',
                    // '2', '5', '7' output of createX128Result.
                    int amount = (int) (digit / 2.);
                    mantissa += (double) (amount * xWeights[2]);
                    break;
            }
            xIndex += 1;
        }

        double result = mantissa;
        if (exp != 0)
            result = mantissa / exp;

        return sign < 0 ? -result : result;
    }

    /**
     * Returns true if the string contains no fractional radix point (').
     */
    private static boolean isDecimalNotation(final String s)
    {
        final int n = s.length();
        for (int i = 0; i < n; ++i)
        {
            if (s.charAt(i) == X32_RADIX_POINT)
                return false;
        }
        return true;
    }

    private boolean isX128FractionalNotation()
    {
        // Accepts 32, 64 and 128 but not the decimal setting 10.
        return fractional_notation % 32 == 0;
    }
}
