/*
 * Shows the forecast locations in a RecyclerView with drag-to-reorder and swipe-to-remove from the
 * advrecyclerview library. The adapter reads the provider through the activity, and removals and
 * clicks are forwarded to the activity. The base adapter is wrapped by the drag-drop manager and
 * then by the swipe manager. The outermost wrapper is set on the view, while change notifications
 * go to the inner adapter. onDestroyView releases the managers, detaches adapter and animator,
 * then releases the wrappers.
 */
package com.fenbera.w2u.activities.location;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.fenbera.w2u.R;

public class ForecastLocationsFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The unwrapped DataProviderAdapter. The activity's insert and refresh notifications are sent
     * to it rather than to a wrapper.
     */
    private RecyclerView.Adapter innerAdapter;
    /**
     * The outermost wrapped adapter, which is the one actually set on the RecyclerView.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = getView().findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());

        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        // Blocks vertical scrolling while item animations run, so a scroll cannot start on rows
        // that are still moving.
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);

        dragDropManager = new RecyclerViewDragDropManager();
        // The cast requires the shadow drawable to be a nine-patch; any other drawable type throws
        // ClassCastException.
        dragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable (getContext(), R.drawable.material_shadow_z3));

        swipeManager = new RecyclerViewSwipeManager();

        // The provider comes from the activity, so the provider fragment must already have run
        // onCreate.
        DataProviderAdapter myItemAdapter = new DataProviderAdapter(getDataProvider());

        myItemAdapter.setItemEventListener(new DataProviderAdapter.ItemEventListener() {
            @Override
            public void onItemRemoved(int position) {
                ForecastLocationsActivity activity = (ForecastLocationsActivity) getActivity();
                activity.onItemRemoved(position);
            }

            @Override
            public void onItemClicked(View view) {
                // The position is resolved from the clicked view at click time. NO_POSITION, for
                // example during a pending layout, is ignored.
                int position = recyclerView.getChildAdapterPosition(view);
                if (position != RecyclerView.NO_POSITION) {
                    ForecastLocationsActivity activity = (ForecastLocationsActivity) getActivity();
                    activity.onItemClicked(position);
                }
            }
        });

        innerAdapter = myItemAdapter;
        wrappedAdapter = myItemAdapter;
        // The drag-drop wrapper sits around the base adapter and the swipe wrapper around that, so
        // the swipe wrapper is outermost.
        wrappedAdapter = dragDropManager.createWrappedAdapter(wrappedAdapter);
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);

        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        // Change animations are disabled, so item-change updates redraw in place instead of
        // cross-fading.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);

        // Devices before Lollipop have no view elevation, so row shadows are drawn by a decorator
        // instead.
        boolean supportsViewElevation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (!supportsViewElevation) {
            recyclerView.addItemDecoration(
                    new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable (
                            getContext(), R.drawable.material_shadow_z1)));
        }
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(
                getContext(), R.drawable.list_divider_h), true));

        // The managers attach only after the layout manager, adapter and animator are set. The
        // touch guard attaches first and drag-drop last.
        touchGuardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);
        dragDropManager.attachRecyclerView(recyclerView);
    }

    @Override
    public void onPause() {
        // Cancels any drag in progress when the fragment pauses, so no drag stays open after
        // leaving the screen.
        dragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Each field is null-checked and then cleared, so running teardown again does nothing. The
        // managers are released before the adapter is detached.
        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }

        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }

        if (touchGuardManager != null) {
            touchGuardManager.release();
            touchGuardManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            // Releases every wrapper layer down to the base adapter.
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        innerAdapter = null;
        layoutManager = null;

        super.onDestroyView();
    }

    public AbstractDataProvider getDataProvider() {
        ForecastLocationsActivity activity = (ForecastLocationsActivity) getActivity();
        return activity.getDataProvider();
    }

    /**
     * Called after undo. It scrolls to the restored row so it is visible.
     */
    public void notifyItemInserted(int position) {
        innerAdapter.notifyItemInserted(position);
        recyclerView.scrollToPosition(position);
    }

    /**
     * Full refresh, used after the provider has reloaded from the database.
     */
    public void notifyDataSetChanged() {
        innerAdapter.notifyDataSetChanged();
    }

}
