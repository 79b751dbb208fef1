// Stand-in for the host's WildcardMatcher: accepts the texts matching any of its patterns, where
// '*' stands for any run of characters and '?' for one character; a single pattern text may list
// several patterns separated by commas.
package com.garnolor.dqc.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class WildcardMatcher {

    private final List<Pattern> patterns = new ArrayList<>();

    /**
     * @param wildcards the patterns
     * @param caseSensitive whether case matters
     */
    public WildcardMatcher(String[] wildcards, boolean caseSensitive) {
        for (String w : wildcards) {
            add(w, caseSensitive);
        }
    }

    /**
     * @param wildcards comma separated patterns
     * @param caseSensitive whether case matters
     */
    public WildcardMatcher(String wildcards, boolean caseSensitive) {
        for (String w : wildcards.split(",")) {
            add(w.trim(), caseSensitive);
        }
    }

    private void add(String wildcard, boolean caseSensitive) {
        StringBuilder re = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*') {
                re.append(".*");
            } else if (c == '?') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        patterns.add(Pattern.compile(re.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
    }

    /**
     * @param text the text; null matches nothing
     * @return whether a pattern matches the whole text
     */
    public boolean accepts(String text) {
        if (text == null) {
            return false;
        }
        for (Pattern p : patterns) {
            if (p.matcher(text).matches()) {
                return true;
            }
        }
        return false;
    }
}
