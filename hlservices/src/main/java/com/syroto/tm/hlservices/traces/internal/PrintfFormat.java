package com.syroto.tm.hlservices.traces.internal;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Formats a C printf format string with Java arguments, as the target's C library would: the
 * conversions <code>d i u o x X c s e E f F g G p %</code>, the flags <code>- + space # 0</code>,
 * the width and precision (also as <code>*</code>), the length modifiers <code>hh h l ll L q j z
 * t</code> and the positional arguments <code>%n$</code> and <code>*n$</code>. Integers are those
 * of a 32-bit target: <code>int</code> and <code>long</code> are 32 bits, <code>long long</code>
 * 64. Any other text is copied unchanged.
 */
public class PrintfFormat {

	/** The parts of the format: literal Strings and conversions. */
	private final List<Object> parts = new ArrayList<Object>();

	/** One conversion specification. */
	private static class Spec {
		/**
		 * -1 takes the next sequential argument; otherwise this is a 0-based position, so %3$d
		 * gives 2.
		 */
		int argIndex = -1;
		boolean left, plus, space, alternate, zero;
		/**
		 * -2 means no '*' and -1 means '*' taking the next argument; zero or more is a positional
		 * index. A width of -1 means none.
		 */
		int width = -1, widthArg = -2;
		/**
		 * A precision of -1 means none; precisionArg follows the same rule as widthArg.
		 */
		int precision = -1, precisionArg = -2;
		String length = ""; //$NON-NLS-1$
		char conversion;
	}

	/**
	 * Parses a format string.
	 * 
	 * @param fmt
	 *            the C format string
	 * @throws IllegalArgumentException
	 *             if a conversion specification is incomplete or unknown
	 */
	public PrintfFormat(String fmt) {
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < fmt.length()) {
			char c = fmt.charAt(i++);
			if (c != '%') {
				text.append(c);
				continue;
			}
			Spec spec = new Spec();
			int start = i;
			int n = digits(fmt, i);
			// Digits not followed by '$' are left in place and read again as flags and width. For
			// "%05d" the '0' becomes the zero flag and 5 the width.
			if (n > i && n < fmt.length() && fmt.charAt(n) == '$') {
				spec.argIndex = Integer.parseInt(fmt.substring(i, n)) - 1;
				i = n + 1;
			}
			for (; i < fmt.length() && "-+ #0".indexOf(fmt.charAt(i)) >= 0; i++) { //$NON-NLS-1$
				switch (fmt.charAt(i)) {
				case '-': spec.left = true; break;
				case '+': spec.plus = true; break;
				case ' ': spec.space = true; break;
				case '#': spec.alternate = true; break;
				default: spec.zero = true;
				}
			}
			if (i < fmt.length() && fmt.charAt(i) == '*') {
				n = digits(fmt, ++i);
				spec.widthArg = -1;
				if (n > i && n < fmt.length() && fmt.charAt(n) == '$') {
					spec.widthArg = Integer.parseInt(fmt.substring(i, n)) - 1;
					i = n + 1;
				}
			} else if ((n = digits(fmt, i)) > i) {
				spec.width = Integer.parseInt(fmt.substring(i, n));
				i = n;
			}
			if (i < fmt.length() && fmt.charAt(i) == '.') {
				i++;
				if (i < fmt.length() && fmt.charAt(i) == '*') {
					n = digits(fmt, ++i);
					spec.precisionArg = -1;
					if (n > i && n < fmt.length() && fmt.charAt(n) == '$') {
						spec.precisionArg = Integer.parseInt(fmt.substring(i, n)) - 1;
						i = n + 1;
					}
				} else {
					n = digits(fmt, i);
					// A '.' with no digits means precision 0, as in C.
					spec.precision = n > i ? Integer.parseInt(fmt.substring(i, n)) : 0;
					i = n;
				}
			}
			n = i;
			// Length letters are accepted in any combination. Only hh, h, ll, q and j change how
			// integers are formatted; any other length gives 32 bits.
			while (n < fmt.length() && "hlLqjzt".indexOf(fmt.charAt(n)) >= 0) { //$NON-NLS-1$
				n++;
			}
			spec.length = fmt.substring(i, n);
			i = n;
			if (i >= fmt.length() || "diuoxXcseEfFgGp%".indexOf(fmt.charAt(i)) < 0) { //$NON-NLS-1$
				throw new IllegalArgumentException("Bad conversion at " + (start - 1) + " in: " + fmt); //$NON-NLS-1$ //$NON-NLS-2$
			}
			spec.conversion = fmt.charAt(i++);
			// "%%" joins the literal text, takes no argument, and any flags or width on it are
			// dropped.
			if (spec.conversion == '%') {
				text.append('%');
				continue;
			}
			if (text.length() > 0) {
				parts.add(text.toString());
				text.setLength(0);
			}
			parts.add(spec);
		}
		if (text.length() > 0) {
			parts.add(text.toString());
		}
	}

	/**
	 * Formats the arguments.
	 * 
	 * @param args
	 *            the arguments: Numbers for the numeric conversions and %c, any object for %s
	 * @return the formatted text
	 * @throws IllegalArgumentException
	 *             if an argument is missing
	 */
	public String sprintf(Object[] args) {
		StringBuilder out = new StringBuilder();
		int next = 0;
		for (Object part : parts) {
			if (part instanceof String) {
				out.append((String) part);
				continue;
			}
			Spec spec = (Spec) part;
			boolean left = spec.left;
			int width = spec.width;
			// Arguments are taken in C order: the '*' width, then the '*' precision, then the
			// value. Positional ones do not advance next.
			if (spec.widthArg != -2) {
				width = ((Number) arg(args, spec.widthArg < 0 ? next++ : spec.widthArg)).intValue();
				// A negative '*' width means left-justify. A negative '*' precision counts as
				// none.
				if (width < 0) {
					left = true;
					width = -width;
				}
			}
			int precision = spec.precision;
			if (spec.precisionArg != -2) {
				precision = ((Number) arg(args, spec.precisionArg < 0 ? next++ : spec.precisionArg)).intValue();
				if (precision < 0) {
					precision = -1;
				}
			}
			Object arg = arg(args, spec.argIndex < 0 ? next++ : spec.argIndex);
			format(out, spec, arg, left, width, precision);
		}
		return out.toString();
	}

	private static Object arg(Object[] args, int index) {
		if (index >= args.length) {
			throw new IllegalArgumentException("Missing argument " + (index + 1)); //$NON-NLS-1$
		}
		return args[index];
	}

	private static int digits(String s, int i) {
		while (i < s.length() && Character.isDigit(s.charAt(i))) {
			i++;
		}
		return i;
	}

	private static void format(StringBuilder out, Spec spec, Object arg, boolean left, int width, int precision) {
		char conv = spec.conversion;
		String sign = ""; //$NON-NLS-1$
		String prefix = ""; //$NON-NLS-1$
		String body;
		boolean zeroPad = spec.zero && !left;
		switch (conv) {
		case 'c':
			// Only the low 8 bits are used, so 321 prints 'A'.
			body = String.valueOf((char) (((Number) arg).intValue() & 0xFF));
			zeroPad = false;
			break;
		case 's':
			body = String.valueOf(arg);
			if (precision >= 0 && precision < body.length()) {
				body = body.substring(0, precision);
			}
			zeroPad = false;
			break;
		case 'e': case 'E': case 'f': case 'F': case 'g': case 'G':
			double d = ((Number) arg).doubleValue();
			// 1 / d < 0 picks out -0.0, so it prints "-0.000000" as in C.
			if (d < 0 || (d == 0 && 1 / d < 0)) {
				sign = "-"; //$NON-NLS-1$
			} else if (spec.plus || spec.space) {
				sign = spec.plus ? "+" : " "; //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				body = Double.isNaN(d) ? "nan" : "inf"; //$NON-NLS-1$ //$NON-NLS-2$
				zeroPad = false;
			} else {
				// new BigDecimal(double) keeps the exact binary value. 2.675 is stored just below
				// 2.675, so "%.2f" gives "2.67" as in C.
				body = formatDouble(new BigDecimal(Math.abs(d)), Character.toLowerCase(conv), precision < 0 ? 6 : precision, spec.alternate);
			}
			if (Character.isUpperCase(conv)) {
				body = body.toUpperCase(Locale.ROOT);
			}
			break;
		default: // d i u o x X p
			long value = ((Number) arg).longValue();
			boolean wide = spec.length.equals("ll") || spec.length.equals("q") || spec.length.equals("j"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (spec.length.equals("hh")) { //$NON-NLS-1$
				// The value is truncated to the target type: "%hhd" of 300 gives 44.
				value = (byte) value;
			} else if (spec.length.equals("h")) { //$NON-NLS-1$
				value = (short) value;
			} else if (!wide) {
				value = (int) value;
			}
			if (conv == 'd' || conv == 'i') {
				body = Long.toString(value);
				if (value < 0) {
					sign = "-"; //$NON-NLS-1$
					body = body.substring(1);
				} else if (spec.plus || spec.space) {
					sign = spec.plus ? "+" : " "; //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				if (!wide) {
					// Negative values were sign-extended by the casts above, and the mask restores
					// the unsigned value: "%x" of -1 gives ffffffff, "%hhx" gives ff.
					value &= spec.length.equals("hh") ? 0xFFL : spec.length.equals("h") ? 0xFFFFL : 0xFFFFFFFFL; //$NON-NLS-1$ //$NON-NLS-2$
				}
				int radix = conv == 'u' ? 10 : conv == 'o' ? 8 : 16;
				body = Long.toUnsignedString(value, radix);
				if (conv == 'p' || (spec.alternate && value != 0 && radix == 16)) {
					prefix = conv == 'X' ? "0X" : "0x"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (conv == 'X') {
					body = body.toUpperCase(Locale.ROOT);
				}
			}
			if (precision >= 0) {
				zeroPad = false;
				// "%.0d" of 0 prints nothing; with '#', "%#.0o" still gets the "0" below.
				if (precision == 0 && value == 0) {
					body = ""; //$NON-NLS-1$
				}
				while (body.length() < precision) {
					body = "0" + body; //$NON-NLS-1$
				}
			}
			if (conv == 'o' && spec.alternate && !body.startsWith("0")) { //$NON-NLS-1$
				body = "0" + body; //$NON-NLS-1$
			}
		}
		// Zero padding goes after the sign and prefix: "%#08x" of 255 gives "0x0000ff".
		int pad = width - sign.length() - prefix.length() - body.length();
		if (pad <= 0) {
			out.append(sign).append(prefix).append(body);
		} else if (left) {
			out.append(sign).append(prefix).append(body).append(repeat(' ', pad));
		} else if (zeroPad) {
			out.append(sign).append(prefix).append(repeat('0', pad)).append(body);
		} else {
			out.append(repeat(' ', pad)).append(sign).append(prefix).append(body);
		}
	}

	/**
	 * @param abs
	 *            the exact, non-negative value
	 * @param conv
	 *            e, f or g
	 * @return the digits as C writes them, rounded half to even on the exact value
	 */
	private static String formatDouble(BigDecimal abs, char conv, int precision, boolean alternate) {
		if (conv == 'f') {
			String s = abs.setScale(precision, RoundingMode.HALF_EVEN).toPlainString();
			return alternate && precision == 0 ? s + "." : s; //$NON-NLS-1$
		}
		int p = conv == 'g' && precision == 0 ? 1 : precision;
		// The exponent is taken after rounding, so "%g" of 999999.5 rounds to 1000000, reaches
		// exponent 6, and switches to "1e+06".
		int exponent = exponent(abs, conv == 'g' ? p - 1 : p);
		if (conv == 'g') {
			String s;
			if (exponent < p && exponent >= -4) {
				// Scale p - 1 - exponent keeps p significant digits: 0.0001234 with p 6 gives
				// "0.000123400" before the zeros are stripped.
				s = abs.setScale(p - 1 - exponent, RoundingMode.HALF_EVEN).toPlainString();
			} else {
				s = formatDouble(abs, 'e', p - 1, alternate);
			}
			if (!alternate && s.indexOf('.') >= 0) {
				int e = s.indexOf('e');
				String mantissa = e < 0 ? s : s.substring(0, e);
				// Only the mantissa is stripped, so an exponent such as e+00 stays whole.
				mantissa = mantissa.replaceAll("0+$", "").replaceAll("\\.$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				s = e < 0 ? mantissa : mantissa + s.substring(e);
			}
			return alternate && s.indexOf('.') < 0 && s.indexOf('e') < 0 ? s + "." : s; //$NON-NLS-1$
		}
		String digits = abs.signum() == 0 ? "0" //$NON-NLS-1$
				: abs.round(new MathContext(precision + 1, RoundingMode.HALF_EVEN)).unscaledValue().toString();
		// Rounding adds no digits to a short value, so 1 with precision 6 is padded to "1000000".
		digits = (digits + repeat('0', precision + 1)).substring(0, precision + 1);
		StringBuilder s = new StringBuilder(digits.substring(0, 1));
		if (precision > 0 || alternate) {
			s.append('.').append(digits.substring(1));
		}
		s.append(exponent < 0 ? "e-" : "e+"); //$NON-NLS-1$ //$NON-NLS-2$
		// The exponent has at least two digits, as in C: e+05, e+100.
		if (Math.abs(exponent) < 10) {
			s.append('0');
		}
		return s.append(Math.abs(exponent)).toString();
	}

	/**
	 * @return the decimal exponent of the value once rounded to precision + 1 significant digits
	 */
	private static int exponent(BigDecimal abs, int precision) {
		if (abs.signum() == 0) {
			return 0;
		}
		BigDecimal rounded = abs.round(new MathContext(precision + 1, RoundingMode.HALF_EVEN));
		return rounded.precision() - rounded.scale() - 1;
	}

	private static String repeat(char c, int count) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count; i++) {
			s.append(c);
		}
		return s.toString();
	}
}
