/*
 * Immutable pair of a merged history list and the index of its current entry, checked at
 * construction, with value equality over both fields. The no-argument constructor builds the empty
 * state: index -1 with an empty list.
 */
package unnamed;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class NavigationEventHistory {

    public final List mergedHistory;

    public final int currentIndex;

    /**
     * Accepts only an empty list with index -1, or a non-empty list with 0 <= index < size. With
     * size 3, indexes 0 to 2 pass and 3 throws. An empty list with index 0 also throws, reporting
     * bounds 0..-1, and a non-empty list with -1 throws too.
     */
    public NavigationEventHistory(int currentIndex, List mergedHistory) {
        this.mergedHistory = mergedHistory;
        this.currentIndex = currentIndex;
        boolean outOfBounds = true;
        if (!mergedHistory.isEmpty() || currentIndex != -1) {
            if (!mergedHistory.isEmpty()) {
                int size = mergedHistory.size();
                if (currentIndex >= 0 && currentIndex < size) {
                    outOfBounds = false;
                }
            }
            if (outOfBounds) {
                throw new IllegalArgumentException(("Invalid 'NavigationEventHistory' state:  'currentIndex' must be within the bounds of 'mergedHistory' (or -1 if empty). Received: currentIndex = '" + currentIndex + "', bounds = '" + new IntRange(0, mergedHistory.size() - 1) + "'.").toString());
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same runtime class, then compares index and then list contents by
        // equals.
        if ((obj != null ? obj.getClass() : null) == NavigationEventHistory.class) {
            NavigationEventHistory navigationEventHistory = (NavigationEventHistory) obj;
            if (this.currentIndex != navigationEventHistory.currentIndex) {
                return false;
            }
            return Intrinsics.areEqual(this.mergedHistory, navigationEventHistory.mergedHistory);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The list's hash plus the index times 31, so index 2 adds 62.
        return this.mergedHistory.hashCode() + (this.currentIndex * 31);
    }

    @Override
    public final String toString() {
        return "NavigationEventHistory(currentIndex=" + this.currentIndex + ", mergedHistory=" + this.mergedHistory + ')';
    }

    public NavigationEventHistory() {
        this(-1, EmptyList.INSTANCE);
    }
}
