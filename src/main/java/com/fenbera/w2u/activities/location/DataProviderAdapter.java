package com.fenbera.w2u.activities.location;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.fenbera.w2u.R;

/**
 * Rows of the location list over an {@link AbstractDataProvider}. A row is dragged by its handle
 * to move it, swiped left or right to remove it, and a tap is reported to the listener with the
 * row's item view.
 */
public class DataProviderAdapter extends RecyclerView.Adapter<DataProviderAdapter.ViewHolder>
        implements DraggableItemAdapter<DataProviderAdapter.ViewHolder>,
        SwipeableItemAdapter<DataProviderAdapter.ViewHolder> {

    public interface ItemEventListener {
        void onItemRemoved(int position);

        void onItemClicked(View view);
    }

    private final AbstractDataProvider provider;
    private ItemEventListener itemEventListener;
    private final View.OnClickListener containerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The container sits inside the row, so the row's item view is reported.
            if (itemEventListener != null) {
                itemEventListener.onItemClicked((View) v.getParent());
            }
        }
    };

    public static class ViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        final FrameLayout container;
        final View dragHandle;
        final TextView locationName;
        final TextView locationCountry;

        ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.row_container);
            dragHandle = v.findViewById(R.id.drag_handle);
            locationName = v.findViewById(R.id.location_name);
            locationCountry = v.findViewById(R.id.location_country);
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }
    }

    public DataProviderAdapter(AbstractDataProvider provider) {
        this.provider = provider;
        // The drag and swipe managers need stable ids; they are the provider's item ids.
        setHasStableIds(true);
    }

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    @Override
    public long getItemId(int position) {
        return provider.getItem(position).getId();
    }

    @Override
    public int getItemCount() {
        return provider.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_draggable, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AbstractDataProvider.Data item = provider.getItem(position);

        holder.container.setOnClickListener(containerOnClickListener);
        holder.locationName.setText(item.getLocationName());
        holder.locationCountry.setText(item.getLocationCountry());

        // A row that is being swiped keeps no pressed look from the touch that started the swipe.
        if ((holder.getSwipeStateFlags() & SwipeableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
            DrawableUtils.clearState(holder.container.getForeground());
        }
    }

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        // x and y are relative to the item view; the handle lies in the (maybe swiped) container.
        final View containerView = holder.container;
        final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
        final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

        return ViewUtils.hitTest(holder.dragHandle, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        // Every position is a drop target.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        provider.moveItem(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    @Override
    public int onGetSwipeReactionType(ViewHolder holder, int position, int x, int y) {
        // A touch on the drag handle starts a drag, not a swipe.
        if (onCheckCanStartDrag(holder, position, x, y)) {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_BOTH_H;
        }
        return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSwipeItemStarted(ViewHolder holder, int position) {
        // Rebinds the rows so the swiped one gets its state flags and drops its pressed look.
        notifyDataSetChanged();
    }

    @Override
    public void onSetSwipeBackground(ViewHolder holder, int position, int type) {
    }

    @Override
    public SwipeResultAction onSwipeItem(ViewHolder holder, int position, int result) {
        switch (result) {
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                return new SwipeRemoveItemAction(this, position);
            default:
                // A canceled swipe moves the row back.
                return new SwipeResultActionDefault();
        }
    }

    /**
     * Removes the item from the provider when the swipe ends, and tells the listener once the
     * row has slid out.
     */
    private static class SwipeRemoveItemAction extends SwipeResultActionRemoveItem {
        private DataProviderAdapter adapter;
        private final int position;

        SwipeRemoveItemAction(DataProviderAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            adapter.provider.removeItem(position);
            adapter.notifyItemRemoved(position);
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if (adapter.itemEventListener != null) {
                adapter.itemEventListener.onItemRemoved(position);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            adapter = null;
        }
    }
}
