/*
 * Holds a subscription length as separate day, week, month and year counts, parsed from an ISO
 * 8601 style duration such as "P3M" and turned into day or week totals or an English label.
 * fromString builds instances, issuesPerSubscriptionPeriod uses the week total to estimate an
 * issue count, and toHumanReadableTerm picks a unit for display, recursing once when a unit is
 * forced. Totals use fixed approximations: a month is 30 days or 4 weeks, and a year is 365 days
 * or 52 weeks.
 */
package uk.co.dorvifen.fabricmobile.devapp.data

import android.util.Log
import kotlin.math.floor

class SubscriptionTerm(
    private val days: Int = 0,
    private val weeks: Int = 0,
    private val months: Int = 0,
    private val years: Int = 0
) {

    enum class SubsTermTimeUnit {
        DAYS,
        WEEKS
    }

    companion object {
        val TAG = "Fabric." + SubscriptionTerm::class.java.simpleName

        fun fromString(isoDurationString: String?, cycles: Int = 1) : SubscriptionTerm? {

            if (isoDurationString.isNullOrBlank()) {
                return null
            }

            // Now parse the string for Y, M, W, D
            var lastEndOfNumber = 0
            var years = 0
            var months = 0
            var days = 0
            var weeks = 0
            val partsRegex = Regex("[A-Z]")
            var nextToken : MatchResult? = partsRegex.find(isoDurationString)
            // Each letter after the leading one ends a number that starts just after the previous
            // letter, and every quantity is multiplied by cycles. For "P1Y2M" with cycles 2, Y at
            // index 2 reads "1" so years is 2, then M at index 4 reads "2" so months is 4. A
            // repeated letter overwrites the earlier value, and text between letters that is not
            // an integer makes parseInt throw NumberFormatException.
            while (nextToken != null) {
                if (nextToken.range.first == 0) {
                    // This is expected, it's the P at the start of the string.
                    // Should not be a preceding number
                } else {
                    val quantity = Integer.parseInt(
                        isoDurationString.substring(
                            lastEndOfNumber,
                            nextToken.range.first
                        )
                    )
                    // An unknown letter is only logged; its number is still parsed and then
                    // dropped.
                    when (nextToken.value) {
                        "Y" -> years = quantity * cycles
                        "M" -> months = quantity * cycles
                        "D" -> days = quantity * cycles
                        "W" -> weeks = quantity * cycles
                        else -> Log.e(
                            TAG,
                            "Unknown part of term string: '" + nextToken.value + "' (from '" + isoDurationString + "')"
                        )
                    }
                }
                // Set up for the next part of the loop
                lastEndOfNumber = nextToken.range.last + 1
                nextToken = nextToken.next()
            }

            // A string with no quantities, only zero quantities, or cycles of 0 gives null rather
            // than an empty term.
            if (days == 0 && weeks == 0 && months == 0 && years == 0) {
                return null
            }

            return SubscriptionTerm(days, weeks, months, years)
        }

        fun issuesPerSubscriptionPeriod(
            subscriptionPeriodString: String,
            issuesPerYear: Int,
            cycles: Int = 1
        ): Int? {
            SubscriptionTerm.fromString(subscriptionPeriodString, cycles)?.let {
                // fromString has already applied cycles, so it is not applied again here. For
                // "P1M", 12 issues a year and cycles 2: the term is 8 weeks, so floor(12/52 × 8)
                // = 1.
                return(floor((issuesPerYear.toDouble() / 52.0) * it.termInWeeks()).toInt())
            }
            // Reached when the period string parses to null, for example when it is blank or
            // "P0M".
            return null
        }
    }

    fun termInDays() : Int {
        return this.days + (this.weeks * 7) + (this.months * 30) + (this.years * 365)
    }

    fun termInWeeks() : Int {
        // Days are truncated to whole weeks, so 10 days count as 1 week and 6 days as 0.
        return this.days / 7 + weeks + (this.months * 4) + (this.years * 52)
    }

    fun toHumanReadableTerm(
        ignoreQuantifierIfOne: Boolean = false,
        ignorePlurality: Boolean = false,
        forceUnit: SubsTermTimeUnit? = null
        ) : String {
        // A forced unit rebuilds the term with only that unit filled, then recurses with no forced
        // unit so the branches below produce the label.
        if (forceUnit != null) {
            when (forceUnit) {
                SubsTermTimeUnit.DAYS -> {
                    // Without this guard an all-zero term would fall through to the years branch
                    // below and read "0 years".
                    if (days == 0 && weeks == 0 && months == 0 && years == 0)
                        return "0 day" + (if (ignorePlurality) "" else "s")
                    return SubscriptionTerm(this.termInDays())
                        .toHumanReadableTerm(
                            ignoreQuantifierIfOne,
                            ignorePlurality,
                            null
                        )
                }
                SubsTermTimeUnit.WEEKS -> {
                    // Fewer than 7 days truncate to 0 weeks, which would otherwise also read "0
                    // years".
                    if (days < 7 && weeks == 0 && months == 0 && years == 0)
                        return "0 week" + (if (ignorePlurality) "" else "s")
                    return SubscriptionTerm(0, this.termInWeeks())
                        .toHumanReadableTerm(
                            ignoreQuantifierIfOne,
                            ignorePlurality,
                            null
                        )
                }
                else -> { /* Do nothing, go to normal parsing below */ }
            }
        }
        // The coarsest unit whose finer fields are all zero is used, with coarser fields folded
        // in, so months 1 and years 1 give "13 months". ignoreQuantifierIfOne drops the "1 " only
        // at a total of 1, and ignorePlurality drops the "s" for any other total.
        if (this.days == 0 && this.weeks == 0 && this.months == 0) {
            // Working on a years basis
            if (this.years == 1) {
                return if (ignoreQuantifierIfOne) "year" else "1 year"
            }
            return "" + this.years + " year" + (if (ignorePlurality) "" else "s")

        } else if (this.days == 0 && this.weeks == 0) {
            // Working on a months basis
            val totalMonths = this.months + (this.years * 12)
            if (totalMonths == 1) {
                return if (ignoreQuantifierIfOne) "month" else "1 month"
            }
            return "" + totalMonths + " month" + (if (ignorePlurality) "" else "s")

        } else if (this.days == 0) {
            // Working on a weeks basis
            val totalWeeks = this.weeks + (this.months * 4) + (this.years * 52)
            if (totalWeeks == 1) {
                return if (ignoreQuantifierIfOne) "week" else "1 week"
            }
            return "" + totalWeeks + " week" + (if (ignorePlurality) "" else "s")

        } else {
            // Default on a days basis
            val totalDays = this.days + (this.weeks * 7) + (this.months * 30) + (this.years * 365)
            if (totalDays == 1) {
                return if (ignoreQuantifierIfOne) "day" else "1 day"
            }
            return "" + totalDays + " day" + (if (ignorePlurality) "" else "s")

        }
    }
}
