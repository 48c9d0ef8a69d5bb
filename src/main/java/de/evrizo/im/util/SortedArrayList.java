package de.evrizo.im.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * An ArrayList kept in the order of its comparator. add puts an element after every element that
 * compares equal or lower, so equal elements keep the order they were added in.
 * <p>
 * Between startBatchMode and stopBatchMode add only appends; stopBatchMode then sorts the whole
 * list once. A new comparator sorts the list again at once, unless batch mode is on.
 */
public class SortedArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	private Comparator<? super E> comparator;
	private boolean batchMode = false;

	public SortedArrayList(Comparator<? super E> comparator) {
		this.comparator = comparator;
	}

	public void setComparator(Comparator<? super E> comparator) {
		this.comparator = comparator;
		if (!batchMode) {
			sort();
		}
	}

	@Override
	public boolean add(E element) {
		if (batchMode) {
			return super.add(element);
		}
		super.add(insertionIndex(element), element);
		return true;
	}

	public void startBatchMode() {
		batchMode = true;
	}

	public void stopBatchMode() {
		batchMode = false;
		sort();
	}

	/**
	 * The index after the last element that does not compare greater than the given one
	 * (binary search over the sorted list).
	 */
	private int insertionIndex(E element) {
		int low = 0;
		int high = size();
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (comparator.compare(get(mid), element) <= 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	private void sort() {
		// Collections.sort is stable, so equal elements keep their order.
		Collections.sort(this, comparator);
	}
}
