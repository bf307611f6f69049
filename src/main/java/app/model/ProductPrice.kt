package app.model

import java.text.NumberFormat
import java.util.Currency

/**
 * Représente un produit proposé
 */
class ProductPrice(
    private val micros: Long,
    _formattedPrice: String,
    _subID: String,
    _currencyCode: String,
    private val divisor: Int
) {
    val formattedPrice: String = _formattedPrice
    val subId: String = _subID
    private val currencyCode: String = _currencyCode

    /**
     * Retourne le prix du produit (en unités) divisé par divisor
     */
    fun getPrice(): Float {
        // Micros are millionths of a unit: 4990000 micros with divisor 2 give 4.99 / 2 = 2.495; a
        // zero divisor yields Infinity or NaN.
        return micros / 1000000f / divisor
    }

    /**
     * Retourne le prix du produit formaté pour affichage
     */
    fun getDisplayPrice(): String {
        return formatAmount(getPrice())
    }

    /**
     * Formate un montant dans la devise du produit
     *
     * @param amount  Montant à formater
     * @return  Montant formaté pour affichage, contenant le montant et la devise
     */
    private fun formatAmount(amount: Float): String {
        // Uses the default locale, so separators and symbol placement vary.
        val formatter = NumberFormat.getCurrencyInstance()
        formatter.maximumFractionDigits = 2
        // Throws IllegalArgumentException for an unknown ISO 4217 code.
        formatter.currency = Currency.getInstance(currencyCode)
        return formatter.format(amount)
    }
}
