package com.brimetra.cardassessor.oauth2.model

class ApiSessionConfiguration private constructor() {

    companion object {
        private val instance = ApiSessionConfiguration()

        @Synchronized
        fun getInstance(): ApiSessionConfiguration {
            return instance
        }

        /**
         * Sets the environment and configuration on the shared instance and returns it.
         *
         * @param[apiEnvironment] The environment the SDK intends to use (Production|Sandbox)
         * @param[apiConfiguration] The values of Client Id, Scopes and Redirect Uri
         */
        fun initialize(apiEnvironment: ApiEnvironment, apiConfiguration: ApiConfiguration): ApiSessionConfiguration {
            // Both fields are overwritten on the single shared instance, so each call replaces
            // earlier values.
            instance.apiEnvironment = apiEnvironment
            instance.apiConfiguration = apiConfiguration
            return instance
        }
    }

    var apiEnvironment: ApiEnvironment = ApiEnvironment.PRODUCTION
        private set
    /**
     * Stays null until initialize has run at least once.
     */
    var apiConfiguration: ApiConfiguration? = null
        private set
}
