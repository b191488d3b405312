/*
 * Persists the review steps in steps.json as one list held under a single fixed key.
 */
package com.brinorix.sca.scar.server.preference.handler;

import com.brinorix.sca.scar.server.preference.domain.ReviewStep;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Optional;

public class ReviewStepsHandler extends PreferencesStorageHandler<List<ReviewStep>> {

    private static final String KEY = "steps";

    public ReviewStepsHandler(ObjectMapper objectMapper) {
        super ("steps.json", objectMapper, objectMapper.getTypeFactory().constructCollectionType(List.class, ReviewStep.class));
    }

    /**
     * Made public; it counts map keys, so it returns 0 before any setSteps call and 1 afterwards,
     * not the number of steps.
     */
    @Override
    public int count() { return super.count(); }

    public Optional<List<ReviewStep>> getSteps() {
        return findByKey(KEY);
    }

    public void setSteps(List<ReviewStep> steps) {
        update(KEY, steps);
    }
}
