/*
 * Orders subscription responses by priority alone; equal priorities compare as 0, keeping their
 * order under stable sorts.
 */
package asil.music.core.vm

import asil.music.core.model.SubscriptionResponse

class SubscriptionResponsePriorityComparator : Comparator<SubscriptionResponse> {
    override fun compare(a: SubscriptionResponse, b: SubscriptionResponse): Int =
        compareValues(a.priority, b.priority)
}
