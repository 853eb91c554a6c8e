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
        if (options.catalogCandidateCount() <= 0) {
            return new Prepared(prompt, options);
        }
        CatalogResult catalog = selector.select(prompt, options.catalogCandidateCount());
        if (catalog.count() <= 0) {
            return new Prepared(prompt, options);
        }
        return new Prepared(prompt + "\n\n" + CATALOG_HEADING + "\n" + catalog.text(), options);
    }
}
