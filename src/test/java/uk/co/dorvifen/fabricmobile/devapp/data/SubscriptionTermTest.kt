/*
 * Checks SubscriptionTerm's handling of ISO 8601 duration strings: the issue count it gives for
 * one period at 12 issues a year, and how a term is worded, with and without a forced unit.
 */
package uk.co.dorvifen.fabricmobile.devapp.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionTermTest {

    @Test
    fun isoTermGivesItsIssuesPerPeriod() {
        assertEquals(12, SubscriptionTerm.issuesPerSubscriptionPeriod("P1Y", 12))
        assertEquals(2, SubscriptionTerm.issuesPerSubscriptionPeriod("P3M", 12))
        // A zero-length term gives null, not 0.
        assertNull(SubscriptionTerm.issuesPerSubscriptionPeriod("P0D", 12))
    }

    @Test
    fun humanReadableTermUsesTheLargestUnitThatFits() {
        assertEquals("1 year", SubscriptionTerm.fromString("P1Y")!!.toHumanReadableTerm())
        // ignoreQuantifierIfOne drops the leading 1 from a one-unit term, leaving only the unit
        // word.
        assertEquals("month", SubscriptionTerm.fromString("P1M")!!.toHumanReadableTerm(ignoreQuantifierIfOne = true))
        // forceUnit converts two weeks into 14 days instead of wording it in weeks.
        assertEquals("14 days", SubscriptionTerm.fromString("P2W")!!.toHumanReadableTerm(forceUnit = SubscriptionTerm.SubsTermTimeUnit.DAYS))
        // One week and three days are summed into 10 days.
        assertEquals("10 days", SubscriptionTerm.fromString("P1W3D")!!.toHumanReadableTerm())
    }
}
