/*
 * Checks that the display price is the amount divided by the month count, in the product's
 * currency: 59_990_000 over 12 is 4.999…, shown as €5.00, not the "59,99 €" string.
 */
package app.model

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class ProductPriceTest {
    @Test
    fun thePriceShownIsTheTotalPerMonthInTheProductsCurrency() {
        val locale = Locale.getDefault()
        // The US locale fixes the decimal point and symbol placement that the expected strings
        // use, and the finally block restores the old default.
        Locale.setDefault(Locale.US)
        try {
            assertEquals("€5.00", ProductPrice(59_990_000, "59,99 €", "yearly_sub_nov_2022", "EUR", 12).getDisplayPrice())
            assertEquals("$3.33", ProductPrice(19_990_000, "$19.99", "6months_sub_nov_2022", "USD", 6).getDisplayPrice())
        } finally {
            Locale.setDefault(locale)
        }
    }
}
