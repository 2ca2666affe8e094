/*
 * Receives a swiped row's position, and the start and end positions of a moved row.
 */
package hu.am2.today.ui;

interface TaskItemCallbacks {
	void onItemSwiped(int position);

	void onItemMoved(int fromPosition, int toPosition);
}
