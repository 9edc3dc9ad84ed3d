/*
 * Handles drag-to-reorder for an accounts list. The item touch helper asks getMovementFlags which
 * directions an item may move, then calls onMove at each step so the adapter moves the account at
 * once, and calls clearView when the drag ends. The start position is kept in fromPosition between
 * onSelectedChanged and clearView. When a drag ends at a new position, that position is saved and
 * a reorder analytics event is logged. Position 0 can't be dragged or used as a drop target.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.accounts.AccountsAdapter;

public class AccountReorderCallback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {
    private AccountsAdapter accounts;
    private Context context;

    /**
     * Holds NO_POSITION until a drag first begins, and clearView saves nothing while it does.
     */
    private int fromPosition = RecyclerView.NO_POSITION;

    public AccountReorderCallback(AccountsAdapter accounts, Context context) {
        this.accounts = accounts;
        this.context = context;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Refusing position 0 as a target keeps anything from moving ahead of the fixed first
        // item, and returning false leaves the adapter unchanged.
        if (target.getAdapterPosition() == 0) {
            return false;
        }
        this.accounts.moveAccount(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // The intermediate onMove steps shift adapter positions, so only this start and the
            // final position decide whether anything changed: a drag from 3 to 1 and back to 3
            // saves nothing.
            fromPosition = viewHolder.getAdapterPosition();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int toPosition = viewHolder.getAdapterPosition();

        if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION && fromPosition != toPosition) {
            // Only the held item's final position is passed on.
            accounts.persistPosition(toPosition);

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent(context.getString(R.string.event_reorder_account), null);
        }

        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swiping is not used.
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The first item stays in place.
        if (viewHolder.getAdapterPosition() == 0) {
            return makeMovementFlags(0, 0);
        }

        int dragFlags = 0;

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // Grid items may move in all four directions, and the swipe flags stay 0, matching the
            // empty onSwiped.
            dragFlags = ItemTouchHelper.DOWN | ItemTouchHelper.UP |
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;

        } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Only horizontal lists can be dragged.
            if (linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                // Vertical linear lists, and any other layout manager, keep dragFlags at 0, which
                // turns dragging off.
                dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
        }

        return makeMovementFlags(dragFlags, 0);
    }
}
