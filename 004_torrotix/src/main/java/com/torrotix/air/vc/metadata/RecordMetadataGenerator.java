package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;

import java.util.Collection;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Derives metadata from each stored version whose path passes one of its filters. When its
 * version changes, the metadata of the versions already stored is made again.
 */
public interface RecordMetadataGenerator {

    /** What a filter tests: the folder of a path, or the whole path. */
    public enum GeneratorFilterField {
        DIRECTORY,
        PATH
    }

    /** How a filter compares: equal, or SQL LIKE ("%" any run, "_" any one character). */
    public enum GeneratorFilterComparison {
        EQ,
        LIKE
    }

    public static class GeneratorFilter {
        private final GeneratorFilterField field;
        private final GeneratorFilterComparison comparison;
        private final String value;
        private final Pattern pattern;

        public GeneratorFilter(GeneratorFilterField field, GeneratorFilterComparison comparison,
                String value) {
            this.field = field;
            this.comparison = comparison;
            this.value = value;
            this.pattern = comparison == GeneratorFilterComparison.LIKE ? likePattern(value) : null;
        }

        private static Pattern likePattern(String like) {
            StringBuilder regex = new StringBuilder();
            for (char c : like.toCharArray()) {
                if (c == '%') {
                    regex.append(".*");
                }
                else if (c == '_') {
                    regex.append('.');
                }
                else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return Pattern.compile(regex.toString(), Pattern.DOTALL);
        }

        public boolean matches(String path) {
            String tested = field == GeneratorFilterField.DIRECTORY
                    ? PersistentRecord.getDirectory(path)
                    : path;
            return pattern == null ? value.equals(tested) : pattern.matcher(tested).matches();
        }
    }

    public int getGeneratorVersion();

    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent persistent);

    public Collection<GeneratorFilter> getFilters();

    public String getGeneratorDisplayName();

    /**
     * @return the id of the lock held while this generator's metadata is made again
     */
    public UUID getLockId();
}
