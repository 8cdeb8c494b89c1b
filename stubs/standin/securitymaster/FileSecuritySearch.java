/*
 * Stand-in for the security master's search service, which keeps the security data outside this
 * project. It searches the securities of a small file beside it, securities.csv (on the class path
 * as standin/securitymaster/securities.csv): a header line naming the columns, then one security a
 * line, its values separated by commas. The column QUOTESOURCE holds each security's quote source.
 * A security is found when the value matches one of its searched columns by the rule: "equals",
 * "starts with" or "contains" (the rule's name in any case).
 */
package standin.securitymaster;

import com.brirador.utils.securitymaster.search.ISearchSecurity;
import com.brirador.utils.securitymaster.search.SearchSecurityRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileSecuritySearch implements ISearchSecurity {

	private static final String QUOTE_SOURCE_COLUMN = "QUOTESOURCE";

	private final List<String> columns;
	private final List<String[]> securities = new ArrayList<String[]>();
	/** The quote sources each user's searches are limited to; a user not here sees all. */
	private final Map<String, Set<String>> quoteSources = new ConcurrentHashMap<String, Set<String>>();

	public FileSecuritySearch() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(FileSecuritySearch.class.getResourceAsStream("securities.csv"), "UTF-8"));
		try {
			columns = Arrays.asList(in.readLine().split(","));
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().length() > 0) {
					securities.add(line.split(",", -1));
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The fields asked of each security found, in file order, from the startIndex-th hit up to
	 * the one before the nextIndex-th (both counted from 0).
	 */
	public String[][] getSymbolDetails(String userID, String[] fields, String searchRule, String value, String[] searchOn, int startIndex,
			int nextIndex, boolean caseSensitive) throws Exception {
		int[] fieldColumns = indexesOf(fields);
		int[] searchColumns = indexesOf(searchOn);
		String rule = searchRule == null ? "" : searchRule.trim().toLowerCase();
		if (!rule.equals("equals") && !rule.equals("starts with") && !rule.equals("contains")) {
			throw new Exception("Unknown search rule: " + searchRule);
		}
		String wanted = caseSensitive ? value : value.toUpperCase();
		Set<String> allowed = quoteSources.get(userID);
		int quoteSource = columns.indexOf(QUOTE_SOURCE_COLUMN);
		List<String[]> page = new ArrayList<String[]>();
		int hits = 0;
		for (String[] security : securities) {
			if ((allowed == null || allowed.contains(security[quoteSource])) && matches(security, searchColumns, rule, wanted, caseSensitive)) {
				if (hits >= startIndex && hits < nextIndex) {
					String[] row = new String[fieldColumns.length];
					for (int i = 0; i < row.length; i++) {
						row[i] = security[fieldColumns[i]];
					}
					page.add(row);
				}
				hits++;
			}
		}
		return page.toArray(new String[page.size()][]);
	}

	public String[][] getSymbolDetails(SearchSecurityRequest request) throws Exception {
		return getSymbolDetails(request.getUserID(), request.getFields(), request.getSearchRule(), request.getValue(), request.getSearchOn(),
				request.getStartIndex(), request.getNextIndex(), request.isCaseSensitive());
	}

	/** None or an empty set lifts the user's limit. */
	public void updateQuoteSourceIds(String userID, Set<String> quoteSourceIDs) {
		if (quoteSourceIDs == null || quoteSourceIDs.isEmpty()) {
			quoteSources.remove(userID);
		} else {
			quoteSources.put(userID, new HashSet<String>(quoteSourceIDs));
		}
	}

	public String[] getDisplayColumns() {
		return columns.toArray(new String[columns.size()]);
	}

	public String[] getSearchColumns() {
		return columns.toArray(new String[columns.size()]);
	}

	private int[] indexesOf(String[] names) throws Exception {
		int[] indexes = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			indexes[i] = columns.indexOf(names[i]);
			if (indexes[i] < 0) {
				throw new Exception("Unknown column: " + names[i]);
			}
		}
		return indexes;
	}

	private static boolean matches(String[] security, int[] searchColumns, String rule, String wanted, boolean caseSensitive) {
		for (int column : searchColumns) {
			String text = caseSensitive ? security[column] : security[column].toUpperCase();
			if (rule.equals("equals") ? text.equals(wanted) : rule.equals("starts with") ? text.startsWith(wanted) : text.contains(wanted)) {
				return true;
			}
		}
		return false;
	}
}
