/*
 * Plain JVM tests, with no Robolectric runner, cover two lookups: LangMapping choosing text by
 * locale, and the fromRaw parsers turning wire strings into enum values. Each fromRaw check pairs
 * a match with a near miss in case or wording that must give null. So matching is exact and
 * case-sensitive, and there is no fallback value.
 */
package com.pelmevan.splusrewards

import com.pelmevan.splusrewards.api.PaymentReqAccAgeIndicator
import com.pelmevan.splusrewards.api.PaymentReqAccChangeIndicator
import com.pelmevan.splusrewards.api.PaymentReqAccType
import com.pelmevan.splusrewards.util.LangMapping
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PaymentRulesTest {
    @Test
    fun langMappingPicksTheLanguageOfExactlyThreeLocales() {
        val msg = LangMapping.OK
        assertEquals("OK", msg.getLocalizedString(Locale.US))
        assertEquals("確定", msg.getLocalizedString(Locale.TRADITIONAL_CHINESE))
        assertEquals("确定", msg.getLocalizedString(Locale.SIMPLIFIED_CHINESE))
        // zh-HK gets the English text, so Chinese text is chosen only for the Taiwan and China
        // locales, not by the "zh" language alone.
        assertEquals("OK", msg.getLocalizedString(Locale("zh", "HK")))
    }

    @Test
    fun fromRawMatchesTheWireStringExactly() {
        // The constant is spelled Authorized while its wire string is "Authorised"; the lowercase
        // form gives null.
        assertEquals(AdyenResult.Authorized, AdyenResult.fromRaw("Authorised"))
        assertNull(AdyenResult.fromRaw("authorised"))
        assertEquals(AdyenResultInfo.Refused, AdyenResultInfo.fromRaw("Refused"))
        assertNull(AdyenResultInfo.fromRaw("REFUSED"))
        assertEquals(PaymentReqAccAgeIndicator.LessThan30Days, PaymentReqAccAgeIndicator.fromRaw("lessThan30Days"))
        assertNull(PaymentReqAccAgeIndicator.fromRaw("LessThan30Days"))
        assertEquals(PaymentReqAccChangeIndicator.MoreThan60Days, PaymentReqAccChangeIndicator.fromRaw("moreThan60Days"))
        // A string that isn't listed also gives null rather than a default.
        assertNull(PaymentReqAccChangeIndicator.fromRaw("notApplicable"))
        assertEquals(PaymentReqAccType.Credit, PaymentReqAccType.fromRaw("credit"))
        assertNull(PaymentReqAccType.fromRaw("Credit"))
    }
}
