/*
 * Sets up drag-to-reorder for RecyclerView rows through ItemTouchHelper. A long press starts an
 * up-or-down drag, and swiping is turned off. Each step of a drag reports the source and target
 * adapter positions to the ItemTouchHelperContract. Selection at the start of a drag and release
 * at its end are forwarded only for GradedCardViewHolder and CollectionViewHolder rows. Rows of
 * any other type still move but get neither callback.
 */
package com.brimetra.cardassessor.CustomUIViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Adapter.CollectionAdapter;
import com.brimetra.cardassessor.Adapter.GradedCardsAdapter;

public class ItemMoveCallback extends ItemTouchHelper.Callback {

    /**
     * The receiver of drag events: row moves, the start of a drag on a row, and its release.
     */
    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(RecyclerView.ViewHolder viewHolder);
        void onRowClear(RecyclerView.ViewHolder viewHolder);
    }

    private final ItemTouchHelperContract mAdapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    /**
     * Returning true lets a long press start a drag without any explicit startDrag call.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Left empty because isItemViewSwipeEnabled returns false and the swipe flags are 0, so no
     * swipe can happen.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder) {
        // Only vertical drags are allowed; sideways motion does not reorder rows.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        // The method is triggered when an item moves to a new position
        mAdapter.onRowMoved(source.getAdapterPosition(),
                target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the row now sits at the target position, so
        // onRowMoved is where the underlying order has to change.
        return true;
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder,
                                  int actionState) {
        // On release, ItemTouchHelper reports the idle state, usually with a null holder. So only
        // the start of a drag is forwarded here, and the release is handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if(viewHolder instanceof  GradedCardsAdapter.GradedCardViewHolder) {
                GradedCardsAdapter.GradedCardViewHolder myViewHolder =
                        (GradedCardsAdapter.GradedCardViewHolder) viewHolder;
                mAdapter.onRowSelected(myViewHolder);
            }
            else if(viewHolder instanceof CollectionAdapter.CollectionViewHolder) { // Collection
                CollectionAdapter.CollectionViewHolder myViewHolder =
                        (CollectionAdapter.CollectionViewHolder) viewHolder;
                mAdapter.onRowSelected(myViewHolder);
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder) {
        // The base class restores the row's default drawing state before the contract is told the
        // drag ended.
        super.clearView(recyclerView, viewHolder);

        if(viewHolder instanceof  GradedCardsAdapter.GradedCardViewHolder) {
            GradedCardsAdapter.GradedCardViewHolder myViewHolder =
                    (GradedCardsAdapter.GradedCardViewHolder) viewHolder;
            mAdapter.onRowClear(myViewHolder);
        }
        else if(viewHolder instanceof CollectionAdapter.CollectionViewHolder) { // Collection
            CollectionAdapter.CollectionViewHolder myViewHolder =
                    (CollectionAdapter.CollectionViewHolder) viewHolder;
            mAdapter.onRowClear(myViewHolder);
        }
    }
}
