package com.sx.sporeaimod.ai;

public final class AIRequestPreparation {
    private AIRequestPreparation() {
    }

    public record Prepared(String prompt, AIRequestOptions options) {
    }

    public record CatalogResult(String text, int count) {
    }

    public interface CatalogSelector {
        CatalogResult select(String query, int limit);
    }

    public static Prepared prepare(String prompt, AIRequestOptions options, CatalogSelector selector) {
        if (options.catalogCandidateCount() > 0) {
            CatalogResult catalog = selector.select(prompt, options.catalogCandidateCount());
            if (catalog.count() > 0) {
                return new Prepared(prompt + "\n\n【可部署单位目录】\n" + catalog.text(), options);
            }
        }
        return new Prepared(prompt, options);
    }
}
