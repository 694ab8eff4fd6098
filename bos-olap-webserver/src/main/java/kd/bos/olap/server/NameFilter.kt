/*
 * Ranks each property map in source by how well its values match the space-separated words of
 * text, and returns the best matches as ImmutablePropertyBag, at most top of them.
 */
package kd.bos.olap.server

import kd.bos.olapServer2.common.ImmutablePropertyBag

class NameFilter(private val text: String, private val top: Int, private val source: Sequence<Map<String, String>>) {
    fun search(): List<ImmutablePropertyBag> {
        val words = text.split(' ').asSequence()
                .map { it.trim() }.filter { it.isNotEmpty() }.toList()
        // A top of zero or less means no limit.
        val limit = if (top > 0) top else Int.MAX_VALUE
        val collection = ArrayList<Pair<Int, ImmutablePropertyBag>>()
        for (item in source) {
            var match = 0
            if (words.isNotEmpty()) {
                for (word in words) {
                    for (e in item) {
                        // Scores add up over every word and every value. For example, the word
                        // "ab" against the values "abc" and "xAB" gives 400 + 100 = 500.
                        match += if (e.value.startsWith(word)) {
                            400
                        } else if (e.value.startsWith(word, true)) {
                            300
                        } else if (e.value.contains(word)) {
                            200
                        } else if (e.value.contains(word, true)) {
                            100
                        } else 0
                    }
                }
            } else {
                // With no words, every item scores 1 and is kept.
                match = 1
            }

            if (match > 0) {
                collection.add(Pair(match, ImmutablePropertyBag(item)))
            }
        }

        // The sort is stable, so items with equal scores keep their source order.
        collection.sortByDescending { it.first }
        return collection.asSequence().map { it.second }.take(limit).toList()
    }
}
