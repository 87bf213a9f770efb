package com.google.android.common.http;

import android.content.ContentResolver;

import com.google.android.gsf.Gservices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * URL rewrite rules from the Gservices settings. A setting {@code url:<name>} holds
 * {@code <url prefix> rewrite <new prefix>} or {@code <url prefix> block}; the rule with the
 * longest matching prefix applies.
 */
public class UrlRules {
    private static final String PREFIX = "url:";

    /** One rule: a URL prefix and its replacement, or null to block. */
    public static class Rule {
        public static final Rule DEFAULT = new Rule("DEFAULT", "", "");

        public final String mName;
        public final String mPrefix;
        public final String mRewrite;

        public Rule(String name, String prefix, String rewrite) {
            mName = name;
            mPrefix = prefix;
            mRewrite = rewrite;
        }

        /** The rewritten URL, the same instance when unchanged, or null when blocked. */
        public String apply(String url) {
            if (mRewrite == null) {
                return null;
            }
            return this == DEFAULT ? url : mRewrite + url.substring(mPrefix.length());
        }
    }

    private final List<Rule> mRules;

    private UrlRules(List<Rule> rules) {
        mRules = rules;
    }

    public static UrlRules getRules(ContentResolver resolver) {
        List<Rule> rules = new ArrayList<Rule>();
        for (Map.Entry<String, String> setting
                : Gservices.getStringsByPrefix(resolver, PREFIX).entrySet()) {
            String[] words = setting.getValue().trim().split("\\s+");
            String name = setting.getKey().substring(PREFIX.length());
            if (words.length == 3 && words[1].equals("rewrite")) {
                rules.add(new Rule(name, words[0], words[2]));
            } else if (words.length == 2 && words[1].equals("block")) {
                rules.add(new Rule(name, words[0], null));
            }
        }
        return new UrlRules(rules);
    }

    public Rule matchRule(String url) {
        Rule match = Rule.DEFAULT;
        for (Rule rule : mRules) {
            if (url.startsWith(rule.mPrefix) && rule.mPrefix.length() > match.mPrefix.length()) {
                match = rule;
            }
        }
        return match;
    }
}
