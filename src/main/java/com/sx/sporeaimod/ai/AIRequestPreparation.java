package com.sx.sporeaimod.ai;

/**
 * Adds the unit catalog to a prompt when the options ask for catalog candidates.
 */
public final class AIRequestPreparation {
    private static final String CATALOG_HEADING = "【可部署单位目录】";

    private AIRequestPreparation() {
    }

    public record Prepared(String prompt, AIRequestOptions options) {
    }

    public record CatalogResult(String text, int count) {
    }

    @FunctionalInterface
    public interface CatalogSelector {
        CatalogResult select(String query, int limit);
    }

    /**
     * The prompt is the selector's query. The catalog goes under its heading after a blank line,
     * and only when the selector found some units.
     */
    public static Prepared prepare(String prompt, AIRequestOptions options, CatalogSelector selector) {
        String base = prompt == null ? "" : prompt;
        if (options == null || options.catalogCandidateCount() <= 0 || selector == null) {
            return new Prepared(base, options);
        }
        CatalogResult catalog = selector.select(base, options.catalogCandidateCount());
        if (catalog == null || catalog.count() <= 0 || catalog.text() == null || catalog.text().isBlank()) {
            return new Prepared(base, options);
        }
        return new Prepared(base + "\n\n" + CATALOG_HEADING + "\n" + catalog.text(), options);
    }
}
