/*
 * Holds the single title that PaymentTypeSelectionAdapter shows as a row.
 */
package com.garrotra.coatcheck.models

data class AppIntroModel(val title: String)
