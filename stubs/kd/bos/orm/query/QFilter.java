// Stand-in of the kd.bos platform API: a filter "<property path> <operator> <value>", combined with and/or.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Operators: = == != <> > >= < <= in, not in, like, not like, is null, is not null. The property is a field, a
 * dotted path through references ({@code model.number}), an entry field ({@code entryentity.x}) or a multi-reference.
 * {@code and}/{@code or} change this filter and return it; the parts combine from left to right.
 */
public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		if (property == null || cp == null) {
			throw new IllegalArgumentException("QFilter needs a property and an operator");
		}
		this.property = property.trim();
		this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		this.value = value;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter and(QFilter other) {
		nests.add(new Object[] { "AND", other });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		nests.add(new Object[] { "OR", other });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	private static final Pattern TERM = Pattern.compile(
			"^\\s*([\\w.]+)\\s*(=|==|!=|<>|>=|<=|>|<|not\\s+in|in|not\\s+like|like)\\s*\\?\\s*$", Pattern.CASE_INSENSITIVE);

	/** Parses terms {@code <property> <operator> ?} joined by and, one parameter per term. */
	public static QFilter of(String expression, Object... params) {
		String[] terms = expression.split("(?i)\\s+and\\s+");
		if (params == null || params.length != terms.length) {
			throw new IllegalArgumentException(terms.length + " parameters expected for \"" + expression + "\"");
		}
		QFilter result = null;
		for (int i = 0; i < terms.length; i++) {
			Matcher m = TERM.matcher(terms[i]);
			if (!m.matches()) {
				throw new IllegalArgumentException("Cannot parse filter term \"" + terms[i] + "\" of \"" + expression + "\"");
			}
			QFilter term = new QFilter(m.group(1), m.group(2), params[i]);
			result = result == null ? term : result.and(term);
		}
		return result;
	}

	/** The property path (for the storage layer). */
	public String getProperty() {
		return property;
	}

	/** The operator, lower case with single spaces (for the storage layer). */
	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** The and/or parts in order: {"AND"|"OR", QFilter} (for the storage layer). */
	public List<Object[]> getNests() {
		return Collections.unmodifiableList(nests);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
		for (Object[] n : nests) {
			sb.insert(0, "(").append(" ").append(n[0]).append(" ").append(n[1]).append(")");
		}
		return sb.toString();
	}
}
