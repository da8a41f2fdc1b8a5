/*
 * Sorts SubscriptionResponse by ascending priority, so priority 1 precedes 3, and any null
 * priority sorts first.
 */
package asil.music.core.vm

import asil.music.core.model.SubscriptionResponse

import java.util.Comparator

class FetchProtectedDataComparator : Comparator<SubscriptionResponse> {
    override fun compare(a: SubscriptionResponse, b: SubscriptionResponse) = compareValues(a.priority, b.priority)
}
