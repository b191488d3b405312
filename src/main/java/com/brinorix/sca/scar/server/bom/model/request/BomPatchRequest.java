/*
 * Request body for partial changes to a BOM, made of three nested sub-requests: category, policy
 * and review step. Each is an independent field that stays null until its setter is called. Only
 * the parts that were set carry a change. The class only carries data; its getters return the
 * fields as stored.
 */
package com.brinorix.sca.scar.server.bom.model.request;

/**
 * Changes to a BOM; each part is optional.
 */
public class BomPatchRequest {

    private ChangeComponentsCategoryRequest changeCategory;
    private ChangePolicyRequest changePolicyRequest;
    /**
     * Named without the Request suffix, unlike the policy field, so its getter and setter names
     * differ in style.
     */
    private ChangeReviewStepRequest changeReviewStep;

    public ChangeComponentsCategoryRequest getChangeCategory() {
        return changeCategory;
    }

    public void setChangeCategory(ChangeComponentsCategoryRequest changeCategory) {
        this.changeCategory = changeCategory;
    }

    public ChangePolicyRequest getChangePolicyRequest() {
        return changePolicyRequest;
    }

    public void setChangePolicyRequest(ChangePolicyRequest changePolicyRequest) {
        this.changePolicyRequest = changePolicyRequest;
    }

    public ChangeReviewStepRequest getChangeReviewStep() {
        return changeReviewStep;
    }

    public void setChangeReviewStep(ChangeReviewStepRequest changeReviewStep) {
        this.changeReviewStep = changeReviewStep;
    }

    /**
     * Links the BOM to another license policy.
     */
    public static class ChangePolicyRequest {
        /**
         * Stored as given; a null or unknown policy id is not checked here.
         */
        private String policyId;

        public String getPolicyId() {
            return policyId;
        }

        public void setPolicyId(String policyId) {
            this.policyId = policyId;
        }
    }

    /**
     * Moves the BOM to another review step (its index).
     */
    public static class ChangeReviewStepRequest {
        /**
         * A primitive int, so a step that was never set reads as 0 and cannot be told apart from
         * an explicit 0.
         */
        private int step;

        public int getStep() {
            return step;
        }

        public void setStep(int step) {
            this.step = step;
        }
    }
}
