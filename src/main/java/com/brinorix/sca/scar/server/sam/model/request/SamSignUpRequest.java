/*
 * Sign-up body built through a nested builder. The builder collects name, email and password, and
 * build() copies them into a new request. Each request also holds an AccountIdentities object
 * whose two flags are fixed to true, so every serialized sign-up carries reporter and data both
 * set to true. The request has getters but no setters, so its values are set once at construction.
 */
package com.brinorix.sca.scar.server.sam.model.request;

public class SamSignUpRequest {

    private String firstName;
    private String lastName;
    private String email;
    private String password;
    /**
     * Created with the request and never replaced, since no setter or builder method touches it.
     */
    private final AccountIdentities identities = new AccountIdentities();

    // -----------------------------------------------------------------------------------------
    // Accessors
    // -----------------------------------------------------------------------------------------

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public AccountIdentities getIdentities() {
        return identities;
    }

    // -----------------------------------------------------------------------------------------
    // Constructor + Builder
    // -----------------------------------------------------------------------------------------

    SamSignUpRequest(String firstName, String lastName, String email, String password) {
        // Performs no checks, so any part left null stays null. Being package-private, this
        // constructor leaves builder() as the way in from other packages.
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
    }

    public static SamSignUpRequestBuilder builder() {
        return new SamSignUpRequestBuilder();
    }

    public static class SamSignUpRequestBuilder {
        private String firstName;
        private String lastName;
        private String email;
        private String password;

        SamSignUpRequestBuilder() {
        }

        public SamSignUpRequestBuilder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public SamSignUpRequestBuilder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public SamSignUpRequestBuilder email(String email) {
            this.email = email;
            return this;
        }

        public SamSignUpRequestBuilder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values, so one builder can
         * yield several requests. Any field never set is passed on as null.
         */
        public SamSignUpRequest build() {
            return new SamSignUpRequest(this.firstName, this.lastName, this.email, this.password);
        }

        public String toString() {
            return "SamSignUpRequest.SamSignUpRequestBuilder(firstName=" + this.firstName + ", lastName=" + this.lastName + ", email=" + this.email + ", password=" + this.password + ")";
        }
    }

    public static class AccountIdentities {

        /**
         * Both flags are constant true, with no way to set them.
         */
        private final boolean reporter = true;
        private final boolean data = true;

        public boolean isReporter() {
            return reporter;
        }

        public boolean isData() {
            return data;
        }
    }
}
