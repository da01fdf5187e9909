package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.observability.api.health.ITagAcceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Accepts an event when one of its tags matches a rule and its level is at least the rule level.
 * Specification: comma separated rules {@code pattern=LEVEL}, {@code *} matching any characters,
 * e.g. {@code "jdbc*=FINE,datastore=INFO"}.
 */
public class TagAcceptor implements ITagAcceptor {

	private final List<Pattern> patterns;
	private final List<Level> levels;

	private TagAcceptor(final List<Pattern> patterns, final List<Level> levels) {
		this.patterns = patterns;
		this.levels = levels;
	}

	/**
	 * @param specification the rules, see the class comment
	 * @return the acceptor
	 */
	public static ITagAcceptor createFromStringSpecification(final String specification) {
		final List<Pattern> patterns = new ArrayList<>();
		final List<Level> levels = new ArrayList<>();
		for (final String rule : specification.split(",")) {
			final String trimmed = rule.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			final int eq = trimmed.lastIndexOf('=');
			if (eq < 0) {
				throw new IllegalArgumentException("Invalid tag rule '" + trimmed + "', expected pattern=LEVEL");
			}
			final String glob = trimmed.substring(0, eq).trim();
			patterns.add(Pattern.compile(Pattern.quote(glob).replace("*", "\\E.*\\Q")));
			levels.add(Level.parse(trimmed.substring(eq + 1).trim()));
		}
		return new TagAcceptor(patterns, levels);
	}

	@Override
	public boolean accept(final Set<String> tags, final Level level) {
		for (int i = 0; i < this.patterns.size(); i++) {
			if (level.intValue() < this.levels.get(i).intValue()) {
				continue;
			}
			final Pattern pattern = this.patterns.get(i);
			for (final String tag : tags) {
				if (pattern.matcher(tag).matches()) {
					return true;
				}
			}
		}
		return false;
	}
}
